/*
 * Checked exception that carries only a caller-supplied message and adds no state of its own.
 */
package com.baidu.music.common.pinyin.format.exception;

public class BadHanyuPinyinOutputFormatCombination
        extends Exception {

    private static final long serialVersionUID = -8500822088036526862L;

    public BadHanyuPinyinOutputFormatCombination(String message) {
        super(message);
    }

}
