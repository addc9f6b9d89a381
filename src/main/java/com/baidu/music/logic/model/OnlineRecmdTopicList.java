/*
 * Declares an empty class with no fields or methods.
 */
package com.baidu.music.logic.model;

public class OnlineRecmdTopicList {
}
