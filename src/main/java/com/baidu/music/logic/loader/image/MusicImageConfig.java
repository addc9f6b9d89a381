/*
 * Shared constants for the image loader: message codes for a load that succeeds, fails, is
 * cancelled or finishes, string keys for artist, album, song, remote URL, local path and error
 * details, and the photo-info search endpoint.
 */
package com.baidu.music.logic.loader.image;

import com.baidu.music.common.config.Config;

class MusicImageConfig {

    /**
     * Follows the app-wide Config.DEBUG_MODE flag.
     */
    public static final boolean DEBUG = Config.DEBUG_MODE;

    /**
     * Image load is successful
     */
    public static final int MSG_LOAD_SUCCESS = -1000;

    /**
     * Image load is failed
     */
    public static final int MSG_LOAD_FAILED = -1001;

    /**
     * Image load is cancelled
     */
    public static final int MSG_LOAD_CANCELLED = -1002;

    /**
     * Image load is done, no matter if succeed or failed.
     */
    public static final int MSG_LOAD_DONE = -1003;

    public static final String EXTRA_ARTIST = "extra_artist";

    public static final String EXTRA_ALBUM = "extra_album";

    public static final String EXTRA_SONG = "extra_song";

    public static final String EXTRA_REMOTE_URL = "extra_remote_url";

    public static final String EXTRA_LOCAL_PATH = "extra_local_path";

    public static final String EXTRA_ERROR_CODE = "extra_error_code";

    public static final String EXTRA_ERROR_MESSAGE = "extra_error_message";

    public static final String URL_BASE = "http://tingapi.ting.baidu.com/v1/restserver/ting";

    /**
     * The search method is the first query parameter, so any further parameters must be appended
     * with &.
     */
    public static final String URL_SEARCH_MUSIC_IMAG = URL_BASE + "?method=baidu.ting.search.getPhotoInfo";

}
