/*
 * Shows a play-queue panel that slides up over a background view. It lists the songs of the
 * current playing list or, while the player is on radio, its radio channels. onCreateView must run
 * first to inflate the layout and build both adapters, and setParentView must supply the
 * background view before show, dismiss or the end of the hide animation touch it. Each show
 * reloads the data through updateData, which picks the song or radio adapter from
 * MusicPlayService.isPlayRadio and then sets the header. dismiss only starts the hide animations;
 * when the slide ends, the adapters are cleared, the background is hidden and the callback is
 * told.
 */
package com.baidu.music.common.widget.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.music.common.player.Song;
import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.ProgressView;
import com.baidu.music.logic.loader.image.MusicImageHelper;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.playlist.PlayingListManager;
import com.baidu.music.logic.playlist.RadioPlayingListManager;
import com.baidu.music.logic.service.MusicPlayService;
import com.baidu.music.logic.service.RadioChannel;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;

/**
 * 播放队列弹出窗口。 显示播放队列，如果是电台，也可以显示电台的列表。
 */
public class PlayQueue implements View.OnClickListener, AdapterView.OnItemClickListener, ListPopupAdapterCallback {
    private static final String TAG = PlayQueue.class.getSimpleName();

    /**
     * Guards only some of the log calls; the others in this class always log.
     */
    private static final boolean DEBUG = true;

    /**
     * Lets the host learn about play-mode changes from the header icon, song row clicks, and the
     * panel being shown or dismissed; onItemClick gets an index that already excludes list header
     * views.
     */
    public interface ListPopupCallback {
        public void onPlayModeChange(PlayQueue popup, int playMode);

        public void onItemClick(PlayQueue popup, int position);

        public void onPlayQueueShow();

        // 关闭
        public void onPlayQueueDismiss();
    }

    // 播放列表数据类型: 本地歌曲
    public static final int PLAYLIST_TYPE_LOCAL = 0;
    // 播放列表数据类型: 在线歌曲
    public static final int PLAYLIST_TYPE_ONLINE = 1;
    // 播放列表数据类型: 我的收藏
    public static final int PLAYLIST_TYPE_MYFAV = 2;
    // 播放列表数据类型: 搜索列表
    public static final int PLAYLIST_TYPE_SEARCH = 3;
    // 播放列表数据类型： 单次列表
    public static final int PLAYLIST_TYPE_ONESHOT = 4;
    // 播放列表数据类型： 电台列表
    public static final int PLAYLIST_TYPE_RADIO = 5;

    // 播放列表列表数据类型: 最近浏览
    public static final int PLAYLIST_TYPE_RECENT_ONLINE = 6;

    /**
     * The four modes are the contiguous range 1 to 4, and checkPlayMode maps any value outside
     * that range to PLAY_MODE_NORMAL.
     */
    public static final int PLAY_MODE_NORMAL = 1; // 播放模式：顺序播放
    public static final int PLAY_MODE_REPEAT_ALL = 2; // 播放模式：列表循环播放
    public static final int PLAY_MODE_REPEAT_ONE = 3; // 播放模式：单曲循环播放
    public static final int PLAY_MODE_SHUFFLE = 4; // 播放模式：随机播放

    private Context mContext;

    /**
     * Set to true at the start of show but set back to false only when the hide animation ends, so
     * a toggle during the slide-out calls dismiss again.
     */
    private boolean isShowing;

    private LayoutInflater mInflater;

    private ListView mListView;
    private View mRootView;
    private View mTopView;
    private ProgressView mProgressView;
    private SongListPopupAdapter mSongListAdapter;
    private RadioListPopupAdapter mRadioListAdapter;

    private TextView mHeaderTextView;
    private ImageView mHeaderIconView;

    /**
     * Starts as PLAYLIST_TYPE_LOCAL; isRecentOnline compares it with PLAYLIST_TYPE_RECENT_ONLINE.
     */
    private int mListType;// 播放列表数据类型

    /**
     * Filled only from the currently playing radio channel; if there is none, the name from an
     * earlier load is kept in the title.
     */
    private String mListName;

