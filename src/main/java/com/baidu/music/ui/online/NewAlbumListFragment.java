/*
 * Shows a paged list of new releases of one type (album, artist or topic), fetched 50 items per
 * request from OnlineImageDataController. onStartLoadData reuses data that is already held, or
 * checks the network and the wifi-only preference before calling loadData. The pull-up footer also
 * calls loadData. requestOnlineData cancels any pending job and asks for page mPage. Results
 * arrive in onGetImageDataList, which appends to mDatas, creates or refreshes the adapter,
 * advances mPage and sets the footer state. onError and stopRequestOnlineData handle failure and
 * cancellation.
 */
package com.baidu.music.ui.online;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.utils.CollectionUtil;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.common.widget.PullListLayout;
import com.baidu.music.common.widget.cell.CellPullRefreshFooter;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.online.OnlineImageDataController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.online.adapter.NewAlbumListAdapter;
import com.baidu.music.ui.search.SearchHistoryActivity;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;
import java.util.List;

public class NewAlbumListFragment extends BaseOnlineFragment implements OnlineImageDataController.ImageDataListener {
    private static final String TAG = "NewAlbumListFragment";

    /**
     * With 50 per page and mTotalCount starting at 100, the footer stays ready after the first
     * full page (50 < 100) and shows nothing after the second (100 is not > 100).
     */
    private static final int ONE_PAGE_COUNT = 50;

    private static final int MAX_COUNT = 100;

    private int mType;

    private ListView mListView;

    private int mLastPosition;

    private ViewGroup mBackLayout;

    private View mErrorView;

    private PullListLayout mPullLayout;

    // 表头标题
    private TextView mTitleView;

    /**
     * Set to null in onDestroy and fetched again lazily in requestOnlineData.
     */
    OnlineImageDataController mOidc;

    /**
     * At most one job is held; a new request cancels the previous one first.
     */
    Job mGetDataTask;

    /**
     * Sent as the page index of each request. It advances whenever mDatas is non-empty after a
     * delivery, even if that delivery was empty.
     */
    private int mPage = 0;

    // Adapter
    private BaseAdapter mAdapter;

    /**
     * The same list is handed to the adapter, so notifyDataSetChanged sees appended pages.
     */
    private ArrayList<BaiduMp3MusicFile> mDatas = new ArrayList<BaiduMp3MusicFile>();

    /**
     * haveMore compares against this value; the totalCount passed to onGetImageDataList is not
     * stored.
     */
    private int mTotalCount = MAX_COUNT;

    Context mAppContext;

    private View.OnClickListener mCloseOnlyWifi = new View.OnClickListener() {
        public void onClick(View v) {
            // Turns off the wifi-only preference, then repeats the whole load check.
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

    /**
     * 快速搜索的入口
     */
    public void doTextSearch(String preSearchKey) {
        // The result comes back to the host activity with request code 2, so mContext must be an
        // Activity.
        Intent intent = new Intent();
        intent.setClass(mContext, SearchHistoryActivity.class);
        intent.putExtra("extra_pre_search_key", preSearchKey);
        // 标记是进入搜索
        intent.putExtra("artist_sug_show", Boolean.TRUE.toString());
        ((Activity) mContext).startActivityForResult(intent, 2);
    }

    public static final int TYPE_ALBUM = 1;

    public static final int TYPE_ARTIST = 2;

    public static final int TYPE_TOPIC = 3;

    private static final String EXTRA_TYPE = "info";
    
    /**
     * The type is stored under "info" and read back in onAttach.
     */
    public static NewAlbumListFragment newInstance(int type) {
        NewAlbumListFragment fragment = new NewAlbumListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_TYPE, type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppContext = TingApplication.getAppContext();
        mOidc = OnlineImageDataController.getInstance(mAppContext);
    }

    public void onDestroy() {
        super.onDestroy();
        stopRequestOnlineData();
        mOidc = null;
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getArguments() is non-null only when the fragment was built through newInstance.
        mType = getArguments().getInt(EXTRA_TYPE);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Restored in onStartLoadData and when the adapter is first attached.
        mLastPosition = mListView.getFirstVisiblePosition();
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.new_album_grid_view, null);
        mListView = (ListView) view.findViewById(R.id.listview);
        mErrorView = view.findViewById(R.id.error);
        mListView.requestFocus();
        mListView.setTextFilterEnabled(false);
        // Keeps mDatas and mAdapter across configuration changes, so onStartLoadData can rebind
        // them without fetching again.
        setRetainInstance(true);

        mPullLayout = (PullListLayout) view.findViewById(R.id.listview_pull_layout);
        mPullLayout.setOnRefreshCompleteListener(new PullListLayout.OnRefreshCompleteListener() {
            @Override
            public void onRefresh() {
                // Each pull-up asks for the next page at the current mPage.
                loadData();
            }
        });

        CellPullRefreshFooter refreshFoot = (CellPullRefreshFooter) 
                inflater.inflate(R.layout.cell_pull_up_refresh_footer, null); 
        // The footer is added before any adapter is set; older Android releases require
        // addFooterView to come before setAdapter.
        mListView.addFooterView(refreshFoot);
        mPullLayout.setRefreshFooter(refreshFoot);

        // Category 无顶部header只有footer
        initTitle(view);

        return view;
    }

    @Override
    public void onStartLoadData() {
        super.onStartLoadData();
        // Cached data is bound to the newly created ListView and the saved position is restored
        // with no network call.
        if (mAdapter != null && mDatas != null && !mDatas.isEmpty()) {
            mListView.setAdapter(mAdapter);
            mListView.setSelection(mLastPosition);
        } else {
            final Context app = TingApplication.getAppContext();
            if (NetworkHelpers.isNetworkAvailable(app)) {
                // 判断当前网络状态
                if (NetworkHelpers.isUsingMobileNetwork(app) && mPreferencesController.getOnlyUseWifi()) {
                    // 显示只在Wifi下连接的提示
                    mLoadView.showNoNetwork(R.drawable.ic_blank_networkproblem, getString(R.string.blank_only_wifi), "",
                            getString(R.string.blank_only_wifi_btn), mCloseOnlyWifi);
                } else {
                    startLoading();
                    loadData();
                }
            } else {
                mLoadView.showNoNetwork(R.drawable.ic_blank_networkproblem, getString(R.string.blank_not_network), "",
                        getString(R.string.blank_retry_btn), mRetry);
            }
        }
    }

    private void initTitle(View view) {
        mTitleView = (TextView) view.findViewById(R.id.title_bar).findViewById(R.id.title_bar_title);
        mTitleView.setText(getTitleString());
        mBackLayout = (ViewGroup) view.findViewById(R.id.title_bar);
        mBackLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    private String getTitleString() {
        return "新碟上架";
    }

    private boolean haveMore() {
        LogUtil.d(TAG, "onGetImageDataList, size=" + mTotalCount + "|" + mDatas.size());
        return mDatas != null && mTotalCount > mDatas.size();
    }

    private void loadData() {
        PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
        // If the preference changed while this screen was open, the dialog lets the user continue
        // this one request; cancelling leaves everything as it is.
        if (pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
            OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(mUImain);
            connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
                @Override
                public void onContinue() {
                    showLoading();
                    requestOnlineData();
                }

                @Override
                public void onCancel() {

                }
            });
            connectInWifiDialog.show();
        } else {
            requestOnlineData();
        }
    }

