/*
 * Collects client performance timings in memory and serializes them as one log entry under the
 * action code "start". Most measured operations use a start/end pair: a start method stamps the
 * current time, the matching end method adds the elapsed milliseconds to a running total and bumps
 * a count, and getActionParams later reports total divided by count in seconds. Launch keeps only
 * its latest duration, and download takes caller-supplied durations. The five page tabs keep a raw
 * begin and finish timestamp, and their difference is reported in milliseconds. All state lives in
 * instance fields, so the same object must receive both the start and the end call of a pair.
 */
package com.baidu.music.logic.log.Action;

import java.math.BigDecimal;

public class PerformanceAction extends BaseAction {
    private static final String PERFORMANCE_ACTION = "start";
    private static final String TAG_LIST_PV = "listpv";

    /**
     * Keys t1 to t10 tag averaged durations inside the listpv value; each appears as key@seconds,
     * with the seconds rounded to two decimal places.
     */
    public static final String TAG_AVERAGE_STREAM_RESPONSE = "t1";
    public static final String TAG_AVERAGE_DOWNLOAD = "t2";
    public static final String TAG_AVERAGE_SEARCH = "t3";
    public static final String TAG_AVERAGE_LAUNCH = "t4";
    public static final String TAG_AVERAGE_HOMEPAGE = "t5";
    public static final String TAG_AVERAGE_ONLINEPAGE = "t6";
    public static final String TAG_AVERAGE_FAV = "t7";
    public static final String TAG_AVERAGE_SONGLIST = "t8";
    public static final String TAG_AVERAGE_LYRIC = "t9";
    public static final String TAG_AVERAGE_ALBUMPIC = "t10";

    /**
     * Keys for page-tab load times, reported as the raw millisecond difference between finish and
     * begin timestamps rather than as averages.
     */
    public static final String TAG_RECOMMEND_CT = "t31";
    public static final String TAG_SONGLIST_CT = "t28";
    public static final String TAG_RANKLIST_CT = "t24";
    public static final String TAG_ARTIST_CT = "t16";
    public static final String TAG_RADIO_CT = "t6";

    /** 计时并除去1000，以秒换算 **/
    private static final int DENOMINATOR = 1000;
    /** 推荐网址加载时间 */
    private long mStartTimeHomePageLoad = 0;
    /**
     * Sum of completed home page load durations in milliseconds, paired with the count below to
     * form the average; the start stamp above is 0 whenever no measurement is open.
     */
    private long mTimeHomePageLoad = 0;
    private int mCountsHomePageLoad = 0;

    /** 在线音乐页面加载时间 */
    private long mStartTimeOnlinePageLoad = 0;
    private long mTimeOnlinePageLoad = 0;
    private int mCountsOnlinePageLoad = 0;
    /** 搜索结果加载时间 */
    private long mStartTimeSearch = 0;
    private long mTimeSearchTotal = 0;
    private int mCountsSearch = 0;
    /** 歌曲下载时间消耗 */
    private long mTimeDownloadTotal;
    /**
     * Download durations arrive already measured through recordDownloadTime, so this metric has no
     * start stamp.
     */
    private int mCountsDownload = 0;

    /** 歌曲响应时间消耗 */
    private long mTimeStreamResponseTotal;
    private int mCountsStreamResponse = 0;

    /** 启动时间 */
    private long mStartTimeLaunch = 0;
    /**
     * Holds only the most recent launch duration, overwritten rather than summed, which is why the
     * report divides it by a fixed count of 1.
     */
    private long mTimeLaunchTime = 0;

    /** 我的音乐-我的收藏 */
    private long mTimeMyTingFav = 0;
    private int mCountsMyTingFav = 0;
    private long mStartTimeMyTingFav = 0;
    /** 我的音乐-我的歌单 */
    private long mTimeMyTingSonglist = 0;
    private int mCountsMyTingSonglist = 0;
    private long mStartTimeMyTingSonglist = 0;

