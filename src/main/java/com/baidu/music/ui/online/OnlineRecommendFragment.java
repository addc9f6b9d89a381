/*
 * Builds the recommendation page as one list: a MergeAdapter stacks the focus images, the
 * good-voice entrance, daily picks, new albums and hot playlists in that order. loadData checks
 * the cache, the network and the Wi-Fi-only preference, then asks the focus view and the shared
 * OnlineRecommendController for each section, passing this fragment as the listener. Callbacks
 * post updates to the UI thread, and the good-voice result goes through a Handler that also stores
 * the active flag in preferences. Auto-scroll of the focus images starts in onStart or when the
 * page becomes visible, and stops in onStop or when it is hidden. onDestroyView releases the
 * views.
 */
package com.baidu.music.ui.online;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.widget.mergeadapter.MergeAdapter;
import com.baidu.music.logic.log.OnlineLoggerHelper;
import com.baidu.music.logic.model.AlbumList;
import com.baidu.music.logic.model.OnlineGedanHotList;
import com.baidu.music.logic.model.OnlineRecmdDaily;
import com.baidu.music.logic.online.OnlineRecommendController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.goodvoice.model.GoodVoiceListModel;
import com.baidu.music.ui.online.view.FocusImageView;
import com.baidu.music.ui.online.view.GoodVoiceEntranceView;
import com.baidu.music.ui.online.view.NewAlbumView;
import com.baidu.music.ui.online.view.RecmdDailyView;
import com.baidu.music.ui.online.view.RecmdGedanListView;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.List;

public class OnlineRecommendFragment extends BaseOnlineListFragment implements OnlineRecommendController.RecommendDataListener {

    private Context mContext;

    private OnlineRecommendController mRecController;

    private MergeAdapter mAdapter;
    private FocusImageView mFocusImgView;
    private RecmdDailyView mRecmdDailyView;
    private NewAlbumView mNewAlbumView;
    private RecmdGedanListView mGedanView;
    private GoodVoiceEntranceView mVoiceEntranceView;

    private boolean mIsFocusListLoaded = false;

    private OnlineLoggerHelper mOnlineLoggerHelper;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mContext = activity;
        mRecController = OnlineRecommendController.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Guards initview so the section views are built once per view lifetime; onDestroyView resets
     * it.
     */
    private boolean init = false;

    /**
     * The adapter is rebound to the list view on every call, since the list view may be new while
     * the guard keeps the same adapter.
     */
    private void initview() {

        if (!init) {
            init = true;

            mFocusImgView = new FocusImageView(mContext);
            mRecmdDailyView = new RecmdDailyView(mContext);
            mNewAlbumView = new NewAlbumView(mContext);
            mGedanView = new RecmdGedanListView(mContext);
            mVoiceEntranceView = new GoodVoiceEntranceView(mContext);

            mAdapter = new MergeAdapter();
            // The order of addView calls is the order in which the sections appear on screen.
            mAdapter.addView(mFocusImgView);
            mAdapter.addView(mVoiceEntranceView);
            mAdapter.addView(mRecmdDailyView);
            mAdapter.addView(mNewAlbumView);
            mAdapter.addView(mGedanView);

            // The entrance image starts from the stored preference until the good-voice callback
            // updates it.
            if (!PreferencesController.getInstance().isGoodVoiceActive()) {
                mVoiceEntranceView.setImageVisible(false);
            } else {
                mVoiceEntranceView.setImageVisible(true);
            }
        }

        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initview();
        // Runs on every view creation, whatever hasLoadData says; initview must come first because
        // loadData dereferences mFocusImgView.
        loadData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the guard makes the next onViewCreated build new views; the focus view is
        // released before its reference is dropped.
        init = false;
        if (mFocusImgView != null) {
            mFocusImgView.release();
        }
        mFocusImgView = null;
        mRecmdDailyView = null;
        mNewAlbumView = null;
        mGedanView = null;
        mVoiceEntranceView = null;
        mAdapter = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mFocusImgView != null) {
            mFocusImgView.startScroll();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (mFocusImgView != null) {
                mFocusImgView.startScroll();
            }

        } else {
            if (mFocusImgView != null) {
                mFocusImgView.stopScroll();
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    boolean hasLoadData;

    @Override
    public void onStartLoadData() {
        LogUtil.e("hugo_recommend", "onStartLoadData");
        // hasLoadData is set only once loadData passes its checks, so a load blocked by the
        // network checks is tried again here; the list always returns to the top.
        if (!hasLoadData) {
            loadData();
        }
        if (mListView != null) {
            mListView.setSelection(0);
        }
    }

    private void loadData() {

        mOnlineLoggerHelper = new OnlineLoggerHelper();
        mOnlineLoggerHelper.startLoadPage("推荐");

        startLoading();

        // With a cache from the controller, the network checks are skipped entirely.
        if (!hascache()) {

            if (!NetworkHelpers.isNetworkAvailable(TingApplication.getAppContext())) {
                mLoadView.showNoNetwork(R.drawable.ic_blank_networkproblem, getString(R.string.blank_not_network), "",
                        getString(R.string.blank_retry_btn), mRetry);
                return;
            } else if (NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
                if (mPreferencesController.getOnlyUseWifi()) {
                    mLoadView.showNoNetwork(R.drawable.ic_blank_networkproblem, getString(R.string.blank_only_wifi), "",
                            getString(R.string.blank_only_wifi_btn), mCloseOnlyWifi);
                    return;
                }
            }
        }

        // Set before the section requests are issued; the sections fill in as the listener
        // callbacks arrive.
        hasLoadData = true;

        checkFocusImageData();
        checkDailyRecmmendData();
        checkAlbumRecmmendData();
        checkHotListRecmmendData();
        checkGoodVoiceEntrance();

        // Loading ends and success is logged right after the requests are issued, not when their
        // data arrives.
        endLoading();
        mOnlineLoggerHelper.finishLoadPage("推荐", true);

    }

    private boolean hascache() {
        return mRecController.hasCache();
    }

    private View.OnClickListener mCloseOnlyWifi = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PreferencesController.getInstance().setOnlyUseWifi(false);
            // Clears the Wi-Fi-only preference, then reloads directly so the mobile-data check
            // passes.
            loadData();
        }
    };

