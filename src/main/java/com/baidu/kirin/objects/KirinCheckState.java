package com.baidu.kirin.objects;

/** What an update check found. */
public enum KirinCheckState {
    NEWER_VERSION_FOUND,
    ALREADY_UP_TO_DATE,
    ERROR_CHECK_VERSION
}
