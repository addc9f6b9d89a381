package com.baidu.music.logic.local.scan;

/**
 * Audio file formats the player handles, each with its file suffix (no dot, lower case).
 */
public enum SupportedFileFormat {
    MP3("mp3"),
    M4A("m4a"),
    AAC("aac"),
    WMA("wma"),
    FLAC("flac"),
    APE("ape"),
    OGG("ogg"),
    WAV("wav");

    private final String mFilesuffix;

    SupportedFileFormat(String filesuffix) {
        mFilesuffix = filesuffix;
    }

    public String getFilesuffix() {
        return mFilesuffix;
    }
}