    /** 歌词加载时间 */
    private long mStartTimeLyricLoad = 0;
    private long mTimeLyricLoad = 0;
    private int mCountsLyricLoad = 0;
    /** 图片加载时间 */
    private long mStartTimeAlbumPicLoad = 0;
    private long mTimeAlbumPicLoad = 0;
    private int mCountsAlbumPicLoad = 0;

    /**
     * Begin and finish timestamps per tab; each call overwrites them and nothing resets them, so
     * the report reflects the last begin and last finish seen for that tab.
     */
    private long mRecommendStartTs;
    private long mRecommendEndTs;
    private long mSonglistStartTs;
    private long mSonglistEndTs;
    private long mRankListStartTs;
    private long mRankListEndTs;
    private long mArtistStartTs;
    private long mArtistEndTs;
    private long mRadioStartTs;
    private long mRadioEndTs;

    @Override
    protected String getActionParams() {
        StringBuilder sb = new StringBuilder();
        sb.append(getAction()).append("&");
        sb.append(TAG_LIST_PV);
        sb.append("=");
        // A metric with a zero count is left out entirely, which also keeps getAverageTime from
        // dividing by zero. The first three optional entries carry a trailing "$" because t4
        // always follows them, while every entry after t4 carries a leading "$" instead.
        if (mCountsStreamResponse != 0) {
            sb.append(TAG_AVERAGE_STREAM_RESPONSE);
            sb.append("@");
            sb.append(getAverageTime(mTimeStreamResponseTotal, mCountsStreamResponse));
            sb.append("$");
        }
        if (mCountsDownload != 0) {
            sb.append(TAG_AVERAGE_DOWNLOAD);
            sb.append("@");
            sb.append(getAverageTime(mTimeDownloadTotal, mCountsDownload));
            sb.append("$");
        }
        if (mCountsSearch != 0) {
            sb.append(TAG_AVERAGE_SEARCH);
            sb.append("@");
            sb.append(getAverageTime(mTimeSearchTotal, mCountsSearch));
            sb.append("$");
        }
        // t4 is emitted on every report; if endRecordLaunch never completed, its value is 0.0.
        sb.append(TAG_AVERAGE_LAUNCH);
        sb.append("@");
        sb.append(getAverageTime(mTimeLaunchTime, 1));// 目前只计时一次。如果不是的，后期再修改
        if (mCountsHomePageLoad != 0) {
            sb.append("$");
            sb.append(TAG_AVERAGE_HOMEPAGE);
            sb.append("@");
            sb.append(getAverageTime(mTimeHomePageLoad, mCountsHomePageLoad));
        }
        if (mCountsOnlinePageLoad != 0) {
            sb.append("$");
            sb.append(TAG_AVERAGE_ONLINEPAGE);
            sb.append("@");
            sb.append(getAverageTime(mTimeOnlinePageLoad, mCountsOnlinePageLoad));
        }
        if (mCountsMyTingFav != 0) {
            sb.append("$");
            sb.append(TAG_AVERAGE_FAV);
            sb.append("@");
            sb.append(getAverageTime(mTimeMyTingFav, mCountsMyTingFav));
        }
        if (mCountsMyTingSonglist != 0) {
            sb.append("$");
            sb.append(TAG_AVERAGE_SONGLIST);
            sb.append("@");
            sb.append(getAverageTime(mTimeMyTingSonglist, mCountsMyTingSonglist));
        }
        if (mCountsLyricLoad != 0) {
            sb.append("$");
            sb.append(TAG_AVERAGE_LYRIC);
            sb.append("@");
            sb.append(getAverageTime(mTimeLyricLoad, mCountsLyricLoad));
        }
        if (mCountsAlbumPicLoad != 0) {
            sb.append("$");
            sb.append(TAG_AVERAGE_ALBUMPIC);
            sb.append("@");
            sb.append(getAverageTime(mTimeAlbumPicLoad, mCountsAlbumPicLoad));
        }
        // A tab is reported only when its finish timestamp is later than its begin, so a tab never
        // begun or finished (both 0), or begun again after its last finish, is left out. Example:
        // begin at 1000 and finish at 1350 gives t31@350.
        if (mRecommendEndTs - mRecommendStartTs > 0) {
            sb.append("$");
            sb.append(TAG_RECOMMEND_CT);
            sb.append("@");
            sb.append(mRecommendEndTs - mRecommendStartTs);
        }
        if (mSonglistEndTs - mSonglistStartTs > 0) {
            sb.append("$");
            sb.append(TAG_SONGLIST_CT);
            sb.append("@");
            sb.append(mSonglistEndTs - mSonglistStartTs);
        }
        if (mRankListEndTs - mRankListStartTs > 0) {
            sb.append("$");
            sb.append(TAG_RANKLIST_CT);
            sb.append("@");
            sb.append(mRankListEndTs - mRankListStartTs);
        }
        if (mArtistEndTs - mArtistStartTs > 0) {
            sb.append("$");
            sb.append(TAG_ARTIST_CT);
            sb.append("@");
            sb.append(mArtistEndTs - mArtistStartTs);
        }
        if (mRadioEndTs - mRadioStartTs > 0) {
            sb.append("$");
            sb.append(TAG_RADIO_CT);
            sb.append("@");
            sb.append(mRadioEndTs - mRadioStartTs);
        }
        return sb.toString();
    }