    @Override
    public void onGetImageDataList(int type, int totalCount, List<BaiduMp3MusicFile> content) {
        hideLoading();
        // An empty page adds nothing, and the error view appears only when no rows were ever
        // received.
        if (!CollectionUtil.isEmpty(content)) {
            mDatas.addAll(content);
        }
        if (CollectionUtil.isEmpty(mDatas)) {
            showError();
        } else {
            showList();
            // The adapter is created on the first non-empty delivery; later pages only notify it.
            if (mAdapter == null) {
                mAdapter = new NewAlbumListAdapter(getActivity(), mDatas, mListView);
                ((NewAlbumListAdapter) mAdapter).setImageFetcher(mImageFetcher);
                mListView.setAdapter(mAdapter);
                mListView.setSelection(mLastPosition);
            } else {
                mAdapter.notifyDataSetChanged();
            }
            mPage++;
            if (haveMore()) {
                mPullLayout.setFootRefreshState(1);
            } else {
                mPullLayout.setFootRefreshStateNothing();
            }
        }
    }

    @Override
    public void onError(int error) {
        hideLoading();
        // Only error codes of -900 or below replace the list with the error view.
        if (error <= -900) {
            showError();
        }
        // mPage counts the pages already delivered. With none, the whole pull layout is
        // hidden. From one on, only the footer changes.
        if (mPage > 0) {
            mPullLayout.setFootRefreshStateNothing();
        } else {
            mPullLayout.setVisibility(View.GONE);
        }
    }

    private void showError() {
        mErrorView.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
    }

    private void showList() {
        mErrorView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
    }

    private void requestOnlineData() {
        int dataType = -1;
        // Maps the screen type to the controller's data type (album 0, artist 1, topic 2); any
        // other type returns without sending a request.
        switch (mType) {
            case TYPE_ALBUM:
                dataType = 0;
                break;
            case TYPE_ARTIST:
                dataType = 1;
                break;
            case TYPE_TOPIC :
                dataType = 2;
                break;
            default:
                return;
        }

        if (mOidc == null) {
            mOidc = OnlineImageDataController.getInstance(mAppContext);
        }

        if (mGetDataTask != null) {
            mGetDataTask.cancel();
        }
        mGetDataTask = mOidc.getOnlineImageData(dataType, mPage, ONE_PAGE_COUNT, this);
    }

    @Override
    public void stopRequestOnlineData() {
        // Also runs from onDestroy, so a pending job is cancelled when the fragment goes away.
        hideLoading();
        if (mGetDataTask != null) {
            mGetDataTask.cancel();
            mGetDataTask = null;
        }
    }

    @Override
    public void refreshList() {

    }
}
