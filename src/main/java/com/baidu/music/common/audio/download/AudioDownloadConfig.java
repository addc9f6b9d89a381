/*
 * Picks byte sizes for a first block and for later buffer blocks. It chooses them either from an
 * AudioQuality tier or from per-format tables keyed by the current song's bitrate. Every path
 * falls back to the medium sizes when nothing more specific matches.
 */
package com.baidu.music.common.audio.download;

import com.baidu.music.common.audio.AudioQuality;
import com.baidu.music.common.config.Constants;
import com.baidu.music.logic.local.scan.SupportedFileFormat;
import com.ixderex.mp3.oemc.android.TingApplication;

public final class AudioDownloadConfig {

    public static final int FIRST_BLOCK_SIZE_FOR_LOW = 100 * 1024;
    public static final int FIRST_BLOCK_SIZE_FOR_MEDIUM = 120 * 1024;
    public static final int FIRST_BLOCK_SIZE_FOR_HIGH = 180 * 1024;

    public static final int BUFFER_BLOCK_SIZE_FOR_LOW = 20 * 1024;
    public static final int BUFFER_BLOCK_SIZE_FOR_MEDIUM = 40 * 1024;
    public static final int BUFFER_BLOCK_SIZE_FOR_HIGH = 60 * 1024;

    /**
     * Each tier maps to its own constant, but INSANCE has no case, so it reaches default and keeps
     * the medium value of 120 * 1024 = 122880 bytes.
     */
    public static int selectFirstBlockSize(AudioQuality quality) {
        int size = FIRST_BLOCK_SIZE_FOR_MEDIUM;
        switch (quality) {
            case LOW:
                size = AudioDownloadConfig.FIRST_BLOCK_SIZE_FOR_LOW;
                break;
            case MEDIUM:
                size = AudioDownloadConfig.FIRST_BLOCK_SIZE_FOR_MEDIUM;
                break;
            case HIGH:
                size = AudioDownloadConfig.FIRST_BLOCK_SIZE_FOR_HIGH;
                break;
            default:
        }

        return size;
    }

    /**
     * Same mapping for buffer blocks: LOW gives 20 KB and HIGH gives 60 KB, while INSANCE keeps
     * the 40 KB medium default.
     */
    public static int selectBufferBlockSize(AudioQuality quality) {
        int size = BUFFER_BLOCK_SIZE_FOR_MEDIUM;
        switch (quality) {
            case LOW:
                size = AudioDownloadConfig.BUFFER_BLOCK_SIZE_FOR_LOW;
                break;
            case MEDIUM:
                size = AudioDownloadConfig.BUFFER_BLOCK_SIZE_FOR_MEDIUM;
                break;
            case HIGH:
                size = AudioDownloadConfig.BUFFER_BLOCK_SIZE_FOR_HIGH;
                break;
            default:
        }

        return size;
    }

    /**
     * Reads the current song's bitrate string and format from TingApplication. The format suffix,
     * compared case-insensitively, picks the MP3 or AAC table, and the bitrate string is the
     * lookup key.
     */
    public static int selectFirstBlockSize() {
        Integer size = null;
        String currSongBitrate = TingApplication.bitrate;
        String currSongFormat = TingApplication.format;
        if (SupportedFileFormat.MP3.getFilesuffix().equalsIgnoreCase(currSongFormat)) {
        	size = Constants.STREAM_PLAYER_FIRST_BLOCK_MP3.get(currSongBitrate);
        } else if (SupportedFileFormat.M4A.getFilesuffix().equalsIgnoreCase(currSongFormat)) {
        	size = Constants.STREAM_PLAYER_FIRST_BLOCK_AAC.get(currSongBitrate);
        }
        // A format other than MP3 or M4A, or a bitrate missing from the chosen table, leaves size
        // null, and the method returns 120 KB instead.
        if (size == null) {
        	size = AudioDownloadConfig.FIRST_BLOCK_SIZE_FOR_MEDIUM;
        }
        return size;
    }
}
