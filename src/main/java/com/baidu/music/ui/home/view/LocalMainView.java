/*
 * Hosts the local-music screen: a five-page ViewPager driven by a row of tab TextViews, plus a
 * notification area that can replace the tabs when there is nothing to list. Tab clicks and page
 * selections both go through setCurrentTab, so the highlighted tab follows the visible page. The
 * last selected page is kept in a static field, so a newly created view reopens on it.
 * showNotificationView, showEmptyText and hideNoDataTips switch between the list and the message
 * area. The empty message carries a link that forwards to the hosting MainFragment, and the scan
 * and PC-sync buttons start their own activities.
 */
package com.baidu.music.ui.home.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.music.logic.log.UserBehaviorLogHelper;
import com.baidu.music.ui.home.MainFragment;
import com.baidu.music.ui.local.adapter.LocalMainPagerAdapter;
import com.baidu.music.ui.pcsync.PCSyncActivity;
import com.baidu.music.ui.scan.ScanActivity;
import com.ixderex.mp3.oemc.android.R;

/**
 * 本地主页面Fragment
 */
public class LocalMainView extends BaseView implements OnPageChangeListener, OnClickListener {
    private static final String TAG = "LocalMainFragment";

    private LocalMainPagerAdapter mAdapter;
    private ViewPager mMainPager;
    private LinearLayout mNodataTips;
    private LinearLayout mTabBar;
    private String mEmptyString;
    private String mTabOnline;
    private TextView mFavSongs, mAllSongs, mAlbum, mArtist, mFolder;

    /**
     * Static, so it is shared by every instance and survives view recreation; it starts at 1, the
     * all-songs page, and only onPageSelected updates it.
     */
    private static int mCurrentpage = 1;

    private Context mContext;
    private MainFragment mMainFragment;

    /**
     * 主页面
     */
    public LocalMainView(Context context) {
        super(context);
    }

