/*
 * Groups shared constants into nested static classes, so callers reach a value by a path such as
 * Constants.ONLINE_SINGER.SEX.MALE. Most members are literals. Three HashMap lookup tables are
 * filled once by static initializers when their owning class is initialized, and looking up a key
 * that is not present returns null. The fields in STATUS, SONGINFO and CONFIG_ONLINE are not
 * final, so reassigning one changes the value for every later reader.
 */
package com.baidu.music.common.config;

import java.util.HashMap;
import java.util.Map;

public class Constants {

    /**
     * The four-character text "null", not a null reference, so an equals comparison matches only
     * that literal text.
     */
    public static final String NULL_STR = "null";
    
    /**
     * Maps an MP3 bitrate key, written as a decimal string, to a first-block size of 1024 times a
     * factor. For example, "128" gives 1024 * 80 = 81920. Keys must match exactly, so "128k" or an
     * Integer 128 finds nothing and returns null.
     */
    public static final Map<String, Integer> STREAM_PLAYER_FIRST_BLOCK_MP3 = new HashMap<String, Integer>();
    static {
        STREAM_PLAYER_FIRST_BLOCK_MP3.put("192", 1024 * 120);
        STREAM_PLAYER_FIRST_BLOCK_MP3.put("128", 1024 * 80);
        STREAM_PLAYER_FIRST_BLOCK_MP3.put("64", 1024 * 40);
        STREAM_PLAYER_FIRST_BLOCK_MP3.put("24", 1024 * 15);
    }
    
    /**
     * Both AAC keys map to the same value, 1024 * 120 = 122880, so the result does not depend on
     * which listed key is used. Any other key returns null.
     */
    public static final Map<String, Integer> STREAM_PLAYER_FIRST_BLOCK_AAC = new HashMap<String, Integer>();
    static {
        STREAM_PLAYER_FIRST_BLOCK_AAC.put("64", 1024 * 120);
        STREAM_PLAYER_FIRST_BLOCK_AAC.put("24", 1024 * 120);
    }

    public static final class TIP {
        public static final int DISMISS_TIME = 5000;
    }

    public static final class ONLINE_PAGE {
        public static final int PAGE_SIZE = 100;
    }

    public static final class ONLINE_DESC {
        public static final int MAX_LINE = 100;
        public static final int MAX_BRIEF_LINE = 2;
    }

    public static final class ONLINE_SINGER {
        /**
         * These are boxed Integer codes. Compare them with equals or unbox them first, because ==
         * on Integer objects compares identity rather than value.
         */
        public static final class SEX {
            public static final Integer ALL = 0;
            public static final Integer MALE = 1;
            public static final Integer FEMALE = 2;
            public static final Integer PARTNER = 3;// 组合
            public static final Integer OTHER = 4;
        }

        public static final class ORDER {
            public static final Integer ID = 0;
            public static final Integer HOT = 1;
        }

        public static final class AREA {
            /**
             * The area codes run from 0 to 6 with no gaps, and ALL is 0, as it is in SEX.
             */
            public static final Integer ALL = 0;
            public static final Integer INLAND = 1;
            public static final Integer HK_TW = 2;
            public static final Integer FOREIGN = 3;
            public static final Integer KOREA_JP = 4;
            public static final Integer OTHER = 5;
            public static final Integer CHINESE = 6;
        }

        public static final class ABC {
            public static final String OTHER = "other";
        }

        public static final class EXTRA_INFO {
            public static final String EXTRA_AREA = "area";
            public static final String EXTRA_CATEGORY = "category";
            public static final String EXTRA_SEX = "sex";
        }

        public static final Integer HOT_PAGE_NUM = 4;// 热门歌手存在的页数
        public static final Integer HOT_PAGE_SIZE = 3;// 热门歌手每页的容量
        /**
         * HOT_NUM is a separate literal and is not computed from HOT_PAGE_NUM and HOT_PAGE_SIZE,
         * so changing one of them leaves the others as they are.
         */
        public static final Integer HOT_NUM = 48;// 热门歌手总数
    }