    /**
     * Converts a millisecond total and a count into an average in seconds, rounded half-up to two
     * decimals. counts must be non-zero; every caller either checks it first or passes 1. Example:
     * 3500 ms over 2 gives 3500 / 2000 = 1.75; 1234 ms over 1 gives 1.234, which rounds to 1.23.
     */
    private double getAverageTime(long time, int counts) {
        // The cast makes the division floating-point, so fractions of a second are kept rather
        // than truncated.
        double averageTime = time / (double) (counts * DENOMINATOR);
        BigDecimal bd = new BigDecimal(averageTime);
        // The BigDecimal is built from the exact binary value of the double. A value such as
        // 1.005, which is stored slightly below its decimal form, therefore rounds down to 1.0.
        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        averageTime = bd.doubleValue();
        return averageTime;
    }

    @Override
    public String getActionCode() {
        return PERFORMANCE_ACTION;
    }

    /**
     * Adds a duration the caller has already measured to the total and counts it as one download.
     * The unit is taken to be milliseconds, because the report divides by 1000 like every other
     * total.
     */
    public void recordDownloadTime(long time) {
        mTimeDownloadTotal += time;
        mCountsDownload++;
    }
    
    /**
     * Calling a start method again before its end replaces the earlier stamp, so only the latest
     * start is measured; this holds for every start method here.
     */
    public void startRecordSearch() {
        mStartTimeSearch = System.currentTimeMillis();
    }
    
    public void endRecordSearch() {
        // The zero check ignores an end that has no open start. Resetting the stamp to 0
        // afterwards means a second end without a new start adds no time and does not raise the
        // count.
        if (mStartTimeSearch != 0) {
            long currentTime = System.currentTimeMillis();
            mTimeSearchTotal += currentTime - mStartTimeSearch;
            mCountsSearch++;
            mStartTimeSearch = 0;
        }
    }

    /** 启动时间测试 */
    public void startRecordLaunch() {
        mStartTimeLaunch = System.currentTimeMillis();
    }

    public void endRecordLaunch() {
        if (mStartTimeLaunch != 0) {
            long currentTime = System.currentTimeMillis();
            // Assignment rather than addition: a later launch measurement replaces the earlier
            // one.
            mTimeLaunchTime = currentTime - mStartTimeLaunch;
            mStartTimeLaunch = 0;
        }
    }

    /** 在线音乐首页加载时间 */
    public void startRecordHomePageLoad() {
        mStartTimeHomePageLoad = System.currentTimeMillis();
    }

    public void endRecordHomePageLoad() {
        if (mStartTimeHomePageLoad != 0) {
            long currentTime = System.currentTimeMillis();
            mTimeHomePageLoad += currentTime - mStartTimeHomePageLoad;
            mCountsHomePageLoad++;
            mStartTimeHomePageLoad = 0;
        }
    }

