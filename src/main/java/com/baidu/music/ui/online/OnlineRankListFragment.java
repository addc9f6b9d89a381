/*
 * Shows the ranking lists in the inherited list view. Attaching gets the shared rank-list data
 * controller. onStartLoadData either reattaches an adapter that already holds items, or checks the
 * cache, the network and the Wi-Fi-only preference before requesting data. The controller's
 * listener then builds a fresh adapter on the UI thread, or shows an empty page with a retry
 * button. The pending request job is kept so that a new load or onDestroy can cancel it, and
 * onDestroyView drops the adapter so that the next onStartLoadData reloads.
 */
package com.baidu.music.ui.online;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.logic.log.OnlineLoggerHelper;
import com.baidu.music.logic.model.RankList;
import com.baidu.music.logic.online.OnlineRankListDataController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.online.adapter.OnlineRankListAdapter;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;
import java.util.List;


public class OnlineRankListFragment extends BaseOnlineListFragment {
    private static final String TAG = OnlineRankListFragment.class.getSimpleName();

    private OnlineLoggerHelper mOnlineLoggerHelper;

    /**
     * Replaced wholesale by each non-empty list the controller delivers; the adapter is given this
     * same reference.
     */
    private List<RankList.RankListItem> mDatas = new ArrayList<RankList.RankListItem>();
    private OnlineRankListAdapter mAdapter;

    private Context mContext;

    /**
     * Job returned by the controller for the current request; it is cancelled before another
     * request starts and on destroy.
     */
    private Job mGetDataTask;

    private OnlineRankListDataController controller;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        // The controller lives until onDestroy nulls it, so loadData must not run after that.
        controller = OnlineRankListDataController.getInstance(mContext);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pending job is cancelled before the controller reference is dropped.
        stopRequestOnlineData();
        controller = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView mFooterView = new TextView(mContext);
        // Footer height of 8 dp in pixels; the cast truncates, so a density of 1.5 gives 12 px and
        // 2.0 gives 16 px.
        int height = (int) (getResources().getDisplayMetrics().density * 8);
        mFooterView.setHeight(height);
        // An empty TextView used as a footer only adds blank space below the last row.
        mListView.addFooterView(mFooterView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With no adapter left, the next onStartLoadData takes the load path instead of
        // reattaching.
        mAdapter = null;
    }

    @Override
    public void onStartLoadData() {
        super.onStartLoadData();

        LogUtil.e(TAG, "onStartLoadData >>" + mAdapter);

        // An adapter with items is reused without a request; it is set only if the list view has
        // none, and loading ends either way.
        if (mAdapter != null && mAdapter.getCount() != 0) {
            if (mListView.getAdapter() == null) {
                mListView.setAdapter(mAdapter);
                onLoadFinished();
                LogUtil.e(TAG, "onStartLoadData >>" + mAdapter.getCount());
            }
            endLoading();
        } else {
            // Network and Wi-Fi checks apply only when the controller has no cache; with a cache,
            // loadData runs even offline.
            if(!OnlineRankListDataController.getInstance(TingApplication.getAppContext())
                    .hasCache()){
                if(!NetworkHelpers.isNetworkAvailable(TingApplication.getAppContext())){
                    // Leaves a blank page whose retry button reruns this whole decision through
                    // mRetry.
                    mLoadView.showNoNetwork(R.drawable.ic_blank_networkproblem,
                            getString(R.string.blank_not_network),
                            "",
                            getString(R.string.blank_retry_btn),
                            mRetry);
                    return;
                }else if (NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())){
                    // On mobile data with the Wi-Fi-only preference on, the button offered turns
                    // that preference off.
                    if(mPreferencesController.getOnlyUseWifi()){
                        mLoadView.showNoNetwork(R.drawable.ic_blank_networkproblem,
                                getString(R.string.blank_only_wifi),
                                "",
                                getString(R.string.blank_only_wifi_btn),
                                mCloseOnlyWifi);
                        return;
                    }
                }
            }

            loadData();
        }
    }

    private View.OnClickListener mCloseOnlyWifi = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The preference is cleared before the rerun, so the mobile-data check passes the
            // second time.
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
        // Any earlier job is cancelled before a new request is issued.
        if (mGetDataTask != null) {
            mGetDataTask.cancel();
        }

        // A new logger per request; the listener finishes it as success or failure.
        mOnlineLoggerHelper = new OnlineLoggerHelper();
        mOnlineLoggerHelper.startLoadPage("榜单");
        mGetDataTask = controller.getList(mDataGetListner);
    }

    private OnlineRankListDataController.OnGetListListener mDataGetListner = new OnlineRankListDataController.OnGetListListener() {
        @Override
        public void onGetList(List<RankList.RankListItem> data) {
            // Deliveries are ignored while the inherited mInited flag is false.
            if (!mInited) {
                return;
            }

            // A null or empty list shows the same empty page with retry as an error does.
            if (data == null || data.size() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoadView.showNothing(R.drawable.ic_blank_empty, getString(R.string.blank_nothing), "",
                                getString(R.string.blank_retry_btn), mRetry);
                    }
                });
            } else {
                LogUtil.d(TAG, "onGetData, data=" + data.size());

                // Stored in the field that the UI-thread runnable reads when it builds the
                // adapter.
                mDatas = data;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A new adapter is built for every delivery rather than updating the old
                        // one.
                        mAdapter = new OnlineRankListAdapter(mContext);
                        mAdapter.setListItems(mDatas);
                        mAdapter.setImageFetcher(mImageFetcher);
                        mAdapter.notifyDataSetChanged();

                        mListView.setAdapter(mAdapter);
                        onLoadFinished();
                    }
                });

                // Success is logged as soon as the update is posted, not after it has run.
                if (mOnlineLoggerHelper != null) {
                    mOnlineLoggerHelper.finishLoadPage("榜单", true);
                }
            }
        }

        @Override
        public void onError(int errorCode) {
            // The error code is not used; every error shows the empty page with retry.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLoadView.showNothing(R.drawable.ic_blank_empty, getString(R.string.blank_nothing), "",
                            getString(R.string.blank_retry_btn), mRetry);
                }
            });

            if (mOnlineLoggerHelper != null) {
                mOnlineLoggerHelper.finishLoadPage("榜单", false);
            }
        }
    };

    /**
     * Nulling the job also lets the next loadData skip its cancel step.
     */
    public void stopRequestOnlineData() {
        if (mGetDataTask != null) {
            mGetDataTask.cancel();
            mGetDataTask = null;
        }
    }

    /**
     * Does nothing while the fragment has no activity, and prints rather than rethrows anything
     * thrown while posting or by the action itself.
     */
    private void runOnUiThread(final Runnable action) {
        if (getActivity() != null) {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            action.run();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
