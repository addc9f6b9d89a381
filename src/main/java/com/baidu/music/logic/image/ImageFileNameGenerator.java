/*
 * Builds file names for images kept together in one cache. Each getter adds its category prefix to
 * the caller's name and passes the result through StringUtils.escapeFileName, so the categories do
 * not collide.
 */
package com.baidu.music.logic.image;

import com.baidu.music.common.security.MD5Util;
import com.baidu.music.common.utils.StringUtils;

public class ImageFileNameGenerator {

    // 多个不同位置的在线图片缓存是放在一起的。需要用前缀来标示。这里列出现在的类别
    // 在线缩略图的前缀
    public final static String PREFIX_ONLINE = "online-";
    // 本地图的前缀
    public final static String PREFIX_LOCAL = "local-";
    // 在线图片：歌曲列表
    public final static String PREFIX_ONLINE_SONGLIST = "online-songlist-";
    // 在线图片：专辑
    public final static String PREFIX_ONLINE_TOPIC = "online--topic-";
    // 在线排行榜
    public final static String PREFIX_ONLINE_RANK = "online-ranklist-";
    // 在线排行榜详情界面大图
    public final static String PREFIX_ONLINE_RANK_DETAIL = "online-ranklist-detail-";

    public static String getOnlineImageName(String name) {
        return StringUtils
                .escapeFileName(PREFIX_ONLINE + name);
    }

    public static String getOnlineImageNameByUrl(String url) {
        // Hashing means the file name depends only on the URL text, so the same URL always maps to
        // the same cache file.
        String md5 = MD5Util.encode(url);
        return StringUtils.escapeFileName(PREFIX_ONLINE + md5);
    }

    public static String getLocalImageName(String name) {
        // A local and an online image given the same name get different prefixes before escaping.
        return StringUtils.escapeFileName(PREFIX_LOCAL + name);
    }

    public static String getOnlineTopicImageName(String name) {
        return StringUtils
                .escapeFileName(PREFIX_ONLINE_TOPIC + name);
    }

    public static String getOnlineSonglistImageName(String name) {
        return StringUtils
                .escapeFileName(PREFIX_ONLINE_SONGLIST + name);
    }

    public static String getOnlineRankImageName(String name) {
        return StringUtils
                .escapeFileName(PREFIX_ONLINE_RANK + name);
    }

    /**
     * Every online prefix begins with "online-", and PREFIX_ONLINE_RANK begins
     * PREFIX_ONLINE_RANK_DETAIL. A startsWith check with a shorter prefix therefore also matches
     * names from the longer categories.
     */
    public static String getOnlineRankDetailImageName(String name) {
        return StringUtils
                .escapeFileName(PREFIX_ONLINE_RANK_DETAIL + name);
    }

}