    public static final class HTTP_SERVER_PARAM {
        public static final class RES_STATUS {
            public static final Integer NORMAL = 1;
            public static final Integer CLOUD = 2;
        }

        public static final Integer USER_AUDIO_AUTO = 1;
        public static final Integer USER_AUDIO_LOW = 2;
        public static final Integer USER_AUDIO_HIGH = 3;
        /**
         * Translates a zero-based index of 0, 1 or 2 into the one-based USER_AUDIO_* codes; for
         * example, index 1 maps to USER_AUDIO_LOW, which is 2. Any other key, such as 3 or -1,
         * returns null, and unboxing that null into an int throws NullPointerException.
         */
        public static final Map<Integer, Integer> USER_AUDIO_QUALITY = new HashMap<Integer, Integer>();

        static {
            USER_AUDIO_QUALITY.put(0, USER_AUDIO_AUTO);
            USER_AUDIO_QUALITY.put(1, USER_AUDIO_LOW);
            USER_AUDIO_QUALITY.put(2, USER_AUDIO_HIGH);
        }

    }

    /**
     * These key strings are shared by the code that writes share data and the code that reads it.
     * The literal values, not the field names, must match on both sides, so a changed value makes
     * lookups miss.
     */
    public static final class SHARE_MESSAGE {
        public static final String SHARE_URL = "online_url";
        public static final String SHARE_ALBUM_URL = "album_url";
        public static final String SHARE_WEBSITE_INDEX = "websit_index";
        public static final String SHARE_ONLINE = "is_online";
        public static final String SHARE_FROM_LIST = "from_list";
        public static final String SHARE_AUDIO_NAME = "audoi_name";
        public static final String SHARE_ARTIST_NAME = "artist_name";
        public static final String SHARE_CONTENT_TEMPLATE = "content_template";
        public static final String SHARE_IMAGE_PATH = "image_path";
        public static final String SHARE_TYPE = "share_type";
        public static final String SHARE_LINK_URL = "share_link_url";
        public static final String SHARE_IMAGE_SAVE_NAME = "share_image_save_name";
        public static final String ACTION_UPDATE_BIND = "com.ixderex.action.update_bind";
        public static final String ACTION_REQUIRE_BIND_SINA = "com.ixderex.action.bind_sina";
    }

    public static final class SHARE_LINK {
        public static final String TOPIC = "http://music.baidu.com/topic/special/";
        public static final String SONGLIST = "http://music.baidu.com/songlist/";
    }

    public static final class OFFLINE_CACHE {
        /**
         * 10 * 1024 * 1024 = 10485760. The product is computed in int, where it fits, and is then
         * widened to long.
         */
        public static final long MIN_FREE_SPACE = 10 * 1024 * 1024;
    }

    public static final class GODDVOICE_SHARE_TYPE {
        /**
         * The two values 0x01 and 0x02 occupy distinct bits.
         */
        public static final int GODDVOICE_SHARE_TYPE_LIST = 0x01;
        public static final int GODDVOICE_SHARE_TYPE_RESULT = 0x02;
    }

    /**
     * YES and YES_INT hold the same value, one as a string and one as a boxed integer, and so do
     * NO and NO_INT. Because none of them are final, reassigning one does not update its partner.
     */
    public static class STATUS {
        public static String YES = "1";
        public static String NO = "0";
        public static Integer YES_INT = 1;
        public static Integer NO_INT = 0;
    }

    public static final class BROADCAST_MSG {
        /**
         * A receiver matches this action only when it registers exactly the same string.
         */
        public static final String FAV_STATE_CHANGED = "com.ixderex.mp3.fav_state_changed";
    }

    public static class SONGINFO {
        /**
         * These fallback display texts are not final, so code can replace them at run time.
         */
        public static String UNKNOWN_SINGER = "未知歌手";
        public static String UNKNOWN_ALBUM = "未知专辑";
        public static String UNKNOWN_SONG = "未知歌曲";
    }

    public static class CONFIG_ONLINE {
        public static int MAX_NUM_HINT = 3;
    }
}
