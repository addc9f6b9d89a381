/*
 * Shows a paged list of hot singers with no area, sex or letter filter, using
 * OnlineSingerPer3ListAdapter for the rows. onAttach gets the shared controller, onCreateView
 * builds the title bar, list and pull-up footer, and onViewCreated then attaches the adapter.
 * onStartLoadData checks the network and the only-wifi preference before calling loadData, which
 * cancels a pending Job and requests page pageNo. Pulling up increments pageNo, and every
 * non-empty result is appended to the adapter.
 */
package com.baidu.music.ui.online;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.music.common.config.Constants;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.widget.PullListLayout;
import com.baidu.music.common.widget.cell.CellPullRefreshFooter;
import com.baidu.music.logic.model.Artist;
import com.baidu.music.logic.model.ArtistList;
import com.baidu.music.logic.online.OnlineSingerDataController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.online.adapter.OnlineSingerPer3ListAdapter;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;
import java.util.List;

public class OnlineSingerHotListFragment extends BaseOnlineFragment {
    private static final String TAG = OnlineSingerHotListFragment.class
            .getSimpleName();
    private ListView mListView;
    private OnlineSingerDataController controller;
    private PullListLayout mPullLayout;
    private UIMain mUiMain;
    private OnlineSingerPer3ListAdapter mAdapter;
    private Context mContext;
    private ViewGroup mBackLayout;
    private TextView mTitleTextView;
    private TextView mNotification;

    private View view;
    /**
     * Zero-based page index; the handlers treat pageNo > 0 as a pull-up page and 0 as the first
     * load.
     */
    private Integer pageNo = 0;
    /**
     * Request in flight; loadData cancels it before starting a new one, and onDestroy stops it.
     */
    private Job mGetDataTask;
    private List<Artist> mDatas = new ArrayList<Artist>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        // The host Activity must be a UIMain, otherwise this cast throws ClassCastException;
        // exit() uses it to go back.
        mUiMain = (UIMain) activity;
        controller = OnlineSingerDataController.getInstance(mContext);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRequestOnlineData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.online_singer_hot_list,
                null);
        mBackLayout = (ViewGroup) view.findViewById(R.id.title_bar);
        mBackLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exit();
            }

        });
        mTitleTextView = (TextView) view.findViewById(R.id.title_bar_title);
        mTitleTextView.setText(R.string.online_title_singer_hot);
        mPullLayout = (PullListLayout) view.findViewById(R.id.singer_list);
        mPullLayout
                .setOnRefreshCompleteListener(new PullListLayout.OnRefreshCompleteListener() {

                    @Override
                    public void onRefresh() {
                        // 加载数据
                        pageNo += 1;
                        // Each pull asks for the next page; for example, after page 0 the first
                        // pull loads page 1.
                        loadData();
                    }
                });
        mListView = (ListView) view.findViewById(R.id.listview);
        CellPullRefreshFooter refreshFoot = (CellPullRefreshFooter) inflater
                .inflate(R.layout.cell_pull_up_refresh_footer, null);
        // The footer is added here, and the adapter is set only later in onViewCreated, which runs
        // after this method returns; the pull layout drives the footer's states.
        mListView.addFooterView(refreshFoot);
        mPullLayout.setRefreshFooter(refreshFoot);
        mNotification = (TextView) view.findViewById(R.id.notification);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mImageFetcher is handed to the adapter so rows can load their images.
        mAdapter = new OnlineSingerPer3ListAdapter(mContext);
        mAdapter.setImageFetcher(mImageFetcher);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void refreshList() {
    }

    private void exit() {
        mUiMain.onBackPressed();
    }

    @Override
    public void onStartLoadData() {
        super.onStartLoadData();
        // 网络判断，或者是取消仅用wifi的时候应该重试
        if (NetworkHelpers.isNetworkAvailable(TingApplication.getAppContext())) {
            // wifi
            if (NetworkHelpers.isUsingMobileNetwork(TingApplication
                    .getAppContext()) && mPreferencesController.getOnlyUseWifi()) {
                // Connected, but on mobile data with only-wifi on: nothing is requested, and the
                // button runs mCloseOnlyWifi.
                mLoadView.showNoNetwork(R.drawable.ic_blank_networkproblem,
                        getString(R.string.blank_only_wifi), "",
                        getString(R.string.blank_only_wifi_btn),
                        mCloseOnlyWifi);
            }
            else {
                showLoading();
                loadData();
            }
        }
        else {
            // No network: the retry button repeats the whole check.
            mLoadView.showNoNetwork(R.drawable.ic_blank_networkproblem,
                    getString(R.string.blank_not_network), "",
                    getString(R.string.blank_retry_btn), mRetry);
        }
    }

    private View.OnClickListener mCloseOnlyWifi = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The preference is cleared before the check runs again, so the second pass reaches
            // the loading branch even on mobile data.
            PreferencesController.getInstance().setOnlyUseWifi(false);
            onStartLoadData();
        }
    };

    private View.OnClickListener mRetry = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onStartLoadData();
        }
    };

    private void loadData() {
        if (mGetDataTask != null) {
            mGetDataTask.cancel();
        }
        // Always hot order with HOT_NUM rows per page; area, sex and letter filter are passed as
        // null, so only the page number changes between calls.
        mGetDataTask = controller.getList(pageNo,
                Constants.ONLINE_SINGER.HOT_NUM,
                Constants.ONLINE_SINGER.ORDER.HOT, null, null, null,
                mDataGetListner);
    }

    @Override
    public void stopRequestOnlineData() {
        if (mGetDataTask != null) {
            mGetDataTask.cancel();
            mGetDataTask = null;
        }
    }

    private OnlineSingerDataController.OnGetListListener mDataGetListner = new OnlineSingerDataController.OnGetListListener() {

        @Override
        public void onGetList(ArtistList data) {
            hideLoading();
            if (data == null || data.mItems == null || data.mItems.size() == 0) {
                // An empty page after paging only sets the footer to show there is nothing more.
                // At page 0 the empty notice replaces the list.
                if (pageNo > 0) {
                    mNotification.setVisibility(View.GONE);
                    mPullLayout.setVisibility(View.VISIBLE);
                    mPullLayout.setFootRefreshStateNothing();
                }
                else {
                    mPullLayout.setVisibility(View.GONE);
                    mNotification.setText(R.string.empty_song_list);
                    mNotification.setVisibility(View.VISIBLE);
                }
                return;
            }
            LogUtil.d(TAG, "onGetData, data=" + data);
            mDatas = data.mItems;
            // Nothing here ever clears the adapter, so every page, including page 0, is added
            // below the rows already held.
            mAdapter.addListItems(mDatas);
            mAdapter.notifyDataSetChanged();
            // mCount is the server total; for example, with mCount 40 and 20 rows held the footer
            // offers more (state 1), and once 40 are held it shows nothing more.
            if (data.mCount > mAdapter.getCount()) {
                mPullLayout.setFootRefreshState(1);
            }
            else {
                mPullLayout.setFootRefreshStateNothing();
            }
        }

        @Override
        public void onError(int error) {
            hideLoading();
            // A paging error keeps the rows already loaded. An error on the first page hides the
            // list behind the network error text.
            if (pageNo > 0) {
                mPullLayout.setFootRefreshStateNothing();
            }
            else {
                mPullLayout.setVisibility(View.GONE);
                mNotification.setText(R.string.error_network);
                mNotification.setVisibility(View.VISIBLE);
            }
        }
    };
}