    private View.OnClickListener mRetry = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadData();
        }
    };

    /**
     * Returns false whatever the controller holds; loadData asks hascache instead.
     */
    public boolean hasCache() {
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mFocusImgView != null) {
            mFocusImgView.stopScroll();
        }
    }

    public void checkFocusImageData() {
        // The focus view itself decides whether its list still needs loading.
        if (mFocusImgView.needLoadFocusList()) {
            mFocusImgView.loadFocusList();
        }
    }

    public void checkDailyRecmmendData() {
        // Each section request passes this fragment, so the results return through the matching
        // onGet methods.
        mRecController.getRecmmendDaily(this);
    }

    public void checkAlbumRecmmendData() {
        mRecController.getRecommendAlbum(this);
    }

    public void checkHotListRecmmendData() {
        mRecController.getDanHot(this);
    }

    public void checkGoodVoiceEntrance() {
        mRecController.getGoodVoiceEntrance(this);
    }

    @Override
    public void onGetDailyRecommendList(final List<OnlineRecmdDaily> list) {
        // Results are dropped while mInited is false; the view is null-checked inside the runnable
        // because onDestroyView may clear it before the runnable runs.
        if (mInited) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (mRecmdDailyView != null) {
                        mRecmdDailyView.updateViews(list);
                    }
                }
            });
        }

    }

    @Override
    public void onGetAlbumRecommendList(final AlbumList list) {

        if (mInited) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (mNewAlbumView != null) {
                        mNewAlbumView.updateViews(list);
                    }
                }
            });
        }

    }

    @Override
    public void onGetTopicRecommendList(final OnlineGedanHotList list) {
        if (mInited) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (mGedanView != null) {
                        mGedanView.updateViews(list);
                    }
                }
            });
        }

    }

    /**
     * Controller errors cause no change to the page.
     */
    @Override
    public void onError(int errorCode) {
    }


    /**
     * The only message code handleMessage acts on.
     */
    private static final int REFRESH = 1;

    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs the
     * fragment, so handleMessage runs on that thread.
     */
    private Handler mImageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (mInited) {
                switch (msg.what) {
                    case REFRESH: {
                        PreferencesController pc = PreferencesController.getInstance();

                        GoodVoiceListModel model = (GoodVoiceListModel) msg.obj;
                        if (mVoiceEntranceView != null) {
                            mVoiceEntranceView.setPlugin(model.mPlugin);
                        }

                        // Only an available model changes anything. Active with a plugin turns the
                        // preference on and shows the image (only when it was off), then sets the
                        // image URL if there is one. Otherwise the image is hidden and the
                        // preference stored as false.
                        if (model != null && model.isAvailable()) {
                            if (model.isActive && model.mPlugin != null) {
                                if (!pc.isGoodVoiceActive()) {
                                    PreferencesController.getInstance().setGoodVoiceActive(true);
                                    if (mVoiceEntranceView != null) {
                                        mVoiceEntranceView.setImageVisible(true);
                                    }
                                }

                                if (!StringUtils.isEmpty(model.entranceImageUrl)) {
                                    if (mVoiceEntranceView != null) {
                                        mVoiceEntranceView.setImgageUrl(model.entranceImageUrl);
                                    }
                                }
                            } else {
                                if (mVoiceEntranceView != null) {
                                    mVoiceEntranceView.setImageVisible(false);
                                }
                                pc.setGoodVoiceActive(false);
                            }
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void onGetGoodVoiceEntrance(GoodVoiceListModel model) {
        // Null models are dropped; others go through mImageHandler so the view and preference work
        // runs on its thread.
        if (mInited) {
            if (model != null) {
                Message message = new Message();
                message.obj = model;
                message.what = REFRESH;
                mImageHandler.sendMessage(message);
            }
        }
    }

}
