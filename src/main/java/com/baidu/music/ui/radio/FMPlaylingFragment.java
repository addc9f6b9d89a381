/*
 * Drives the radio player screen: a three-page ViewPager with a channel list, an album view
 * showing play time and a lyric view, plus play/pause, next and favourite buttons. The fragment
 * binds to MusicPlayService, and once the connection delivers the binder it fills every panel from
 * the service. Player broadcasts go through a receiver into ReceiveHandler, which delays each
 * action by 50 ms and collapses repeats of it, then dispatches them in handleceive. handleceive
 * drops them while the bound service reports it is not playing radio. A RefreshHandler loop polls
 * the play position every 800 ms. Favourite add and remove requests go to
 * OnlineRadioDataController, guarded by in-flight flags that onPlayInfoChanged resets on each
 * track change.
 */
package com.baidu.music.ui.radio;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.DocIndicator;
import com.baidu.music.logic.favorites.FavoriteController;
import com.baidu.music.logic.loader.image.MusicImageLoader;
import com.baidu.music.logic.model.BaseObject;
import com.baidu.music.logic.online.OnlineRadioDataController;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.playlist.RadioPlayingListManager;
import com.baidu.music.logic.service.IMusicPlayService;
import com.baidu.music.logic.service.MusicPlayService;
import com.baidu.music.logic.service.RadioChannel;
import com.baidu.music.logic.user.LoginDialogHelper;
import com.baidu.music.ui.BaseFragment;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.favorites.FavoriteSong;
import com.baidu.music.ui.lyric.LyricRefreshManager;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FMPlaylingFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private static final String TAG = "FMPlaylingFragment";
    TextView title;
    ViewPager pager;
    DocIndicator indicator;
    ImageButton collect, play, next;

    FMAdapter adapter;
    FMListView mFmListView;
    FMAlbumView mFmAlbumView;
    FMLyricView mFmLyricView;

    public boolean isShow = true;

    TextView from;
    ReceiveHandler mReceiveHandler;

    private static final int PLAY_STATE_PAUSED = 1;
    private static final int PLAY_STATE_PLAYING = 2;
    /**
     * playOrPause records the state here, but the button image is refreshed from the service's own
     * isPlaying in togglePlayButtonStatus.
     */
    private int mCurrentPlayState = PLAY_STATE_PAUSED;
    private IMusicPlayService mPlayService = null;
    /**
     * Cached track duration, passed to the lyric manager when it computes the lyric index.
     * onPlayInfoChanged zeroes it so that refreshPlayTime reads it again for the new song.
     */
    private long mDuration;
    /**
     * Lyric display state, always one of the four constants below. updateLyricInfo and resetLyric
     * set it, and updateLyric reads it.
     */
    private int mState = NO_LYRIC;

    private LoginHelper mLoginHelper = null;

    /**
     * updateLyricInfo compares these numbers directly with the value returned by the service's
     * getLyricState, so they must match the service's codes.
     */
    public static final int LYRIC_GET_FAILED = 1;
    public static final int NO_LYRIC = 2;
    public static final int SEARCH_LYRIC = 3;
    public static final int LYRIC_READY = 4;

    RefreshHandler mHandler;

    private OnlineRadioDataController mOrdc;

    /**
     * Whether the current song is in the favour channel. It sets the collect icon and decides the
     * direction of a collect tap: add when false, remove when true.
     */
    private boolean mIsFaved;

    /**
     * Set true after a collect tap and cleared by onPlayInfoChanged on each track change.
     */
    private boolean mIsKonwingFavRadio;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the data controller is fetched here. The views, the receiver and the service
        // binding are set up in onCreateView and onViewCreated.
        mOrdc = OnlineRadioDataController.getInstance(TingApplication.getAppContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_fm_playing, null);
        // The three page views are built once here. FMAdapter then hands them out by position, so
        // they must exist before onViewCreated sets the adapter.
        mFmListView = new FMListView(getActivity());
        mFmAlbumView = new FMAlbumView(getActivity());
        mFmLyricView = new FMLyricView(getActivity());

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoginHelper = LoginHelper.getInstance(TingApplication.getAppContext());

        title = (TextView) view.findViewById(R.id.title);
        pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setDrawingCacheEnabled(false);
        indicator = (DocIndicator) view.findViewById(R.id.indicator);
        collect = (ImageButton) view.findViewById(R.id.collect);
        play = (ImageButton) view.findViewById(R.id.play);
        next = (ImageButton) view.findViewById(R.id.next);

        adapter = new FMAdapter();
        // With 3 pages, an offscreen limit of 2 keeps every page alive from any position: from
        // page 0, pages 1 and 2 are both within 2.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(adapter);

        collect.setOnClickListener(this);
        play.setOnClickListener(this);
        next.setOnClickListener(this);

        pager.setOnPageChangeListener(this);

        title.setOnClickListener(this);
        pager.setOffscreenPageLimit(2);
        // Opens on the album page, index 1 of list (0), album (1) and lyric (2).
        pager.setCurrentItem(1);
        registerStatusReceiver();
        bindService();
        mReceiveHandler = new ReceiveHandler(this);
        mHandler = new RefreshHandler(this);
        // Starts the refresh loop. After this first 600 ms delay, RefreshHandler re-posts message
        // 0 every 800 ms until onDestroyView removes it.
        mHandler.sendEmptyMessageDelayed(0, 600);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes what onViewCreated set up: the receiver, the service binding and the pending
        // message 0, which stops the refresh loop from re-posting.
        getActivity().unregisterReceiver(mStatusListener);
        unbindService();
        mHandler.removeMessages(0);
    }

    public void onDestroy() {
        super.onDestroy();
        mPlayService = null;
    }

    private void bindService() {
        Intent intent = new Intent(getActivity().getApplicationContext(), MusicPlayService.class);
        // Flags of 0 mean this bind does not create the service. The connection only fires once
        // MusicPlayService is running, which is standard Android bindService behaviour without
        // BIND_AUTO_CREATE.
        getActivity().getApplicationContext().bindService(intent, mMusicServiceConnection, 0);
    }

    private void unbindService() {
        // mPlayService is cleared here by hand because Android does not call onServiceDisconnected
        // after a voluntary unbind.
        getActivity().getApplicationContext().unbindService(mMusicServiceConnection);
        mPlayService = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title:
            UIMain uiMain = UIMain.getUIMain();
            uiMain.hidePlayer();
            break;
        case R.id.next:
            if (!NetworkHelpers.isNetworkAvailable(getActivity())) {
                ToastUtils.showNetFailToast(getContext());
            } else {
                onNext();
            }
            break;
        case R.id.play:
            playOrPause();
            break;
        case R.id.collect:
            // Collect needs network and a logged-in user. mIsFaved itself changes only when the
            // request's callback reports back, so the icon reflects the server result.
            if (!NetworkHelpers.isNetworkAvailable(getActivity())) {
                ToastUtils.showNetFailToast(getContext());
            } else if (!mLoginHelper.isLoginSuccess()) {
                LoginDialogHelper.showLoginDialog(getActivity(), "红心频道", "马上登录，添加到红心频道");
            } else {
                addOrcancelFavSong(!mIsFaved);
                mIsKonwingFavRadio = true;
            }
            break;
        default:
            break;
        }

    }

    /**
     * Asks the service for the live playing state rather than trusting mCurrentPlayState, then
     * flips it and swaps the icon at once. Resuming playback is refused without network, and
     * remote errors are swallowed.
     */
    private void playOrPause() {
        try {
            if (mPlayService != null) {
                if (mPlayService.isPlaying()) {
                    mPlayService.pause();
                    mCurrentPlayState = PLAY_STATE_PAUSED;
                    play.setImageResource(R.drawable.bt_radio_play);
                } else {
                    // 如果在停止的状态下，又没有网络，则不执行播放
                    if (NetworkHelpers.isNetworkAvailable(getActivity())) {
                        mPlayService.play();
                        mCurrentPlayState = PLAY_STATE_PLAYING;
                        play.setImageResource(R.drawable.bt_radio_pause);
                    } else {
                        ToastUtils.showNetFailToast(getContext());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onNext() {
        MusicPlayServiceController.doPrevOrNextCheck(mContext, mPlayService, true);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

        // Once a swipe settles, the lyric index is recomputed with reset, so the lyric page is in
        // step when it comes into view.
        if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
            updateLyric(true);
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int arg0) {
        indicator.setCurrent(arg0);
        updateLyric(true);
    }

    private void registerStatusReceiver() {

        // Every action added here is delayed, collapsed and routed to handleceive, which acts on
        // only some of them. Action strings must match those compared in handleceive exactly.
        IntentFilter f = new IntentFilter();
        f.addAction("com.ixderex.mp3.playing_state_changed");
        f.addAction("com.ixderex.mp3.playlist_queue_changed");
        f.addAction("com.ixderex.mp3.playinfo_changed");
        f.addAction("com.ixderex.mp3.playlist_completed");
        f.addAction("com.ixderex.mp3.refresh_progressbar");
        f.addAction("com.ixderex.mp3.refresh_lyric");
        f.addAction("com.ixderex.mp3.music_downLoading");
        f.addAction("com.ixderex.mp3.stream_open_complete");
        f.addAction("com.ixderex.mp3.refresh_image");
        f.addAction("com.ixderex.mp3.refresh_download");
        f.addAction("com.ixderex.mp3.check_player");
        f.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        f.addAction("com.ixderex.mp3.show_login_dialog");
        f.addAction("com.ixderex.mp3.show_fav_login_dialog");
        f.addAction("com.ixderex.mp3.show_mobile_network_dialog");
        f.addAction("com.ixderex.mp3.show_radio_fav_login_dialog");
        f.addAction("com.ixderex.mp3.refresh_songurl");
        f.addAction("com.ixderex.mp3.unrefresh_songurl");
        f.addAction("com.ixderex.mp3.radio.channelname.change");
        f.addAction("com.ixderex.mp3.seek.complete");
        getActivity().registerReceiver(mStatusListener, new IntentFilter(f));
    }

    void locateList() {
        // The bound service acts only as a gate here. The channel itself comes from
        // RadioPlayingListManager, and the list is scrolled to it by name.
        if (mFmListView != null && mPlayService != null) {
            RadioChannel rc = RadioPlayingListManager.getInstance(mContext).getCurrentPlayingRadio();
            if (rc != null) {
                mFmListView.locate(rc.getName());
            }
        }
    }

    /**
     * Holds the fragment weakly, so delayed messages still queued do not keep a destroyed fragment
     * reachable. msg.obj carries the action string set by mStatusListener.
     */
    static class ReceiveHandler extends Handler {
        WeakReference<FMPlaylingFragment> mWeakReference;

        public ReceiveHandler(FMPlaylingFragment fmPlaylingFragment) {
            mWeakReference = new WeakReference<FMPlaylingFragment>(fmPlaylingFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mWeakReference != null && mWeakReference.get() != null) {
                FMPlaylingFragment fmPlaylingFragment = mWeakReference.get();
                String action = (String) msg.obj;
                fmPlaylingFragment.handleceive(action);
            }
        }
    }

    private void handleceive(final String action) {
        LogUtil.d(TAG, "onReceive >>" + action);
        // If the service is bound and reports it is not playing radio, every broadcast is dropped
        // here. If it is unbound, or the remote call throws, handling continues.
        if (mPlayService != null) {
            try {
                if (!mPlayService.isPlayRadio()) {
                    return;
                }
            } catch (RemoteException e) {
            }
        }
        if (action.equals("com.ixderex.mp3.playing_state_changed")) {
            togglePlayButtonStatus();

        } else if (action.equals("com.ixderex.mp3.playlist_queue_changed")) {
            // A new track: titles are updated, which also clears the album image when the song id
            // changed. Favourite guards and duration are reset, and lyrics are cleared until a
            // refresh_lyric broadcast loads new ones.
            refreshList();

        } else if (action.equals("com.ixderex.mp3.playinfo_changed")) {
            LogUtil.d("FMPlaylingFragment", "PLAYINFO_CHANGED");
            updateTrackInfo();

            onPlayInfoChanged();
            resetLyric();

        } else if (action.equals("com.ixderex.mp3.playlist_completed")) {
        } else if (action.equals("com.ixderex.mp3.refresh_lyric")) {
            updateLyricInfo();
        } else if (action.equals("com.ixderex.mp3.refresh_image")) {
            updateMusicPicViews();
        } else if (action.equals("com.ixderex.mp3.refresh_download")) {
        } else if (action.equals("com.ixderex.mp3.stream_open_complete")) {
        }else if ("com.ixderex.mp3.show_login_dialog".equals(action)
                || "com.ixderex.mp3.show_fav_login_dialog".equals(action)
                || "com.ixderex.mp3.show_mobile_network_dialog".equals(action)
                || "com.ixderex.mp3.show_radio_fav_login_dialog".equals(action)) {
        }else if("com.ixderex.mp3.refresh_songurl".equals(action)){
            
        }else if("com.ixderex.mp3.radio.channelname.change".equals(action)){
            // -1 forces updateTrackInfo down its new-song path with a negative previous id. For
            // example, with current song 123: 123 != -1, so the image is cleared and the slogan
            // replaces both titles, then lastSongid becomes 123.
            lastSongid = -1;
            updateTrackInfo();

            onPlayInfoChanged();
            resetLyric();
            locateList();
        }else if("com.ixderex.mp3.seek.complete".equals(action)){
        }
    }

    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                // Uses the action's hashCode as the message code and removes any pending message
                // with that code before posting a new one 50 ms out. Five playinfo_changed
                // broadcasts within 50 ms therefore lead to a single handleceive call.
                mReceiveHandler.removeMessages(action.hashCode());
                Message msg = mReceiveHandler.obtainMessage(action.hashCode(), action);
                mReceiveHandler.sendMessageDelayed(msg, 50);
            }

        }
    };

    /**
     * Self-rescheduling 800 ms tick. Play time is refreshed only while UIMain reports the player
     * showing and the normal player not current, but the re-post happens either way. A throwable
     * before the re-post ends the loop, since nothing else posts message 0 after onViewCreated.
     */
    static class RefreshHandler extends Handler {
        WeakReference<FMPlaylingFragment> mWeakReference;

        public RefreshHandler(FMPlaylingFragment fragment) {
            mWeakReference = new WeakReference<FMPlaylingFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                FMPlaylingFragment fragment = mWeakReference.get();
                if (fragment != null) {
                    UIMain main = UIMain.getUIMain();
                    if (!main.isNomarlPlayerCurrent() && main.isPlayerShowing()) {
                        fragment.refreshPlayTime();
                    }
                    if (fragment.mHandler != null) {
                        fragment.mHandler.removeMessages(0);
                        fragment.mHandler.sendEmptyMessageDelayed(0, 800);
                    }
                }
            } catch (Throwable t) {
            }
        }
    }

    private ServiceConnection mMusicServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName classname, final IBinder obj) {
            // Wraps the binder in the AIDL proxy. A disconnect passes null, so the null checks
            // throughout skip remote calls until a new connection arrives.
            setService(IMusicPlayService.Stub.asInterface(obj));
        }

        @Override
        public void onServiceDisconnected(final ComponentName classname) {
            setService(null);
        }
    };
    /**
     * Song id seen by the previous updateTrackInfo call; a different id marks a track change. It
     * starts at 0, and handleceive sets it to -1 to force the slogan path.
     */
    long lastSongid;

    /**
     * On connect, fills every panel from the service in one pass. Any exception silently skips the
     * remaining updates in this order.
     */
    private void setService(IMusicPlayService service) {
        mPlayService = service;
        if (service != null) {
            try {
                updateTrackInfo();
                updateLyricInfo();
                updateMusicPicViews();
                togglePlayButtonStatus();
                updateFavriteAndDownloadButton();

                if (mFmListView != null) {
                    mFmListView.refreshData();
                }

                locateList();
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    void updateTrackInfo() {
        try {
            String titleStr = "";
            // The header shows the channel name from the playlist manager even when the service is
            // unbound or not playing radio. Song title and artist come from the service only in
            // radio mode.
            RadioChannel rc = RadioPlayingListManager.getInstance(mContext).getCurrentPlayingRadio();
            if (rc != null) {
                titleStr = rc.getName();
                title.setText(titleStr);
            }

            if (mPlayService != null) {
                if (mPlayService.isPlayRadio()) {
                    titleStr = mPlayService.getAudioName();
                    String subtitleStr = mPlayService.getArtistName();
                    LogUtil.d(TAG, "updateTrackInfo >> " + titleStr + "," + subtitleStr);
                    if (mFmAlbumView != null) {
                        mFmAlbumView.refreshInfo(titleStr, subtitleStr);
                    }

                    if (mFmLyricView != null) {
                        mFmLyricView.refreshInfo(titleStr, subtitleStr);
                    }

                    // Runs before lastSongid is overwritten below, so the comparison sees the
                    // previous song. A negative previous id replaces the titles just set with the
                    // slogan.
                    if (mPlayService.getSongId() != lastSongid) {
                        if (mFmAlbumView != null) {
                            mFmAlbumView.refreshImage(null);
                            if (lastSongid < 0) {
                                mFmAlbumView.refreshInfo(getString(R.string.slogan), "");
                                mFmLyricView.refreshInfo(getString(R.string.slogan), "");

                            }
                        }
                        resetLyric();
                    }
                    lastSongid = mPlayService.getSongId();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    void refreshPlayTime() {
        // Returns early while mInited is false, leaving the button and time untouched on these
        // ticks.
        if (!mInited) {
            return;
        }
        togglePlayButtonStatus();

        try {
            if (mPlayService != null) {
                long pos = mPlayService.position();
                // mDuration is read from the service only while it is zero or negative. Once it is
                // positive, that value is kept until the song changes.
                if (mDuration <= 0) {
                    mDuration = mPlayService.duration();
                }

                // A negative position or duration counts as unknown and shows 0. Otherwise the
                // album view gets the position and the lyric index advances without reset.
                if (pos >= 0 && mDuration >= 0) {

                    mFmAlbumView.refreshPlayTime(pos);
                    updateLyric(false);
                } else {
                    mFmAlbumView.refreshPlayTime(0);
                }
            } else {
                mFmAlbumView.refreshPlayTime(0);
            }
        } catch (Exception e) {
            // Do nothing
        }
    }

    void updateTitle() {
    }

    void togglePlayButtonStatus() {
        IMusicPlayService playService = mPlayService;
        try {
            if (playService != null) {
                Log.i(TAG, ">>" + mPlayService.isPlaying());
                if (mPlayService.isPlaying()) {
                    // 暂停
                    play.setImageResource(R.drawable.bt_radio_pause);
                } else {
                    // 播放
                    play.setImageResource(R.drawable.bt_radio_play);
                }
                // Keeps LyricRefreshManager's playing flag in step with the button image on every
                // refresh tick and state broadcast.
                LyricRefreshManager.getInstance().setIsPlaying(mPlayService.isPlaying());
            }

        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fixed three pages mapped by position to the prebuilt views. instantiateItem returns the view
     * itself as the page key, which is what the identity check in isViewFromObject relies on.
     * destroyItem does nothing, so pages added to the container stay there.
     */
    class FMAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View v = null;
            if (position == 0) {
                v = mFmListView;
            } else if (position == 1) {
                v = mFmAlbumView;
            } else if (position == 2) {
                v = mFmLyricView;
            }

            container.addView(v);
            return v;
        }
    }

    void resetMusicPicViews() {
        mFmAlbumView.refreshImage(null);
    }

    /**
     * A refresh_image broadcast or a new connection lands here. The bitmap from the cache lookup,
     * keyed by artist, album and song name, replaces the current image whatever it is. With no
     * service, all three keys are null.
     */
    private void updateMusicPicViews() {

        MusicImageLoader musicImageLoader = MusicImageLoader.getInstance();
        String mArtistName = null;

        try {
            mArtistName = null;
            String mSongName = null;
            String mAlbumName = null;

            if (mPlayService != null) {
                mArtistName = mPlayService.getArtistName();
                mSongName = mPlayService.getAudioName();
                mAlbumName = mPlayService.getAlbumName();
            }
            Bitmap bitmap = musicImageLoader.getImageFromCache(mArtistName, mAlbumName, mSongName);
            mFmAlbumView.refreshImage(bitmap);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called on every track change, so lines decoded for the previous song are cleared before the
     * new song's lyrics arrive.
     */
    void resetLyric() {
        mState = NO_LYRIC;
        LyricRefreshManager.getInstance().resetDecInfo();
        updateLyric(false);
    }

    /**
     * 更新歌词信息
     */
    public boolean updateLyricInfo() {
        if (mFmLyricView == null) {
            return false;
        }
        if (mPlayService == null) {
            mState = NO_LYRIC;
            LyricRefreshManager.getInstance().resetDecInfo();
            updateLyric(false);
            return true;

        } else {
            try {
                int pos = mPlayService.getLyricState();
                if (pos == NO_LYRIC) {
                    mState = NO_LYRIC;
                    LyricRefreshManager.getInstance().resetDecInfo();
                    updateLyric(false);
                    return true;
                } else if (pos == LYRIC_GET_FAILED) {
                    mState = LYRIC_GET_FAILED;
                    LyricRefreshManager.getInstance().resetDecInfo();
                    updateLyric(false);
                    return true;
                } else if (pos == SEARCH_LYRIC) {
                    mState = SEARCH_LYRIC;
                    LyricRefreshManager.getInstance().resetDecInfo();
                    updateLyric(false);
                    return true;
                } else if (LyricRefreshManager.getInstance().setDecInfo(mPlayService.getLyricSentences(),
                        mPlayService.getFromTimes(), mPlayService.getToTimes())) {
                    mState = LYRIC_READY;
                    updateLyric(true);
                    return true;

                } else {
                    LyricRefreshManager.getInstance().resetDecInfo();
                    mState = NO_LYRIC;
                    updateLyric(false);
                }
                
            } catch (RemoteException e) {
                // Do nothing
            }

        }
        return false;
    }

    public void updateLyric(boolean reset) {
        if (mFmLyricView == null) {
            return;
        }
        // The manager is always told which state to show. The position is fetched only in
        // LYRIC_READY with decoded data present. reset is true after page changes, a screen show
        // and freshly loaded lyrics, and false on the 800 ms tick.
        LyricRefreshManager.getInstance().showLyricView(mState);
        // 判断是否显示歌词信息
        if (mState != LYRIC_GET_FAILED && !LyricRefreshManager.getInstance().isDecInfoEmpty()) {
            if (mPlayService != null) {
                try {
                    if (mState == LYRIC_READY) {
                        long pos = mPlayService.position(); // 当前歌曲的播放时间

                        LyricRefreshManager.getInstance().updateLyricIndexInternal(reset, pos, mDuration);
                    }
                } catch (Exception ex) {
                    return;
                }

            }
        }
    }

    /**
     * Add callbacks for FavoriteController. They set mIsFaved, release the addfinished guard and
     * ask the service to rebroadcast playing_state_changed.
     */
    public FavoriteController.OnAddFavoriteListener mAddFavListener = new FavoriteController.OnAddFavoriteListener() {
        Dialog dialog;

        @Override
        public void onAddSuccess(int type, int listid) {
            addfinished = true;
            MusicUtils.showToast(mContext, R.string.add_fav);
            try {
                mPlayService.notifyChange("com.ixderex.mp3.playing_state_changed");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mIsFaved = true;
        }

        @Override
        public void onError(int error) {
            mIsFaved = false;
            // Only this error code opens a close-only dialog built from the cloud_full strings, on
            // the UI thread. The dialog field stops a second one from stacking while one is
            // showing. Without an activity, the message falls back to a toast.
            if (error == 22331) {
                Activity activty = getActivity();
                if (activty == null) {
                    MusicUtils.showToast(mContext, R.string.cloud_full);
                    return;
                } else {
                    activty.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String title = mContext.getString(R.string.cloud_full_title);
                            String message = mContext.getString(R.string.cloud_full);
                            String closeMessage = mContext.getString(R.string.cloud_i_know);
                            View.OnClickListener listener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                        dialog = null;
                                    }
                                }
                            };
                            if (dialog == null || !dialog.isShowing()) {
                                dialog = DialogUtils.getMessageOnlyCloseDialog(mContext, title, message, closeMessage,
                                        listener);
                                dialog.show();
                            }
                        }
                    });
                }
            } else {
                MusicUtils.showToast(mContext, R.string.add_fav_fail);
            }
            addfinished = true;
        }
    };

    /**
     * Remove callbacks, mirroring the add listener: success clears mIsFaved, failure restores it,
     * and both release cancelfinished.
     */
    FavoriteController.OnDeleteFavoritesSongListener mCancleListener = new FavoriteController.OnDeleteFavoritesSongListener() {

        @Override
        public void onDeleteSuccess(int listId, int type, ArrayList<FavoriteSong> arrayList) {
            try {
                mPlayService.notifyChange("com.ixderex.mp3.playing_state_changed");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mIsFaved = false;
            cancelfinished = true;
            MusicUtils.showToast(mContext, R.string.cancel_fav);
        }

        @Override
        public void onError(int failCode) {
            mIsFaved = true;
            cancelfinished = true;
            MusicUtils.showToast(mContext, R.string.cancel_fav_fail);
        }

    };

    /**
     * In-flight guards: false while an add or remove request is pending, so repeated taps are
     * ignored. Callbacks and onPlayInfoChanged set them back to true.
     */
    boolean addfinished = true;
    boolean cancelfinished = true;

    /**
     * 标红当前正在播放的歌曲
     */
    public void addOrcancelFavSong(boolean add) {
        // Reads the current song id from the service and routes to add or remove. It returns
        // silently if the service is unbound or the remote call fails.
        long musicId;
        if (mPlayService == null) {
            return;
        }
        try {
            musicId = mPlayService.getSongId();
        } catch (RemoteException e) {
            e.printStackTrace();
            return;
        }
        if (add) {
            addOnlineFavSong(musicId);
        } else {
            cancelOnlineFavSong(musicId);
        }

    }

    public void addOnlineFavSong(long id) {
        LogUtil.d("hugo_", ">>" + addfinished + ">>" + id);
        // Ids of 0 or less are rejected, as is a second add while one is pending. The id is sent
        // as a decimal string, for example 123 becomes "123".
        if (!addfinished || id <= 0) {
            return;
        }
        addfinished = false;
        mOrdc.addToFavorChannel("public_tuijian_suibiantingting", id + "",
                new OnlineRadioDataController.RadioPlayActionListener() {

                    @Override
                    public void onActionSuccess(BaseObject object) {
                        addfinished = true;
                        MusicUtils.showToast(mContext, "已加入到红心频道");
                        mIsFaved = true;
                        // Posting to the button runs the icon change on the UI thread whichever
                        // thread delivers this callback.
                        collect.post(new Runnable() {

                            @Override
                            public void run() {
                                collect.setImageResource(mIsFaved ? R.drawable.bt_radio_collect
                                        : R.drawable.bt_radio_nocollect);
                            }
                        });

                    }

                    @Override
                    public void onActionFailure() {
                        addfinished = true;
                        MusicUtils.showToast(mContext, "加入到红心频道失败");
                        mIsFaved = false;
                        collect.post(new Runnable() {

                            @Override
                            public void run() {
                                collect.setImageResource(mIsFaved ? R.drawable.bt_radio_collect
                                        : R.drawable.bt_radio_nocollect);
                            }
                        });

                    }
                });
    }

    public void cancelOnlineFavSong(long id) {
        // Same guard and id rule as addOnlineFavSong, using the separate cancelfinished flag, so
        // an add and a remove can be pending at once.
        if (!cancelfinished || id <= 0) {
            return;
        }
        cancelfinished = false;
        mOrdc.removeFromFavorChannel("public_tuijian_suibiantingting", id + "",
                new OnlineRadioDataController.RadioPlayActionListener() {

                    @Override
                    public void onActionSuccess(BaseObject object) {
                        cancelfinished = true;
                        MusicUtils.showToast(mContext, "已从红心频道移除");
                        mIsFaved = false;
                        collect.post(new Runnable() {

                            @Override
                            public void run() {
                                collect.setImageResource(mIsFaved ? R.drawable.bt_radio_collect
                                        : R.drawable.bt_radio_nocollect);
                            }
                        });
                    }

                    @Override
                    public void onActionFailure() {
                        cancelfinished = true;
                        MusicUtils.showToast(mContext, "从红心频道移除失败");
                        mIsFaved = true;
                        collect.post(new Runnable() {

                            @Override
                            public void run() {
                                collect.setImageResource(mIsFaved ? R.drawable.bt_radio_collect
                                        : R.drawable.bt_radio_nocollect);
                            }
                        });
                    }
                });
    }


    /**
     * A channel whose name equals the literal below gets a disabled, unfilled collect button. Any
     * other channel enables the button and fills it when the controller reports the current song
     * id in the favour channel. With no service or no current channel, the icon is left as it is.
     */
    public void updateFavriteAndDownloadButton() {
        try {
            int id = R.drawable.bt_radio_nocollect;
            if (mPlayService != null) {
                RadioChannel rc = RadioPlayingListManager.getInstance(mContext).getCurrentPlayingRadio();
                if (rc != null) {
                    if ("电台".equals(rc.getName())) {
                        collect.setImageResource(R.drawable.bt_radio_nocollect);
                        collect.setClickable(false);
                    } else {
                        collect.setClickable(true);
                        long songid = mPlayService.getSongId();
                        if (rc.getChannelType() == RadioChannel.TYPE_FAV) {
                            if (mIsKonwingFavRadio) {
                                mIsFaved = mOrdc.isInFavorChannel(songid);
                            } else {
                                mIsFaved = mOrdc.isInFavorChannel(songid);
                            }
                        } else {
                            mIsFaved = mOrdc.isInFavorChannel(songid);
                        }
                        collect.setImageResource(mIsFaved ? R.drawable.bt_radio_collect : id);
                    }
                }
            }
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Per-track reset: clears the tap marker and the in-flight guards so a new song can be
     * favoured at once. mDuration is zeroed so refreshPlayTime reloads it.
     */
    private void onPlayInfoChanged() {
        mIsKonwingFavRadio = false;
        addfinished = true;
        cancelfinished = true;
        mDuration = 0;

        updateFavriteAndDownloadButton();
    }

    /**
     * 更新
     */
    void refreshList() {
        if (mFmListView != null) {
            mFmListView.refreshData();
        }
    }

    public void onShow() {
        updateLyric(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPlayService != null) {
            updateLyric(true);
        } else {
            bindService();
        }
    }
}