    @Override
    public void setFragment(Fragment fragment) {
        super.setFragment(fragment);
        // The cast assumes the host fragment is a MainFragment; the reference is needed later by
        // gotoOnlineMusic for the empty-list link.
        mMainFragment = (MainFragment) fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        // Both strings are read here so showEmptyText can find the online-tab label inside the
        // empty message, which means onAttach must run before showEmptyText.
        mEmptyString = activity.getString(R.string.local_list_none_message);
        mTabOnline = activity.getString(R.string.tab_online_music);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View contentView = inflater.inflate(R.layout.ui_local_main_fragment, container, false);
        mMainPager = (ViewPager) contentView.findViewById(R.id.main_pager);
        // 获取顶部tab来自定义切换
        mNodataTips = (LinearLayout) contentView.findViewById(R.id.notification_container);
        mTabBar = (LinearLayout) contentView.findViewById(R.id.tab_bar);
        mFavSongs = (TextView) contentView.findViewById(R.id.local_favsongs);
        mAllSongs = (TextView) contentView.findViewById(R.id.local_allsongs);
        mAlbum = (TextView) contentView.findViewById(R.id.local_ablum);
        mArtist = (TextView) contentView.findViewById(R.id.local_artist);
        mFolder = (TextView) contentView.findViewById(R.id.local_folder);
        mFavSongs.setOnClickListener(this);
        mAllSongs.setOnClickListener(this);
        mAlbum.setOnClickListener(this);
        mArtist.setOnClickListener(this);
        mFolder.setOnClickListener(this);
        // The child fragment manager nests the page fragments inside this view's fragment, and
        // passing this lets the adapter call back into the view.
        mAdapter = new LocalMainPagerAdapter(getFragment().getChildFragmentManager(), this);
        // The adapter and the starting page are applied on a later main-loop pass rather than
        // inside onCreateView; setCurrentItem(mCurrentpage) reopens the page left by the previous
        // instance.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mMainPager.setAdapter(mAdapter);
                mMainPager.setCurrentItem(mCurrentpage);
            }
        });
        // Keeps one page on each side of the current one alive.
        mMainPager.setOffscreenPageLimit(1);
        mMainPager.setOnPageChangeListener(this);
        scanButton = (TextView) contentView.findViewById(R.id.scan_button);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start scan ui
                gotoScanActivity();
            }
        });
        
        mPcSyncButton = contentView.findViewById(R.id.pcsync_button);
        mPcSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // go to transfer music activity
                final Intent intent = new Intent(getActivity(),PCSyncActivity.class);
                // Request code 16 lets the activity recognise the result when the PC-sync screen
                // returns.
                getActivity().startActivityForResult(intent, 16);
            }
        });
        
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Releases the adapter's page fragments along with the view; onCreateView builds a fresh
        // adapter the next time.
        if (mAdapter != null) {
            mAdapter.clearFragment();
            mAdapter = null;
        }
        super.onDestroyView();
    }

    public void onClick(View v) {
        // Each tab maps to a fixed page: favourites 0, all songs 1, artist 2, album 3, folder 4.
        // The explicit setCurrentTab also updates the highlight when the pager is already on that
        // page, because no selection event fires in that case.
        switch (v.getId()) {
            case R.id.local_favsongs:
                mMainPager.setCurrentItem(0);
                setCurrentTab(0);
                break;

            case R.id.local_allsongs:
                mMainPager.setCurrentItem(1);
                setCurrentTab(1);
                break;

            case R.id.local_artist:
                mMainPager.setCurrentItem(2);
                setCurrentTab(2);
                break;

            case R.id.local_ablum:
                mMainPager.setCurrentItem(3);
                setCurrentTab(3);
                break;

            case R.id.local_folder:
                mMainPager.setCurrentItem(4);
                setCurrentTab(4);
                break;

            default:
                break;
        }
    }

    TextView scanButton;
    /**
     * Bound to the thread that constructs the view; used only to defer the pager setup in
     * onCreateView.
     */
    private Handler mHandler = new Handler();

    private void gotoScanActivity() {
        final Intent scanIntent = new Intent(getActivity(), ScanActivity.class);
        getActivity().startActivity(scanIntent);
    }

    public void onPageScrollStateChanged(int arg0) {

    }

    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    /**
     * Runs for swipes and for setCurrentItem calls that change the page; it updates the highlight
     * and the tab log through setCurrentTab and remembers the page for the next instance.
     */
    public void onPageSelected(int currentPage) {
        setCurrentTab(currentPage);
        mCurrentpage = currentPage;
    }

    public void showNotificationView(String string) {
        // Only the tab bar is hidden here and the pager stays visible, unlike showEmptyText, which
        // hides both.
        mNodataTips.setVisibility(View.VISIBLE);
        mTabBar.setVisibility(View.GONE);
        // load notification view
        TextView view = (TextView) mNodataTips.findViewById(R.id.notification);
        view.setText(string);
        // The scan button is hidden only when the message exactly equals the SD-card-unmounted
        // string; any other message, including null, shows it.
        if ((string != null) && mContext.getString(R.string.sdcard_unmounted).equals(string)) {
            scanButton.setVisibility(View.GONE);
        } else {
            scanButton.setVisibility(View.VISIBLE);
        }
    }
    
    View mPcSyncButton;

    public void showEmptyText() {
        TextView view = (TextView) mNodataTips.findViewById(R.id.notification);
        SpannableStringBuilder ssb = new SpannableStringBuilder(mEmptyString);
        // start and end bound the online-tab label inside the empty message; for example, a label
        // of 4 characters found at index 12 gives a span from 12 to 16.
        int start = mEmptyString.indexOf(mTabOnline);
        int end = start + mTabOnline.length();
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                gotoOnlineMusic();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Draws the link opaque blue, bold and underlined.
                ds.setARGB(255, 39, 156, 233);
                ds.setFakeBoldText(true);
                ds.setUnderlineText(true);
            }
        };
        ssb.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(ssb);
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        mNodataTips.setVisibility(View.VISIBLE);
        mMainPager.setVisibility(View.GONE);
        mTabBar.setVisibility(View.GONE);
    }

    public void hideNoDataTips() {
        mNodataTips.setVisibility(View.GONE);
        mMainPager.setVisibility(View.VISIBLE);
        mTabBar.setVisibility(View.VISIBLE);
        // Replays the current page through onPageSelected so the tab highlight and the view log
        // match the page that becomes visible again.
        LocalMainView.this.onPageSelected(mMainPager.getCurrentItem());
    }

    private void gotoOnlineMusic() {
        // Does nothing if setFragment was never called.
        if (mMainFragment != null) {
            mMainFragment.onOnlineMusicClick();
        }
    }

    /**
     * 设置Tab的当前选中状态
     * 
     * @param current 选中项
     */
    private void setCurrentTab(int current) {
        // The array order must match the page indices used in onClick, with artist at 2 and album
        // at 3.
        final TextView[] tv_tabs = new TextView[] {
                mFavSongs, mAllSongs, mArtist, mAlbum, mFolder
        };
        // Logs on every call, including a repeated selection of the same tab.
        UserBehaviorLogHelper.onLocalTabViewStart(current);
        for (int i = 0; i < tv_tabs.length; i++) {
            if (current != i) {
                tv_tabs[i].setSelected(false);
            } else {
                tv_tabs[i].setSelected(true);
            }
        }

    }

}
