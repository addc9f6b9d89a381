/*
 * Declares an empty public class with no fields or methods.
 */
package com.baidu.music.common.pinyin;

public class HanyuPinyin {
}
