/*
 * Supplies the online music home page with data in two ways. One is a fixed local list of six
 * entry items whose drawables are loaded from app resources. The other is two asynchronous server
 * requests. Each server method wraps a private fetch helper in an anonymous Job, submits it to
 * DataRequestThreadPool and returns that Job. The job's run stores the fetched result in a field
 * of the job, and onPostRun passes that field to the HomedataListener when one was given. Request
 * URLs come from WebConfig, and parsing is left to OnlineDataHelper.
 */
package com.baidu.music.logic.online;

import android.content.res.Resources;

import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.imagemanager.DataRequestThreadPool;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.model.FocusList;
import com.baidu.music.logic.model.HomeDescriptionItem;
import com.baidu.music.logic.model.HomeDescriptionList;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 联网获取数据的类
 * 
 */
public class OnlineHomeDataController
{
    static final String TAG = OnlineHomeDataController.class.getSimpleName();

    // 默认图标
    public static final int[] onlinehomeIcon = { R.drawable.btn_online_icon_list,
            R.drawable.btn_online_icon_radio, R.drawable.btn_online_icon_subject,
            R.drawable.btn_online_icon_singer, R.drawable.btn_online_icon_special,
            R.drawable.btn_online_icon_newsong };

    /**
     * 从本地获取首页数据
     */
    public static ArrayList<HomeDescriptionItem> getOnlineMusicHomepage() {

        // A new list is built on every call, and its items appear in insertion order with ids 1,
        // 5, 6, 4, 7, 3 rather than numeric order, so reordering the blocks below reorders the
        // page.
        ArrayList<HomeDescriptionItem> onlineHomeItems = new ArrayList<HomeDescriptionItem>();

        // Drawables are resolved through the application context's Resources each time, so each
        // call produces fresh Drawable objects for the items.
        Resources res = TingApplication.getAppContext().getResources();

        HomeDescriptionItem item1 = new HomeDescriptionItem();
        item1.mId = "1";
        item1.mTitle = "热门榜单";
        item1.mDes = "最In歌曲照单全收";
        // Only this item and the radio item set mPvTag ('a0' and 'a1'); the other four leave the
        // field at its default.
        item1.mPvTag = "a0";
        item1.mIcon = res.getDrawable(R.drawable.btn_online_icon_list);
        onlineHomeItems.add(item1);

        HomeDescriptionItem item5 = new HomeDescriptionItem();
        item5.mId = "5";
        item5.mTitle = "新碟上架";
        item5.mDes = "正版大碟海量收藏";
        item5.mIcon = res.getDrawable(R.drawable.btn_online_icon_special);
        onlineHomeItems.add(item5);

        HomeDescriptionItem item6 = new HomeDescriptionItem();
        item6.mId = "6";
        item6.mTitle = "歌手";
        item6.mDes = "人气歌手一网打尽";
        item6.mIcon = res.getDrawable(R.drawable.btn_online_icon_singer);
        onlineHomeItems.add(item6);

        HomeDescriptionItem item4 = new HomeDescriptionItem();
        item4.mId = "4";
        item4.mTitle = "精选专题";
        item4.mDes = "专业音乐编辑专题推荐";
        item4.mIcon = res.getDrawable(R.drawable.btn_online_icon_subject);
        onlineHomeItems.add(item4);

        HomeDescriptionItem item7 = new HomeDescriptionItem();
        item7.mId = "7";
        item7.mTitle = "电台";
        item7.mDes = "打开就有好音乐";
        item7.mPvTag = "a1";
        item7.mIcon = res.getDrawable(R.drawable.btn_online_icon_radio);
        onlineHomeItems.add(item7);

        HomeDescriptionItem item3 = new HomeDescriptionItem();
        item3.mId = "3";
        item3.mTitle = "新歌速递";
        item3.mDes = "最新歌曲抢鲜试听";
        item3.mIcon = res.getDrawable(R.drawable.btn_online_icon_newsong);
        onlineHomeItems.add(item3);

        return onlineHomeItems;
    }

    /**
     * 从服务器获取首页数据
     * 
     * @param listener
     */
    public static Job getOnlineMusicHomepageFromSever(
            final HomedataListener listener) {
        // Each call creates its own Job, so concurrent requests never share a result field; the
        // list that run stores here is the one onPostRun later hands out.
        final Job job = new Job() {
            HomeDescriptionList mHomeDescriptionList;

            @Override
            protected void run() {
                mHomeDescriptionList = getHomeDescriptionList();
            }

            @Override
            protected void onPostRun() {

                if (null != listener) {
                    // The listener receives only the item list taken from the HomeDescriptionList,
                    // whereas the head-image request passes its whole FocusList.
                    listener.onGetHomeDespList(mHomeDescriptionList.getItems());
                }
            }
        };
        // The job is queued before it is returned, so the caller's handle refers to work that has
        // already been submitted.
        DataRequestThreadPool.submit(job);
        return job;
    }

    /**
     * 【象限信息流获取】 图片头
     * 
     * @param listener
     */
    public static Job getHeadFocusImages(final int limit,
            final HomedataListener listener) {
        final Job job = new Job() {
            FocusList focusList;

            @Override
            protected void run() {
                // limit is read inside the anonymous class, which is why the parameter must be
                // final.
                focusList = getFocusImages(limit);
            }

            @Override
            protected void onPostRun() {
                if (null != listener) {
                    listener.onGetHomeHeadList(focusList);
                }
            }
        };
        DataRequestThreadPool.submit(job);
        return job;
    }

    /**
     * 获取服务器推荐列表
     * 
     * @return
     */
    private static HomeDescriptionList getHomeDescriptionList() {
        String url = WebConfig.getGetTingplazaHomepageListUrl();
        LogUtil.d(TAG, "++getHomeDescriptionList,url:" + url);
        return OnlineDataHelper.getHomeDescriptionList(url);
    }

    /**
     * 获取焦点图数据
     * 
     * @param limit
     * @return
     */
    private static FocusList getFocusImages(final int limit) {
        String url = WebConfig.getGetFocusListUrl();
        // The value is joined with '&', so for limit 5 the request is the configured focus-list
        // URL followed by '&limit=5'.
        url = url + "&limit=" + limit;
        LogUtil.i(TAG, "+++getFocusImages from http,url: " + url);
        return OnlineDataHelper.getFocusList(url);
    }

    /**
     * One listener type serves both asynchronous requests, but each job calls only its own method,
     * so a caller of either request still implements both.
     */
    public interface HomedataListener {
        /** 获取推荐列表信息 */
        public void onGetHomeDespList(List<HomeDescriptionItem> items);

        /** 获取head列表信息 */
        public void onGetHomeHeadList(FocusList focusList);
    }
}
