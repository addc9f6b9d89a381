/*
 * Shows the songs of one ranking list in a pull-header list and plays them from the first song or
 * from a tapped row. onAttach reads the list id and name from the arguments, and onCreateView
 * builds the header, the footer and the fading title bar. onStartLoadData rebinds cached rows or
 * checks the network before loadData asks the controller for the detail. mDataGetListner then
 * fills the shared song list, the adapter, the header info and the footer. onScroll fades the
 * header info and the title bar as the header scrolls away; onDestroyView drops the view
 * references and onDestroy cancels any pending request.
 */
package com.baidu.music.ui.online;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.common.bitmapfun.ImageParam;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.BDPullHeaderLayout;
import com.baidu.music.common.widget.BDPullListView;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.logic.image.ImageFileNameGenerator;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.RankDetailList;
import com.baidu.music.logic.online.OnlineRankListDataController;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.online.adapter.OnlineRankListDetailAdapter;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;

/**
 * description:榜单详情
 */
public class OnlineRankListDetailFragment extends BaseOnlineFragment implements AbsListView.OnScrollListener {
    private static final String TAG = OnlineRankListDetailFragment.class.getSimpleName();

    private BDPullListView mListView; // 主列表，不用标签
    private View mFootView;// 页脚
    private TextView mFootCountView; // 页脚计数
    private BDPullHeaderLayout mHeaderView;// 头
    private TextView mTitleBarText; // 标题栏标题
    private TextView mTitleView;// 标题 标题
    private TextView mNotification;// 提示信息（空列表或网络错误）
    /**
     * Defaults that onAttach replaces with the real display density and pixel width.
     */
    private float mDensity = 1.0f;
    private int mWidth = 480;
    View titleimagelayout;
    /**
     * Declared height of info_top_layout; onScroll compares the top of the list's second child
     * against it to decide when the title-bar image appears.
     */
    int titleHeight;

    private TextView mTimeView;// 更新日期

    /**
     * The one pending detail request; it is cancelled before a new request starts and when the
     * fragment is destroyed.
     */
    private Job mGetDataTask;// 获取数据输出
    private RankDetailList mData;// 详情数据
    private OnlineRankListDetailAdapter mAdapter;// 适配器
    private OnlineRankListDataController mController;// 在线榜控制器
    private ImageView mBtnBack, mBtnPlayAll;
    private Context mContext;
    private ViewGroup mInfoTopLayout, mInfoBottomLayout;// 顶部信息布局
    private static final String EXTRA_TOPIC_INFO = "info";
    private static final String EXTRA_LISTID = "listid";
    /**
     * The same list instance is given to the adapter and to playback. Each load clears and refills
     * it in place, so the adapter keeps seeing current rows without being rebuilt.
     */
    private ArrayList<BaiduMp3MusicFile> mBaiduMp3MusicFileList;
    private String mName;
    private Long listId;
    ImageView titleimage;

    /**
     * putLong unboxes listId, so a null listId throws NullPointerException here; trackName becomes
     * the title shown in both the header and the title bar.
     */
    public static OnlineRankListDetailFragment newInstance(Long listId, String trackName, String from) {
        OnlineRankListDetailFragment fragment = new OnlineRankListDetailFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_TOPIC_INFO, trackName);

        args.putLong(EXTRA_LISTID, listId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller singleton is fetched with the application context, not the activity.
        mContext = TingApplication.getAppContext();
        mController = OnlineRankListDataController.getInstance(mContext);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the in-flight detail job so no result arrives after the fragment is gone.
        stopRequestOnlineData();// 结束获取
        mController = null;
    }

    @Override
    public void onDestroyView() {
        // Only view references are cleared; mAdapter, mData and the song list survive, so a
        // recreated view can be rebound by onStartLoadData without a new request.
        super.onDestroyView();
        mListView = null;
        mInfoTopLayout = null;
        mInfoBottomLayout = null;
        mTitleView = null;
        mTimeView = null;
        mBtnBack = null;
        mBtnPlayAll = null;
        mTitleBarText = null;
        mNotification = null;

        mFootView = null;
        mFootCountView = null;
        mHeaderView = null;
        titleimagelayout = null;
        titleimage = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle args = getArguments();
        // getArguments is set by newInstance; getLong returns 0 if the key is missing.
        listId = args.getLong(EXTRA_LISTID);
        mName = args.getString(EXTRA_TOPIC_INFO);
        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        mDensity = metric.density; // 显示密度
        mWidth = metric.widthPixels; // 显示宽度
    }

