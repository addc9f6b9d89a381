/*
 * Builds signed search requests for a track's lyrics and pictures from its title and artist, and
 * fetches the result through OnlineDataHelper. getLyricPic and getLyricPicMulti follow the same
 * steps. They blank out placeholder names, put the URL-encoded query and a timestamp in the URL,
 * and sign the raw query with HttpHelper.encrypt. If the signature is empty they stop and return
 * null. Every fetch from either method holds the same lock on the class object, so only one of
 * them talks to OnlineDataHelper at a time. getLyric and getPic call getLyricPic and reduce its
 * result to a link string that is never null.
 */
package com.baidu.music.logic.online;

import com.baidu.music.common.config.Config;
import com.baidu.music.common.config.Constants;
import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.http.HttpHelper;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.model.LyricPic;
import com.baidu.music.logic.model.LyricPicMulti;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 提供歌词、图片等相关信息
 * 多线程时采用Synchronized让请求同步运行
 */
public class LyricPicController {
    private static final String TAG = "LyricPicController";

    /**
     * 获得双边的消息，包含两边的歌词和图片
     * @param trackTitle 曲名
     * @param artist 艺术家
     * @return 返回歌词和图片；为null，则表示没有获取到
     */
    public static LyricPic getLyricPic(String trackTitle, String artist) {
        LogUtil.i(TAG, "getLyricPic, trackTitle=" + trackTitle +
                ", artist=" + artist);
        LyricPic me = null;

        // The method only does work if title or artist is non-empty by StringUtils.isEmpty. When
        // both are empty it returns null and makes no request.
        if (!StringUtils.isEmpty(trackTitle) || !StringUtils.isEmpty(artist)) {
            // Null, "<unknown>" and the unknown-song constant all become "". For example, title
            // "<unknown>" with artist "A" gives the query "query=$$A".
            if (trackTitle == null || "<unknown>".equals(trackTitle) ||
                    Constants.SONGINFO.UNKNOWN_SONG.equals(trackTitle)) {
                trackTitle = "";
            }
            if (artist == null || "<unknown>".equals(artist) ||
                    Constants.SONGINFO.UNKNOWN_SINGER.equals(artist)) {
                artist = "";
            }

            StringBuilder builder =  new StringBuilder();
            builder.append(WebConfig.getSearchLyricPic());

            // The same timestamp goes into the plain ts parameter and into the signed string, so
            // both carry one value.
            long ts = System.currentTimeMillis();

            String firstParams = "query=";
            // If encoding fails, the stack trace is printed and firstParams stays "query=" with no
            // ts. The request still goes on.
            try {
                firstParams += URLEncoder.encode(trackTitle, Config.ENCODING) + "$$" + URLEncoder.encode(artist, Config.ENCODING) + "&ts=" + ts;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            builder.append("&").append(firstParams);

            // The signed string uses the raw, unencoded title and artist, not the URL-encoded
            // ones.
            String query = "query=" + trackTitle + "$$" + artist;
            String secondParams = query + "&ts=" + ts;
            secondParams = HttpHelper.encrypt(secondParams);
            // 签名的结果为空时，这个请求不会有结果，直接返回null
            if (StringUtils.isEmpty(secondParams)) {
                return me;
            }
            builder.append("&").append("e=").append(secondParams);

            // The cache key is the base URL plus the query, with no timestamp or signature.
            // Repeated lookups of the same title and artist therefore share one key.
            String cacheKey = new StringBuilder(WebConfig.getSearchLyricPic())
                    .append("&")
                    .append(query)
                    .toString();

            LogUtil.i(TAG, "getLyricPic, to be synchronized, cacheKey=" + query);
            // The class object is the lock, shared with getLyricPicMulti, so concurrent callers
            // queue here.
            synchronized(LyricPicController.class) {
                me = OnlineDataHelper.getLyricPic(builder.toString(), cacheKey);
            }

            if (me != null) {
                LogUtil.i(TAG, "getLyricPic, ret, lyricPic=" + me);
            }
        }

        return me;
    }

    /**
     * Same steps as getLyricPic, with two differences: the URL also gets type=2, and no cache key
     * is passed to OnlineDataHelper.
     */
    public static LyricPicMulti getLyricPicMulti(String trackTitle, String artist) {
        LogUtil.i(TAG, "getLyricPic, trackTitle=" + trackTitle +
                ", artist=" + artist);
        LyricPicMulti me = null;

        if (!StringUtils.isEmpty(trackTitle) || !StringUtils.isEmpty(artist)) {
            if (trackTitle == null || "<unknown>".equals(trackTitle) ||
                    Constants.SONGINFO.UNKNOWN_SONG.equals(trackTitle)) {
                trackTitle = "";
            }
            if (artist == null || "<unknown>".equals(artist) ||
                    Constants.SONGINFO.UNKNOWN_SINGER.equals(artist)) {
                artist = "";
            }

            StringBuilder builder =  new StringBuilder();
            builder.append(WebConfig.getSearchLyricPic());

            long ts = System.currentTimeMillis();

            String firstParams = "query=";
            try {
                firstParams += URLEncoder.encode(trackTitle, Config.ENCODING) + "$$" + URLEncoder.encode(artist, Config.ENCODING) + "&ts=" + ts;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            builder.append("&").append(firstParams);

            // Despite its name, cacheKey here is only signed and logged. It is not passed as a
            // cache key.
            String cacheKey = "query=" + trackTitle + "$$" + artist;
            String secondParams = cacheKey + "&ts=" + ts;
            secondParams = HttpHelper.encrypt(secondParams);
            // 签名的结果为空时，这个请求不会有结果，直接返回null
            if (StringUtils.isEmpty(secondParams)) {
                return me;
            }
            builder.append("&").append("e=").append(secondParams);
            // type=2 is appended after the signature and is not part of the signed string.
            builder.append("&type=2");

            LogUtil.i(TAG, "getLyricPicMulit, to be synchronized, cacheKey=" + cacheKey);
            LogUtil.e("zds",builder.toString());
            synchronized(LyricPicController.class) {
                // Passing null instead of a key means no cache key is supplied for this request.
                me = OnlineDataHelper.getLyricPicMulti(builder.toString(), null);
            }

            if (me != null) {
                LogUtil.i(TAG, "getLyricPicMulit, ret, lyricPic=" + me);
            }
        }

        return me;
    }

    /**
     * 获得歌词
     * @param trackTitle 曲名
     * @param artist 艺术家
     * @return 如果获得到歌词，则返回之，否则，返回空字符串
     */
    public static String getLyric(String trackTitle, String artist) {
        String lyricLink = "";

        LyricPic lyricPic = getLyricPic(trackTitle, artist);
        if (lyricPic != null &&
                lyricPic.songInfo != null) {
            // The lyric link is read only when both the result and its songInfo are non-null.
            lyricLink = lyricPic.songInfo.lyricLink;
        }

        // A null lyricLink from the model is turned into "" so callers never get null.
        if (lyricLink == null) {
            lyricLink = "";
        }

        return lyricLink;
    }

    /**
     * 获得图片
     * @param trackTitle 曲名
     * @param artist 艺术家
     * @return 如果获得到图片，则返回之，否则，返回空字符串
     */
    @Deprecated
    public static String getPic(String trackTitle, String artist) {
        String picLink = "";

        LyricPic lyricPic = getLyricPic(trackTitle, artist);
        if (lyricPic != null &&
                lyricPic.songInfo != null) {
            // The picture comes from getPicLink(), which is called only when songInfo is non-null.
            // A null result is again mapped to "".
            picLink = lyricPic.getPicLink();
        }

        if (picLink == null) {
            picLink = "";
        }

        return picLink;
    }
}
