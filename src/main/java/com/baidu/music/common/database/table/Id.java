/*
 * Subclass of Property that adds no members of its own.
 */
package com.baidu.music.common.database.table;

public class Id extends Property {
}