    // 当前显示的是否为电台列表
    private boolean isRadioList;

    private int mCurrentPlayMode = PLAY_MODE_NORMAL; // 当前的播放模式

    private ListPopupCallback mCallback;

    /**
     * notifyDataSetChanged reloads fully only while this is true, because an empty load hides the
     * list and shows the empty message instead.
     */
    private boolean isLastEmpty; // 上次播放列表是空则刷新改Pop

    /**
     * Builds only the animations; no view exists until onCreateView, so show, dismiss and
     * setPlayMode need it to have run.
     */
    public PlayQueue(Context context) {
        mContext = context;

        isShowing = false;
        mListType = PLAYLIST_TYPE_LOCAL;

        mInflater = LayoutInflater.from(mContext);

        // The duration field and its initializer of 500 run before this constructor body, so the
        // animations get 500 ms even though the field is declared further down.
        initAnimation();

    }

    public void setCallback(ListPopupCallback callback) {
        mCallback = callback;
    }

    // 背景视图
    public void setParentView(View parentView) {
        this.parentView = parentView;
    }

    /**
     * 初始化界面和加载数据
     */
    public View onCreateView(Context context) {
        // Inflated without a parent, so the caller must attach the returned view itself.
        mRootView = mInflater.inflate(R.layout.ui_popup_list, null);

        mProgressView = (ProgressView) mRootView.findViewById(R.id.ui_popup_list_progress);
        // The progress indicator stays visible until updateData either hides it or replaces it
        // with an empty message.
        mProgressView.showProgress();

        mTopView = mRootView.findViewById(R.id.ui_popup_list_top);
        // 屏蔽点击
        mTopView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });

        mHeaderTextView = (TextView) mRootView.findViewById(R.id.popup_list_header_text);
        mHeaderIconView = (ImageView) mRootView.findViewById(R.id.popup_list_header_icon);
        // The header icon acts as the play-mode button; onClick routes its taps to
        // onPlayModeButtonClick.
        mHeaderIconView.setOnClickListener(this);

        mSongListAdapter = new SongListPopupAdapter(mContext);
        // Routes the song adapter's item actions to onAdapterItemClick, which deletes the song;
        // the radio adapter gets no callback here.
        mSongListAdapter.setAdapterCallback(this);

        mRadioListAdapter = new RadioListPopupAdapter(mContext);

        mListView = (ListView) mRootView.findViewById(R.id.ui_popup_list_list);
        mListView.setOnItemClickListener(this);
        // The song adapter is attached first; updatePlayListData and updateRadioListData swap the
        // adapter whenever the mode changes.
        mListView.setAdapter(mSongListAdapter);

        return mRootView;
    }

    /**
     * 现在正在播放的是不是 电台歌曲
     */
    public boolean isRadio() {
        return MusicPlayService.isPlayRadio();
    }

    public boolean isRecentOnline() {
        return (mListType == PLAYLIST_TYPE_RECENT_ONLINE);
    }

    /**
     * Hides the icon with INVISIBLE rather than GONE, so the header keeps its layout while radio
     * is shown.
     */
    private void updateTitle() {
        if (isRadioList) {
            mHeaderTextView.setText("电台：" + mListName);
            mHeaderIconView.setVisibility(View.INVISIBLE);
        } else {
            mHeaderTextView.setText("正在播放");
            mHeaderIconView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 如果是电台则更新电台列表，否则更新歌曲列表
     */
    private void updateData() {
        // Caches the radio flag so that notifyDataSetChanged and updateTitle act on the same kind
        // of list that was just loaded.
        isRadioList = MusicPlayService.isPlayRadio();
        // 如果播放的是电台
        if (isRadioList) {
            updateRadioListData();
        } else {
            updatePlayListData();
        }
        updateTitle();
    }

    void initAnimation() {
        // Starts one parent height below (y from 1.0 to 0.0) and slides into place;
        // rootHideAnimation runs the reverse, while the two alpha animations fade the background
        // in and out.
        rootShowAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0F,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0F, TranslateAnimation.RELATIVE_TO_PARENT, 1.0F,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0F);

        rootHideAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0F,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0F, TranslateAnimation.RELATIVE_TO_PARENT, 0.0F,
                TranslateAnimation.RELATIVE_TO_PARENT, 1.0F);

        bgShowAnimation = new AlphaAnimation(0, 1);
        bgHideAnimation = new AlphaAnimation(1, 0);

        rootShowAnimation.setDuration(duration);
        rootHideAnimation.setDuration(duration);
        bgShowAnimation.setDuration(duration);
        bgHideAnimation.setDuration(duration);

        // Only the hide animation has a listener, because the cleanup must wait until the panel
        // has slid out of view.
        rootHideAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isShowing = false;
                mSongListAdapter.clear();
                mRadioListAdapter.clear();

                LogUtil.d(TAG, "dismiss() isShowing=" + isShowing);

                // Requires setParentView to have been called, or this dereference fails.
                parentView.setVisibility(View.GONE);

                if (mCallback != null) {
                    mCallback.onPlayQueueDismiss();
                }
            }
        });

    }

    /**
     * 更新播放列表
     */
    private void updatePlayListData() {
        ArrayList<Song> songs = PlayingListManager.getInstance(mContext).getPlayList();

        // Cleared before the null and size check, so an empty or null list never leaves stale rows
        // behind.
        mSongListAdapter.clear();
        if (songs != null && songs.size() > 0) {
            mProgressView.hide();
            mSongListAdapter.addAll(songs);
            mListView.setVisibility(View.VISIBLE);
            isLastEmpty = false;
            // Setting the adapter again is needed because a radio load may have replaced it with
            // the radio adapter.
            mListView.setAdapter(mSongListAdapter);
        } else {
            mListView.setVisibility(View.GONE);
            mProgressView.showEmpty("音乐空空如也");
            isLastEmpty = true;
        }
    }

    /**
     * 更新电台列表
     */
    private void updateRadioListData() {
        RadioPlayingListManager rplm = RadioPlayingListManager.getInstance(mContext);
        ArrayList<RadioChannel> radioList = rplm.getRadioChannels();

        mRadioListAdapter.clear();
        if (radioList != null && radioList.size() > 0) {

            mRadioListAdapter.addAll(radioList);
            mProgressView.hide();
            mListView.setVisibility(View.VISIBLE);
            mListView.setAdapter(mRadioListAdapter);
            // The channel list can be non-empty with no current channel, in which case mListName
            // is left unchanged.
            RadioChannel rc = rplm.getCurrentPlayingRadio();
            if (rc != null) {
                mListName = rc.getName();
            }
            isLastEmpty = false;
        } else {
            mListView.setVisibility(View.GONE);
            mProgressView.showEmpty("播放列表为空");
            isLastEmpty = true;
        }
    }

    /**
     * 在需要修改的Item 设置tag 再加载完数据以后 设置修改的文字
     * 
     * @param songTitle Item的Tag
     */
    public void updateDataItemArtist(String songTitle, String newArtist) {
        // Finds the row view whose tag equals the song title and casts it to TextView, so the tag
        // must be on the artist TextView itself. It does nothing before onCreateView, when no
        // attached view carries the tag, or when MusicImageHelper treats the new artist as empty.
        LogUtil.d(TAG, "updateDataItemArtist, songTitle=" + songTitle + ", newArtist" + newArtist);
        if (mListView == null) {
            return;
        }

        View v = (mListView.findViewWithTag(songTitle));
        if (v != null) {
            if (!MusicImageHelper.isArtistEmpty(newArtist)) {
                TextView artistView = (TextView) v;
                artistView.setText(newArtist);
            }
        }
    }

    /**
     * Clamps the mode and redraws the icon but doesn't call onPlayModeChange, so a mode pushed in
     * by the host isn't echoed back to it; for example, 7 becomes PLAY_MODE_NORMAL.
     */
    public void setPlayMode(int playMode) {
        mCurrentPlayMode = checkPlayMode(playMode);
        updatePlayModeUI();
    }

    private void prepare(View anchor) {
        // 每次show的时候重新取一次播放列表数据
        updateData();
    }

    /**
     * Animation durations are in milliseconds, so each slide and fade lasts half a second.
     */
    int duration = 500;

    Animation rootShowAnimation;
    Animation rootHideAnimation;
    Animation bgShowAnimation;
    Animation bgHideAnimation;

    // 背景视图
    View parentView;

    /**
     * isShowing is set first and the data is reloaded before the views animate in, so the panel
     * opens with fresh contents and toggle sees it as open.
     */
    public void show(View anchor) {
        isShowing = true;
        prepare(anchor);

        if (mCallback != null) {
            mCallback.onPlayQueueShow();
        }

        LogUtil.d(TAG, "show() isShowing=" + isShowing);

        parentView.setVisibility(View.VISIBLE);

        mRootView.setVisibility(View.VISIBLE);
        mRootView.startAnimation(rootShowAnimation);
        parentView.startAnimation(bgShowAnimation);
    }

    /**
     * Leaves isShowing and the adapters alone; the hide listener resets them once the animation
     * ends.
     */
    public void dismiss() {
        mRootView.startAnimation(rootHideAnimation);
        parentView.startAnimation(bgHideAnimation);
    }

    public void toggle(View anchor) {
        LogUtil.d(TAG, "toggle() isShowing=" + isShowing);

        if (isShowing) {
            dismiss();
        } else {
            show(anchor);
        }
    }

    /**
     * A non-empty list is only redrawn through whichever adapter isRadioList selects; the null
     * checks cover calls made after release.
     */
    public void notifyDataSetChanged() {
        if (DEBUG) {
            LogUtil.d(TAG, "notifyDataSetChanged() isLastEmpty=" + isLastEmpty);
        }

        if (isLastEmpty) {
            updateData();
        }
        if (isRadioList) {
            if (mRadioListAdapter != null) {
                mRadioListAdapter.notifyDataSetChanged();
            }
        } else {
            if (mSongListAdapter != null) {
                mSongListAdapter.notifyDataSetChanged();
            }
        }
        updateTitle();
    }

    /**
     * 播放列表内的电台
     * 
     * @param position
     */
    private void playRadio(int position) {
        // A fav or private channel needs a logged-in user; without one, a toast is shown and
        // nothing plays.
        RadioChannel rc = mRadioListAdapter.getItem(position);
        if (rc != null) {
            boolean needLogin = false;
            // Fav and private channels need a logged-in user. For those, a toast is shown instead of
            // starting playback.
            if (rc.getChannelType() == RadioChannel.TYPE_FAV
                    || rc.getChannelType() == RadioChannel.TYPE_PRIVATE) {
                needLogin = true; // 登录后才能使用
            }
            if (needLogin && LoginHelper.isNotLogin()) {
                ToastUtils.showShortToast(mContext, "红心频道和私人频道登录后才能使用");
            } else {
                MusicPlayServiceController.playAllRadio(mContext, rc);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ListView positions count header views, so they are subtracted: with one header, position
        // 3 gives index 2, and a tap on the header gives -1, which is ignored.
        int headerCount = mListView.getHeaderViewsCount();
        int index = position - headerCount;
        if (DEBUG) {

            LogUtil.d(TAG, "onItemClick() position=" + position + " index=" + index + " isRadio=" + isRadio()
                    + " isRecentOnline=" + isRecentOnline());
        }

        if (index >= 0) {

            // Asks the service for the current mode at click time instead of reading the cached
            // isRadioList.
            if (isRadio()) {
                playRadio(index);
            } else {
                onItemClick(index);// callback to activity
            }
        }
    }

    private void onItemClick(int index) {
        LogUtil.d(TAG, "onItemClick() index=" + index);

        if (mCallback != null) {
            mCallback.onItemClick(this, index);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.popup_list_header_icon:
                onPlayModeButtonClick();
                break;
        }
    }

    /**
     * Cycles NORMAL, REPEAT_ONE, REPEAT_ALL, SHUFFLE, then back to NORMAL, which numerically is 1,
     * 3, 2, 4, 1. An unknown current mode leaves -1, and checkPlayMode turns that into NORMAL.
     */
    private int getNextPlayMode() {
        int playMode = -1;
        if (mCurrentPlayMode == PLAY_MODE_NORMAL) {
            playMode = PLAY_MODE_REPEAT_ONE;
        } else if (mCurrentPlayMode == PLAY_MODE_REPEAT_ONE) {
            playMode = PLAY_MODE_REPEAT_ALL;
        } else if (mCurrentPlayMode == PLAY_MODE_REPEAT_ALL) {
            playMode = PLAY_MODE_SHUFFLE;
        } else if (mCurrentPlayMode == PLAY_MODE_SHUFFLE) {
            playMode = PLAY_MODE_NORMAL;
        }
        return checkPlayMode(playMode);
    }

    private int checkPlayMode(int playMode) {
        // For example, 0 or 5 becomes 1 (NORMAL), while 3 stays 3.
        return playMode < PLAY_MODE_NORMAL || playMode > PLAY_MODE_SHUFFLE ? PLAY_MODE_NORMAL : playMode;
    }

    /**
     * The order matters: the mode is advanced first, so both the icon and the callback get the new
     * value.
     */
    private void onPlayModeButtonClick() {
        LogUtil.d(TAG, "onPlayModeButtonClick() mCurrentPlayMode=" + mCurrentPlayMode);

        updatePlayMode();
        updatePlayModeUI();
        notifyPlayModeChange();
    }

    /**
     * Advances the mode only; callers must redraw the icon and notify the host themselves.
     */
    public void updatePlayMode() {
        int playMode = getNextPlayMode();
        mCurrentPlayMode = playMode;

        if (DEBUG) {
            LogUtil.d(TAG, "updatePlayMode() playMode=" + playMode + " mCurrentPlayMode=" + mCurrentPlayMode);
        }
    }

    private void updatePlayModeUI() {
        updatePlayModeUI(mCurrentPlayMode);
    }

    /**
     * A mode outside 1 to 4 leaves the current icon unchanged.
     */
    private void updatePlayModeUI(int playMode) {
        LogUtil.d(TAG, "updatePlayModeUI() playMode=" + playMode);

        if (playMode == PLAY_MODE_NORMAL) {
            mHeaderIconView.setImageResource(R.drawable.bt_minibar_playmode_order);
        } else if (playMode == PLAY_MODE_REPEAT_ONE) {
            mHeaderIconView.setImageResource(R.drawable.bt_minibar_playmode_circletheone);
        } else if (playMode == PLAY_MODE_REPEAT_ALL) {
            mHeaderIconView.setImageResource(R.drawable.bt_minibar_playmode_circle);
        } else if (playMode == PLAY_MODE_SHUFFLE) {
            mHeaderIconView.setImageResource(R.drawable.bt_minibar_playmode_random);
        }
    }

    private void notifyPlayModeChange() {
        LogUtil.d(TAG, "notifyPlayModeChange() mCurrentPlayMode=" + mCurrentPlayMode);

        if (mCallback != null) {
            mCallback.onPlayModeChange(this, mCurrentPlayMode);
        }
    }

    /**
     * Drops the adapters and the host callback; notifyDataSetChanged and the callback calls
     * null-check these fields afterwards.
     */
    public void release() {
        if (mSongListAdapter != null) {
            mSongListAdapter.setAdapterCallback(null);
            mSongListAdapter.clear();
            mSongListAdapter = null;
        }
        if (mRadioListAdapter != null) {
            mRadioListAdapter.setAdapterCallback(null);
            mRadioListAdapter.clear();
            mRadioListAdapter = null;
        }
        setCallback(null);
        mCallback = null;
    }

    @Override
    public void onAdapterItemClick(int type, int position, Song file) {
        delete(position, file);

    }

    /**
     * Removes the song from the shared playing list and reloads; if that was the last song,
     * updatePlayListData switches to the empty message.
     */
    private void delete(int position, Song file) {
        PlayingListManager plm = PlayingListManager.getInstance(mContext);
        plm.deleteSong(file);
        updateData();
    }

}