    // 开始加载数据，由状态条中的loading变为初始页面
    @Override
    public void onStartLoadData() {
        super.onStartLoadData();
        // Does nothing until onCreateView has built the list.
        if (mListView != null) { // 需要刷新adapter
                                 // 第一步，先检查是否有数据，列表是否为空
            if (mAdapter != null && mBaiduMp3MusicFileList != null && !mBaiduMp3MusicFileList.isEmpty()) {
                updateTopicInfoView();
                // 列表设置adapter
                mListView.setAdapter(mAdapter);
                hideLoading();
            } else { // 第二步，判断网络状态，要求省流量，且使用移动网络时则提醒
                if (NetworkHelpers.isNetworkAvailable(TingApplication.getAppContext())) {
                    // With the wifi-only preference on and a mobile connection, the user gets a
                    // prompt whose button turns the preference off and retries instead of loading.
                    if (NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())
                            && mPreferencesController.getOnlyUseWifi()) {
                        mLoadView.showNoNetwork(R.drawable.ic_blank_networkproblem, getString(R.string.blank_only_wifi),
                                "", getString(R.string.blank_only_wifi_btn), mCloseOnlyWifi);
                    } else {// 第三步，加载数据
                        loadData();
                    }
                } else {// 第二步，网络问题，需要提醒
                    mLoadView.showNoNetwork(R.drawable.ic_blank_networkproblem, getString(R.string.blank_not_network),
                            "", getString(R.string.blank_retry_btn), mRetry);
                }
            }
        }
    }

    private View.OnClickListener mCloseOnlyWifi = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Turns off the wifi-only preference globally, then reruns the whole check, which now
            // reaches loadData if a network is still available.
            PreferencesController.getInstance().setOnlyUseWifi(false);
            onStartLoadData();
        }
    };

    // 取数据
    private View.OnClickListener mRetry = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Reruns every check, so a still-missing network shows the same prompt again.
            onStartLoadData();
        }
    };

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加载主布局、加载头布局
        View view = inflater.inflate(R.layout.online_ranklist_details, null);
        mHeaderView = (BDPullHeaderLayout) LayoutInflater.from(getActivity()).inflate(
                R.layout.online_ranklist_detail_head, null);
        titleimagelayout = view.findViewById(R.id.titleimagelayout);
        titleimage = (ImageView) view.findViewById(R.id.titleimage);
        // 标题图层设定点击不予理会（消除点击穿透）
        titleimagelayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // 获取主布局的信息为顶部信息布局高度
        titleHeight = view.findViewById(R.id.info_top_layout).getLayoutParams().height;
        mInfoTopLayout = (ViewGroup) view.findViewById(R.id.info_top_layout);// 顶部信息布局
        mInfoBottomLayout = (ViewGroup) view.findViewById(R.id.info_bottom_layout);// 底部信息布局

        // 头--初始化页头组件
        mTitleView = (TextView) mHeaderView.findViewById(R.id.head_title);// 标题
        mTitleBarText = (TextView) view.findViewById(R.id.head_title_bar_title);// 透明化后标题栏上的标题
        mTitleView.setText(mName);
        mTitleBarText.setText(mName);
        mTimeView = (TextView) mHeaderView.findViewById(R.id.head_time);// 日期
        mBtnPlayAll = (ImageView) mHeaderView.findViewById(R.id.head_play_all);// 全部播放
        mBtnPlayAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogController.createInstance(mContext).pvListClicked("atopic");// 统计代码
                playAll(0);
            }
        });

        // 1. 初始化页头组件
        mBtnBack = (ImageView) view.findViewById(R.id.head_return);// 返回
        mBtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();// 返回
            }
        });

        // 2. 初始化列表
        mListView = (BDPullListView) view.findViewById(R.id.listview);
        mListView.requestFocus();
        mListView.setHeadView(mHeaderView);
        // The list drives the header's pull image, which is also where the rank picture is loaded
        // and where showOpBar copies its drawable from.
        mListView.setHeaderImageView(mHeaderView.getPullImage());// mListView的headerImage为mHeaderView的pullImage
        // 3. 加载末端view
        mFootView = LayoutInflater.from(mContext).inflate(R.layout.online_bottom_bar, null);
        mFootCountView = (TextView) mFootView.findViewById(R.id.bottom_bar_title);
        // The footer is added before any adapter is set on the list.
        mListView.addFooterView(mFootView);
        mListView.setOnScrollListener(this);
        // 监听下拉hide or show
        mListView.setOnTouchUpListener(new BDPullListView.OnTouchUpListener() {

            @Override
            public void onTouchUp(int downTop) {
                // Reads the scroll direction and the second child's top when a touch is released
                // at the first position with the pull image at padding 0.
                boolean isScropUp = mListView.isScrollUp;
                // 正在第一页
                if (mListView.getFirstVisiblePosition() == 0) {
                    if (mHeaderView.getPullImage().getPaddingTop() == 0) {
                        if (downTop > 0) {
                            // 图片位置
                            int imgtop = mListView.getChildAt(1).getTop();
                        }
                    }
                }
            }
        });
        mNotification = (TextView) view.findViewById(R.id.notification);
        return view;
    }

    // 更新头上的信息
    private void updateTopicInfoView() {
        if (mTimeView != null) {
            // Dashes in the update date become dots, so 1-2-3 is shown as 1.2.3; a missing date
            // shows a single dash.
            String infoString = "更新日期：";// 替换了“-”
            if (mData.desc != null && !StringUtils.isEmpty(mData.desc.updateDate)) {
                infoString += mData.desc.updateDate.replaceAll("-", ".");
            } else {
                infoString += "-";
            }

            mTimeView.setText(infoString);
            // 对来源参数的补齐
            if (mData.desc != null && (mFrom == null || !mFrom.endsWith("-" + mData.desc.billboardType))) {
                mFrom += "-" + mData.desc.billboardType;
            }
            String url = "";
            if (mData != null && mData.desc != null) {
                url = mData.desc.pic;
            }

            // The image cache file name is derived from listId, so each ranking list keeps its own
            // picture; default_detail shows until the download succeeds.
            ImageParam param = new ImageParam(url, ImageFileNameGenerator.getOnlineRankDetailImageName(listId + ""), 0);
            param.setDefaultResDrawableId(R.drawable.default_detail);
            mImageFetcher.loadImage(param, mHeaderView.getPullImage());
        }
    }

    // 盘算播放
    private void playAll(final int index) {
        LogUtil.d(TAG, "playAll, index=" + index);
        if (mBaiduMp3MusicFileList == null || mBaiduMp3MusicFileList.size() == 0) {
            ToastUtils.showShortToast(mContext, R.string.error_fav_play_songlist_empty);
        }

        if (mBaiduMp3MusicFileList == null || mBaiduMp3MusicFileList.size() == 0 || index >= mBaiduMp3MusicFileList.size()) {
            return;
        }
        PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
        if (pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {// 要求省流量
            OnlyConnectInWifiDialog d = new OnlyConnectInWifiDialog(getActivity(), mContext.getResources().getString(
                    R.string.wifi_mobile_play_desc_flag_on), mContext.getResources().getString(
                    R.string.wifi_mobile_play_yes), null);
            d.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {

                @Override
                public void onContinue() {
                    // Only the continue button starts playback; cancelling does nothing.
                    playAtPosition(index);
                }

                @Override
                public void onCancel() {
                }
            });
            d.show();

        } else { // 不要求省流量
            playAtPosition(index);
        }

    }

    // 播放具体位置的歌
    private void playAtPosition(final int index) {
        // The whole list goes to the player with the start index, so songs before index stay in
        // the queue; the adapter is then told to redraw its rows.
        if (mBaiduMp3MusicFileList == null || mBaiduMp3MusicFileList.size() == 0) {
        } else {
            MusicPlayServiceController.playAllOnlineMusic(getContext(), mBaiduMp3MusicFileList, // 重点
                    "", index, mFrom);
        }
        mAdapter.notifyDataSetChanged();
    }

    // 更新页脚信息
    private void updateFooterView() {
        if (mBaiduMp3MusicFileList != null) {
            // Formats songs_count with the current number of rows, for example 100 songs.
            mFootCountView.setText(mContext.getResources().getString(R.string.songs_count, mBaiduMp3MusicFileList.size()));
        }
    }

    // 加载数据
    private void loadData() {
        // Shows the loading state first; it is hidden again by either listener callback.
        showLoading();// 显示加载中，且列表不可见
        requestOnlineData();
    }

    // 请求在线数据
    private void requestOnlineData() {
        if (mController == null) {
            mController = OnlineRankListDataController.getInstance(mContext);
        }
        // Cancelling the older job means only the newest request's result is handled.
        if (mGetDataTask != null) {
            mGetDataTask.cancel(); // 取消
        }
        LogUtil.d(TAG, "requestOnlineData, songListId=" + listId);

        // The returned job is kept so stopRequestOnlineData or the next request can cancel it.
        mGetDataTask = mController.getDetail(listId, 0, 100, mDataGetListner);
    }

    // 停止获取在线数据
    @Override
    public void stopRequestOnlineData() {
        if (mGetDataTask != null) {
            mGetDataTask.cancel();// 停止获取在线数据
            mGetDataTask = null;
        }
    }

    // 获取详细信息
    private OnlineRankListDataController.OnGetDetailListener mDataGetListner = new OnlineRankListDataController.OnGetDetailListener() {
        @Override
        public void onGetDetail(RankDetailList data) {

            // A result that arrives before initialization is dropped, and loading stays visible.
            if (!mInited) {
                return;
            }
            hideLoading();
            try {
                // A null result or null song list hides the list and top info and shows the
                // empty-list notice.
                if (data == null || data.list == null) {
                    // 榜单信息为空
                    mListView.setVisibility(View.GONE);
                    mInfoTopLayout.setVisibility(View.GONE);
                    mNotification.setText(R.string.empty_song_list);
                    mNotification.setVisibility(View.VISIBLE);
                    return;
                }
                mData = data;// 存储数据
                if (mBaiduMp3MusicFileList == null) {
                    mBaiduMp3MusicFileList = new ArrayList<BaiduMp3MusicFile>();
                }
                mBaiduMp3MusicFileList.clear();
                // The list held is emptied first, so a later load replaces its rows instead of
                // adding to them.
                for (RankDetailList.RankSongList songs : mData.list) {
                    // Each song row is wrapped as a BaiduMp3MusicFile tagged with listId as text.
                    mBaiduMp3MusicFileList.add(new BaiduMp3MusicFile(String.valueOf(listId) + "", songs));
                }
                updateTopicInfoView();
                LogUtil.i(TAG, "+++onGetDetail: totalCount:" + data.list.size());
                // data is non-null here, so this branch catches only an empty song list.
                if (data == null || data.list == null || data.list.size() <= 0) {
                    mListView.setVisibility(View.GONE);
                    mInfoTopLayout.setVisibility(View.GONE);
                    mNotification.setText(R.string.empty_song_list);
                    mNotification.setVisibility(View.VISIBLE);
                } else {
                    // The adapter is created once over the shared list; later loads only notify it
                    // because the list was refilled in place.
                    if (mAdapter == null) {
                        mAdapter = new OnlineRankListDetailAdapter(OnlineRankListDetailFragment.this,
                                R.layout.online_ranklist_detail_item, 0, mBaiduMp3MusicFileList);
                        mAdapter.setOnItemClickListener(new OnlineRankListDetailAdapter.OnDetailItemClickListener() {

                            @Override
                            public void onItemClicked(int position) {
                                LogUtil.d(TAG, "listView.onItemClick(), position=" + position);
                                // A tapped row starts playback of the whole list from that row,
                                // with the same checks as play all.
                                playAll(position);
                            }

                        });
                        mListView.setAdapter(mAdapter);// 设置适配器
                    } else {
                        mAdapter.notifyDataSetChanged();
                    }
                    updateFooterView();// 设置数量显示
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onError(int errorCode) {
            // A result arriving after onDestroyView is ignored, since the views are gone.
            if (mListView == null) {
                return;
            }
            hideLoading();
            mListView.setVisibility(View.GONE);
            mInfoTopLayout.setVisibility(View.GONE);
            mNotification.setText(R.string.error_network);
            mNotification.setVisibility(View.VISIBLE);
        }
    };

    // 刷新列表
    @Override
    public void refreshList() {
        // Redraws rows from the existing data without a new request.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only idle and touch-scroll states are logged.
        if (scrollState != SCROLL_STATE_FLING) {
            LogUtil.e("ListLayout", ">" + scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mTitleBarText != null && mHeaderView != null && mListView != null) {
            // Past the header, alpha is fixed at 1, so the header's bottom info gets 0 and the
            // title bar text is shown fully opaque.
            if (firstVisibleItem > 0) {// 首项已非标题
                showOpBar();
                float alpha = 1.0f;

                doAlpha((1.0f - alpha), (ViewGroup) mHeaderView.findViewById(R.id.info_bottom_layout));// 设定透明度
                if (alpha < 0.5f) {// 看起来更快地标题滑出
                    mTitleBarText.setVisibility(View.INVISIBLE);
                } else {
                    mTitleBarText.setVisibility(View.VISIBLE);
                }
                // Above API 11, setAlpha fades the text; otherwise the alpha goes into a white
                // text color, for example alpha 0.5 gives argb(127, 255, 255, 255).
                if (Build.VERSION.SDK_INT > 11) {
                    mTitleBarText.setAlpha(alpha);
                } else {
                    mTitleBarText.setTextColor(Color.argb((int) (255 * alpha), 255, 255, 255));
                    mTitleBarText.invalidate();
                }
            } else if (firstVisibleItem == 0) { // 可能在顶部（图首向上滑或者头正在下拉过程中）
                // Needs at least two children because child 1's top marks how far the header
                // content has scrolled.
                if (mListView.getChildCount() > 1) {
                    int titleImageTop = mListView.getChildAt(1).getTop();
                    // Once child 1 rises to the title bar height or above, the title-bar image is
                    // shown; below that it is hidden.
                    if (titleImageTop <= titleHeight) {
                        showOpBar();
                    } else {
                        hideOpbar();
                    }
                    float alpha = 0;
                    int height = mHeaderView.getHeight();
                    // Alpha grows as the header scrolls off the top: with height 300 and top -150,
                    // alpha is 0.5, the info gets 0.5 and the title text is visible at half
                    // strength; at top 0, alpha is 0 and the title is hidden.
                    alpha = 0 - mHeaderView.getTop() * 1.0f / height;

                    doAlpha(1 - alpha, (ViewGroup) mHeaderView.findViewById(R.id.info_bottom_layout));// 设定透明度
                    if (alpha < 0.5f) {// 看起来更快地将标题流出
                        mTitleBarText.setVisibility(View.INVISIBLE);
                    } else {
                        mTitleBarText.setVisibility(View.VISIBLE);
                    }
                    if (Build.VERSION.SDK_INT > 11) {
                        mTitleBarText.setAlpha(alpha);
                    } else {
                        mTitleBarText.setTextColor(Color.argb((int) (255 * alpha), 255, 255, 255));
                        mTitleBarText.invalidate();
                    }
                }
            }
        }
    }

    // 隐藏标题栏右侧信息
    private void hideOpbar() {
        LogUtil.d(TAG, "hideOpbar");
        titleimagelayout.setVisibility(View.GONE);
        titleimage.setImageDrawable(new ColorDrawable());
        mTitleBarText.setVisibility(View.INVISIBLE);
    }

    // 显示标题栏右侧信息
    private void showOpBar() {
        LogUtil.d(TAG, "showOpBar, pullImage=" + mHeaderView.getPullImage().getDrawable());
        titleimagelayout.setVisibility(View.VISIBLE);
        titleimage.setImageDrawable(mHeaderView.getPullImage().getDrawable());
        mTitleBarText.setVisibility(View.VISIBLE);
    }

}