    /** 在线音乐页加载时间 */
    public void startRecordOnlinePage() {
        mStartTimeOnlinePageLoad = System.currentTimeMillis();
    }

    public void endRecordOnlinePageLoad() {
        if (mStartTimeOnlinePageLoad != 0) {
            long currentTime = System.currentTimeMillis();
            mTimeOnlinePageLoad += currentTime - mStartTimeOnlinePageLoad;
            mCountsOnlinePageLoad++;
            mStartTimeOnlinePageLoad = 0;
        }
    }

    /** 我的音乐-我的收藏加载时间 */
    public void startRecordMyTingFav() {
        mStartTimeMyTingFav = System.currentTimeMillis();
    }

    public void endRecordMyTingFav() {
        if (mStartTimeMyTingFav != 0) {
            long currentTime = System.currentTimeMillis();
            mTimeMyTingFav += currentTime - mStartTimeMyTingFav;
            mCountsMyTingFav++;
            mStartTimeMyTingFav = 0;
        }
    }

    /** 我的音乐-我的歌单加载时间 */
    public void startRecordMyTingSonglist() {
        mStartTimeMyTingSonglist = System.currentTimeMillis();
    }

    public void endRecordMyTingSonglist() {
        if (mStartTimeMyTingSonglist != 0) {
            long currentTime = System.currentTimeMillis();
            mTimeMyTingSonglist += currentTime - mStartTimeMyTingSonglist;
            mCountsMyTingSonglist++;
            mStartTimeMyTingSonglist = 0;
        }
    }

    /** 歌词加载时间 */
    public void startRecordLyricLoad() {
        mStartTimeLyricLoad = System.currentTimeMillis();
    }

    public void endRecordLyricLoad() {
        if (mStartTimeLyricLoad != 0) {
            long currentTime = System.currentTimeMillis();
            mTimeLyricLoad += currentTime - mStartTimeLyricLoad;
            mCountsLyricLoad++;
            mStartTimeLyricLoad = 0;
        }
    }

    /** 专辑图片加载时间 */
    public void startRecordAlbumPicLoad() {
        mStartTimeAlbumPicLoad = System.currentTimeMillis();
    }

    public void endRecordAlbumPicLoad() {
        if (mStartTimeAlbumPicLoad != 0) {
            long currentTime = System.currentTimeMillis();
            mTimeAlbumPicLoad += currentTime - mStartTimeAlbumPicLoad;
            mCountsAlbumPicLoad++;
            mStartTimeAlbumPicLoad = 0;
        }
    }

    /**
     * Stamps the begin time for one of five tab names, matched by exact string equality; any other
     * name, including null, stamps nothing. The argument is returned unchanged.
     */
    public String beginLoadPageAction(String page) {
        long currentTs = System.currentTimeMillis();
        if ("推荐".equals(page)) {
            mRecommendStartTs = currentTs;
        } else if ("歌单".equals(page)) {
            mSonglistStartTs = currentTs;
        } else if ("榜单".equals(page)) {
            mRankListStartTs = currentTs;
        } else if ("歌手".equals(page)) {
            mArtistStartTs = currentTs;
        } else if ("电台".equals(page)) {
            mRadioStartTs = currentTs;
        }
        return page;
    }

    /**
     * Stamps the finish time for the named tab, using the same five names as beginLoadPageAction;
     * an unknown name stamps nothing.
     */
    public void finishLoadPageAction(String page, boolean isSuccess) {
        long currentTs = System.currentTimeMillis();
        if ("推荐".equals(page)) {
            mRecommendEndTs = currentTs;
        } else if ("歌单".equals(page)) {
            mSonglistEndTs = currentTs;
        } else if ("榜单".equals(page)) {
            mRankListEndTs = currentTs;
        } else if ("歌手".equals(page)) {
            mArtistEndTs = currentTs;
        } else if ("电台".equals(page)) {
            mRadioEndTs = currentTs;
        }
    }

}
