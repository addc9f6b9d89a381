/*
 * Hosts the online-music screen: a row of tabs over a ViewPager whose pages are BaseFragment
 * instances created once and kept in mFragments, plus an OnlineTopLayout header that pages can
 * attach to. Tab clicks drive the pager, and the pager's selection listener updates
 * mCurrentSelectIndex, notifies pages of enter and exit, moves the header and logs page views. The
 * header's scroll offset is saved in onDestroyView and restored when the view is recreated. The
 * same view also handles search: voice and typed queries go into a most-recent-first history in
 * preferences, pass network and Wi-Fi-only checks, and are then handed to UIController to open the
 * results.
 */
package com.baidu.music.ui.home.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.OnlineTopLayout;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.log.UserBehaviorLogHelper;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.BaseFragment;
import com.baidu.music.ui.UIController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.online.BaseOnlineListFragment;
import com.baidu.music.ui.online.OnlineRadioListFragment;
import com.baidu.music.ui.online.OnlineRankListFragment;
import com.baidu.music.ui.online.OnlineRecommendFragment;
import com.baidu.music.ui.online.OnlineSingerIndexFragment;
import com.baidu.music.ui.online.PlayListFragment;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OnlineFrameView extends BaseView {
    private static final String TAG = "OnlineFrameFragment";
    
    /**
     * Index of the selected tab and page, shared by the tab clicks, the pager listener, page-view
     * logging and onResume.
     */
    int mCurrentSelectIndex = 0;
    /**
     * Holds one fragment per tab, index-aligned with mTabLayout's children; it survives view
     * recreation, so the pages are built only once.
     */
    List<BaseFragment> mFragments = new ArrayList<BaseFragment>();
    ViewGroup mTabLayout;
    ViewPager mPager;

    public static final int FOCUS_IMAGE_TYPE_ARTIST = 1;
    public static final int FOCUS_IMAGE_TYPE_ALBUM = 2;
    public static final int FOCUS_IMAGE_TYPE_TOPIC = 3;
    public static final int FOCUS_IMAGE_TYPE_WEBVIEW = 6;
    public static final int FOCUS_IMAGE_TYPE_PLAYLIST = 7;



    public OnlineFrameView(Context context) {
        super(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.online_frame, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTabLayout = (ViewGroup) view.findViewById(R.id.tab_layout);
        mTopLayout = (OnlineTopLayout) view.findViewById(R.id.layout);
        mPager = (ViewPager) view.findViewById(R.id.pager);

        int count = mTabLayout.getChildCount();
        // With a limit of 4, a five-page pager keeps every page alive at once.
        mPager.setOffscreenPageLimit(4);
        // A non-empty list means an earlier onViewCreated already built the fragments, so only the
        // tab listeners and the header wiring are redone.
        boolean hasinit = mFragments.size() == 0 ? false : true;
        for (int i = 0; i < count; i++) {
            View childTab = mTabLayout.getChildAt(i);
            childTab.setSelected(mCurrentSelectIndex == i);
            if (!hasinit) {
                BaseFragment fragment;
                // Tab order is 0 recommend, 1 playlists, 2 rankings, 3 singers, 4 radio; any
                // further tab child gets a plain BaseOnlineListFragment.
                if (i == 1) {
                    fragment = new PlayListFragment();
                } else if (i == 0) {
                    fragment = new OnlineRecommendFragment();
                } else if (i == 2) {
                    fragment = new OnlineRankListFragment();
                } else if (i == 3) {
                    fragment = new OnlineSingerIndexFragment();
                } else if (i == 4) {
                    fragment = new OnlineRadioListFragment();
                } else {
                    fragment = new BaseOnlineListFragment();
                }
                
                mFragments.add(fragment);
            }
            BaseFragment fragment = mFragments.get(i);
            // Only pages implementing OnlineFrame receive the header, and this is redone on every
            // pass because mTopLayout is a new view after recreation.
            if (fragment instanceof OnlineFrame) {
                ((OnlineFrame) fragment).setPagerTopLayout(mTopLayout);
            }
            final int index = i;
            childTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the tab that is already selected scrolls that page back to the top
                    // instead of switching pages.
                    if (mCurrentSelectIndex == index) {
                        mFragments.get(index).gotoTop();
                    } else {
                        refreshTabState();
                        // Jumps without animation; the pager's selection listener then sets
                        // mCurrentSelectIndex and refreshes the tabs again.
                        mPager.setCurrentItem(index, false);
                    }
                }
            });
        }

        LogUtil.d(TAG,"onViewCreate >> "+mAdapter);
        // The adapter is kept across view recreation and created only on the first pass.
        if (mAdapter == null) {
            mAdapter = new OnlineFragmentAdapter(getFragment().getChildFragmentManager());
        }
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                LogUtil.d(TAG,"onPageSelected >> "+arg0);
                // Page 0 scrolls the header to the bottom, and every other page scrolls it to the
                // top.
                if (arg0 == 0) {
                    mTopLayout.scroll2Bottom();
                } else {
                    mTopLayout.scroll2Top();
                }
                BaseFragment fragment = mFragments.get(arg0);
                // onStartLoadData runs on every selection, but exit and enter run only on a real
                // change, and they must read the old index before the assignment below overwrites
                // it.
                fragment.onStartLoadData();
                if (arg0 != mCurrentSelectIndex) {
                    BaseFragment currentFragment = mFragments.get(mCurrentSelectIndex);
                    currentFragment.onPageExit();
                    fragment.onPageEnter();
                }
                mCurrentSelectIndex = arg0;
                refreshTabState();
                logPagePv(mCurrentSelectIndex);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // Restores the header offset saved in onDestroyView; it is 0 on first creation.
        mTopLayout.scrollTo(0, mTopLayoutScrollY);
        logPagePv(mCurrentSelectIndex);
    }
    
    private void logPagePv(int page) {
        LogController lc = LogController.createInstance();
        switch (page) {
            // Page indices do not map to log names in order: page 1 logs tab2 and page 2 logs
            // tab1.
            case 0:
                lc.pvListClicked("tab0");// 推荐
                break;
            case 1:
                lc.pvListClicked("tab2");// 歌单
                break;
            case 2:
                lc.pvListClicked("tab1");// 榜单
                break;
            case 3:
                lc.pvListClicked("tab3");// 歌手
                break;
            case 4:
                lc.pvListClicked("tab4");// 电台
                break;
        }
        // The behaviour log records the simple class name of the fragment at mCurrentSelectIndex.
        UserBehaviorLogHelper.onOnlineViewStart(mFragments.get(mCurrentSelectIndex).getClass().getSimpleName());
    }

    void refreshTabState() {
        int count = mTabLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View childTab = mTabLayout.getChildAt(i);
            childTab.setSelected(mCurrentSelectIndex == i);
        }
    }

    class OnlineFragmentAdapter extends FragmentStatePagerAdapter {
        public OnlineFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int arg0) {
            return mFragments.get(arg0);
        }

        @Override
        public int getCount() {
            // The page count follows the number of tab children, so mFragments must hold at least
            // that many entries.
            return mTabLayout.getChildCount();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The offset is saved before the header reference is dropped, so onViewCreated can scroll
        // back to it.
        mTopLayoutScrollY = mTopLayout.getScrollY();
        mTopLayout = null;

    }

    OnlineFragmentAdapter mAdapter;
    OnlineTopLayout mTopLayout;
    int mTopLayoutScrollY;

    String mQuery;
    boolean mIsVoiceSearch;
    public ArrayList<String> mVoiceResultArray = new ArrayList<String>();

    /**
     * Implemented by pages that need the shared header view.
     */
    public interface OnlineFrame {
        public void setPagerTopLayout(OnlineTopLayout layout);
    }

    public void handleActivtyresultVoiceSearch(ArrayList<String> voiceResultArray, int msg) {
        // Acts only when msg is 1011; any other value is ignored.
        if (msg == 1011) {
            // 语音返回结果
            if (voiceResultArray != null && voiceResultArray.size() > 0) {
                // The first recognition result becomes the search text, while the whole list is
                // copied into mVoiceResultArray for the result screen.
                String searchText = voiceResultArray.get(0);

                mVoiceResultArray.clear();
                mVoiceResultArray.addAll(voiceResultArray);

                // 语音识别结果。至少返回一项记录
                if (mVoiceResultArray.size() <= 0) {
                    mVoiceResultArray.clear();
                }

                // An empty first result still stores the list, but it saves no history, runs no
                // search and leaves mIsVoiceSearch unchanged.
                if (!StringUtils.isEmpty(searchText)) {
                    saveHistory(searchText);
                    onSearch(searchText, true);
                    mIsVoiceSearch = true;
                }
            } else {
                // A null or empty recognition list produces only a toast.
                ToastUtils.showShortToast(getActivity(), "没有识别语音");
            }
        }
    }
    
    private ArrayList<String> mHistorys = new ArrayList<String>();
    private PreferencesController mPreferencesController;

    public void refreshHistory() {
        // Reloads the stored history each time; if preferences return null, the list stays empty.
        mHistorys.clear();
        if (mPreferencesController == null) {
            mPreferencesController = PreferencesController.getPreferences(mContext);
        }
        ArrayList<String> arrays = mPreferencesController.getSearchHistory();
        if (arrays != null) {
            mHistorys = arrays;
        }
    }
    public void saveHistory(String text) {
        // The cleaned text is what is stored and compared, so duplicates are matched after
        // cleaning.
        final String s = MusicUtils.cleanText(text);
        ArrayList<String> newList = new ArrayList<String>();
        refreshHistory();
        if (mHistorys == null) {
            mHistorys = new ArrayList<String>();
            mHistorys.add(s);
        } else {
            // An existing entry moves to the front with the size unchanged: [a,b,c] saving b gives
            // [b,a,c].
            if (mHistorys.contains(s)) {
                mHistorys.remove(s);
                newList.add(s);

                final int size = mHistorys.size();
                for (int i = 0; i < size; i++) {
                    newList.add(mHistorys.get(i));
                }
                mHistorys = newList;

            } else {
                LogUtil.d("AutoSearchBar", "+++before:"+Arrays.toString(mHistorys.toArray()));
                // A new entry is prepended, and below 9 entries the list simply grows by one.
                if (mHistorys.size() < 9) {
                    newList.add(s);
                    int size = mHistorys.size();
                    for (int i = 0; i < size; i++) {
                        newList.add(mHistorys.get(i));
                    }
                    mHistorys = newList;
                } else {
                    // At 9 or more entries, the new one is prepended and the last dropped:
                    // [h0..h8] saving x gives [x,h0..h7].
                    newList.add(s);
                    final int size = mHistorys.size() - 1;
                    for (int i = 0; i <= size; i++) {
                        if (i != size) {
                            newList.add(mHistorys.get(i));
                        }
                    }
                    mHistorys = newList;
                }
                LogUtil.d("AutoSearchBar", "+++after:"+Arrays.toString(mHistorys.toArray()));
            }
        }
        if (mPreferencesController == null) {
            mPreferencesController = PreferencesController.getPreferences(mContext);
        }
        // Writes the whole list back, replacing the stored history.
        mPreferencesController.setSearchHistory(mHistorys);
    }

    public boolean isVoiceSearch() {
        return mIsVoiceSearch;
    }

    public void onSearch(final String filter, final boolean isVoiceSearch) {

        // Without a network connection the user sees a toast and no search runs.
        if (!NetworkHelpers.isNetworkAvailable(getActivity())) {
            ToastUtils.showNetFailToast(getActivity());
            return;
        }

        final PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
        // When the Wi-Fi-only preference is set and mobile data is in use, the search waits for
        // the dialog; continue runs it, cancel drops it.
        if (pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
            final OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(UIMain.getUIMain());
            connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
                @Override
                public void onContinue() {
                    doSearch(filter, isVoiceSearch);
                }

                @Override
                public void onCancel() {
                }
            });
            connectInWifiDialog.show();
        } else {
            doSearch(filter, isVoiceSearch);
        }
    }

    private void doSearch(String filter, boolean isVoiceSearch) {
        // An empty query only shows a toast; otherwise the query and the voice flag are recorded
        // before the results open.
        if (StringUtils.isEmpty(filter)) {
            MusicUtils.showToast(getActivity(), R.string.search_empty_string);
        } else {
            mIsVoiceSearch = isVoiceSearch;
            mQuery = filter;
            BaiduMp3MusicFile bmmf = new BaiduMp3MusicFile();
            bmmf.mTrackName = filter;
            // Passes whatever mVoiceResultArray currently holds, including for typed searches.
            UIController.onSearchresultItem(filter, mIsVoiceSearch, mVoiceResultArray, UIMain.getUIMain());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the remembered page when the view resumes.
        mPager.setCurrentItem(mCurrentSelectIndex);
    }
}
