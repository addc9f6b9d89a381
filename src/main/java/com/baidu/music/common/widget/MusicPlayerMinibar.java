/*
 * The mini player bar: track title and artist, album art, a display-only progress bar, and
 * play/pause, next and playlist buttons, all driven by a bound IMusicPlayService. bindPlayService
 * must be called before the refresh and update methods do anything; they return early or fall back
 * while the service is null. updateTrackInfo reads names and duration from the service, and
 * refreshNow then uses that duration to scale the progress bar and returns the delay until its
 * next call. Taps reach onClick, which first passes them to an optional external listener and then
 * dispatches by view id to the MiniBarCallback. The public button-handler methods
 * (onControlButtonClick, onNextButtonClick, onMiniBarClick) issue the service and navigation calls
 * directly.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.music.common.config.Config;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.loader.image.MusicImageHelper;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.playlist.PlayingListManager;
import com.baidu.music.logic.service.IMusicPlayService;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.player.MusicPlayingNoSongActivity;
import com.ixderex.mp3.oemc.android.R;

import java.util.Date;

public class MusicPlayerMinibar extends LinearLayout implements View.OnClickListener, View.OnTouchListener {

    private static final String TAG = MusicPlayerMinibar.class.getSimpleName();
    private static final boolean DEBUG = true;

    /**
     * Scale of the progress bar. initViews sets it as the SeekBar maximum, and refreshNow maps
     * positions and buffer percentages onto 0..500.
     */
    private static final int MAX_PROGRESS = 500;

    /** 播放状态 */
    public static final int PLAY_STATE_IDLE = 0;
    public static final int PLAY_STATE_PAUSED = 1;
    public static final int PLAY_STATE_PLAYING = 2;

    private IMusicPlayService mPlayService;
    private LayoutInflater mInflater;
    private Context mContext;
    private Resources mRes;
    private ImageView mMusicAlbumImage;
    /** 插入与出栈时album_image的动画 */
    private Animation mInAnimation, mOutAnimation;
    private TextView mArtistNameText;
    private AlwaysMarqueeTextView mTrackNameText;
    private TextView mSepText;
    /** 被点击时提供反馈的父容器 */
    private ViewGroup mMiniBarContainer;
    /** 播放列表按钮和播放暂停按钮 */
    private ImageButton mPlaylistButton, mControlButton;
    /** 播放下一首按钮 */
    private RepeatingImageButton mNextButton, mPrevButton;
    /** 指出的播放列表是否打开的标志 */
    private boolean isPlayListShow;
    /**
     * Cached play state used by onControlButtonClick to choose play or pause. It is changed only
     * through updatePlayState.
     */
    private int mCurrentPlayState = PLAY_STATE_PAUSED;
    /** 底部播放进度区 */
    private SeekBar mMusicPlayProgress;
    /** 当前歌曲时长 */
    private long mDuration;
    /**
     * mDuration is written by updateTrackInfo, clamped to at least 0, and read by refreshNow.
     * Until updateTrackInfo runs it stays 0 and the progress bar shows empty.
     */
    private long mStartSeekPos = 0;
    private long mLastSeekEventTime;
    /** 触发特殊操作的回调 */
    private MiniBarCallback mControlCallback;

    private OnClickListener mMiniBarOnClickListener;

    public MusicPlayerMinibar(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreateView(context, attrs);
    }

    private void onCreateView(Context context, AttributeSet attrs) {
        mContext = context;
        mRes = mContext.getResources();
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.ui_mini_bar_widget, this, true);
        initViews();
        initAnimations();
    }

    public void setCallback(MiniBarCallback callback) {
        mControlCallback = callback;
    }

    public void bindPlayService(IMusicPlayService service) {
        mPlayService = service;
    }

    /**
     * 以当前播放的进度重设进度条
     * 
     * @return 下一个位置
     */
    public long refreshNow() {
        // With no service bound, it skips all UI work and asks to be called again after the
        // default 500.
        if (mPlayService == null) {
            return 500;
        }
        try {
            long pos = mPlayService.position();
            // The returned delay lines the next refresh up with the next multiple of 500 in
            // position. For example, pos 1234 gives 1234 % 500 = 234, so the delay is 266.
            long remaining = 500 - (pos % 500);
            long bufferPercent = mPlayService.getDownloadProgress();
            if (bufferPercent < 0)
                bufferPercent = 0;
            updateControlButton();
            // 当前播放进度的绘制
            if ((pos >= 0) && (mDuration > 0)) {
                // The product is computed in long before the division. For example, pos 60000 with
                // mDuration 240000 gives 500 * 60000 / 240000 = 125.
                mMusicPlayProgress.setProgress((int) (MAX_PROGRESS * pos / mDuration));
                // Set secondary progress
                mMusicPlayProgress.setSecondaryProgress((int) bufferPercent * 5);
            } else {
                mMusicPlayProgress.setProgress(0);
                mMusicPlayProgress.setSecondaryProgress(0);
            }

            // Return the next time this should be run:
            return remaining;

        } catch (RemoteException ex) {

        }
        // Reached only when a service call throws RemoteException. The bar is left as it was and
        // the default delay is returned.
        return 500;
    }

    /**
     * 根据当前播放状态更新播放 /暂停按钮的图标
     */
    public void updateControlButton() {
        if (mControlButton != null) {
            try {
                // With no service, or when the service is not playing, the play icon is shown. If
                // the service call throws, the icon is left unchanged.
                if ((mPlayService != null) && mPlayService.isPlaying()) {
                    mControlButton.setImageDrawable(mRes.getDrawable(R.drawable.bt_minibar_pause));
                } else {
                    mControlButton.setImageDrawable(mRes.getDrawable(R.drawable.bt_minibar_play));
                }
            } catch (RemoteException ex) {

            }
        }
    }

    /**
     * 清除当前音乐的名字,艺术家和专辑图片
     */
    public void clearTrackInfoAndImage() {
        // 清除当前音乐的名字,艺术家和专辑图片
        if (mTrackNameText != null) {
            // Both text views come from the same layout, so the artist text is cleared inside the
            // track-name guard.
            mTrackNameText.setText(mContext.getString(R.string.slogan));
            mArtistNameText.setText("");
        }
        if (mMusicAlbumImage != null) {
            mMusicAlbumImage.setImageBitmap(null);
        }
    }

    public void updateTrackInfo() {
        // 歌曲名、艺术家名展示
        if (mPlayService != null) {
            try {
                long songid = mPlayService.getAudioId();
                String audioName = mPlayService.getAudioName();
                String artistName = mPlayService.getArtistName();
                mDuration = mPlayService.duration();
                // An empty title replaces both lines with the slogan. Otherwise the "<unknown>"
                // placeholder, in any letter case, is swapped for localized text, and an empty
                // artist also becomes the unknown-artist text.
                if (StringUtils.isEmpty(audioName)) {
                    audioName = mRes.getString(R.string.slogan);
                    artistName = "";
                } else {
                    if ("<unknown>".equalsIgnoreCase(audioName)) {
                        audioName = mRes.getString(R.string.unknown_song_name);
                    }
                    if (StringUtils.isEmpty(artistName)
                            || "<unknown>".equalsIgnoreCase(artistName)) {
                        artistName = mRes.getString(R.string.unknown_artist_name);
                    }
                }
                // The old album art is cleared with every track change, and the new image arrives
                // separately through updateTrackImageNew.
                if (mMusicAlbumImage != null) {
                    mMusicAlbumImage.setImageBitmap(null);
                }
                mTrackNameText.setText(audioName);
                mArtistNameText.setText(artistName);
                // A negative duration from the service is stored as 0, which makes refreshNow
                // reset the progress bar instead of dividing by it.
                if (mDuration < 0) {
                    mDuration = 0L;
                }
                LogUtil.d(TAG, "updateTrackInfo artist=" + artistName + " audioid=" + songid
                        + " song=" + audioName + " mDuration=" + mDuration);

            } catch (RemoteException ex) {

            }
        }
    }

    public void updateSongInfo() {
        if (mPlayService != null) {
            try {
                // Only fills in a missing artist. A non-empty artist already on screen is never
                // overwritten, and an empty value from the service leaves the old text in place.
                if (mPlayService.isPlayLocal()) {//只有本地歌才需要刷新艺术家
                    CharSequence lastArtist = mArtistNameText.getText();
                    if (lastArtist != null && MusicImageHelper.isArtistEmpty(lastArtist.toString())) {
                        String artistName = mPlayService.getArtistName();
                        LogUtil.i(TAG, "updateSongInfo lastArtist= " + lastArtist.toString()
                                + "artistName=" + artistName);
                        if (!MusicImageHelper.isArtistEmpty(artistName)) {
                            mArtistNameText.setText(artistName);
                        }
                    }
                }
            } catch (RemoteException e) {
                LogUtil.e(TAG, "updateSongInfo, e=" + e);
            }
        }
    }

    /**
     * Builds a single "title - artist" line and styles only the title part.
     */
    private void mergeMusicName(String audioName, String artistName) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isEmpty(audioName)) {
            sb.append(mRes.getString(R.string.slogan));
            mTrackNameText.setText(sb);
        } else {
            if (audioName.equalsIgnoreCase("<unknown>")) {
                sb.append(mRes.getString(R.string.unknown_song_name));
            } else {
                sb.append(audioName);
            }
            // titleLen is taken before the artist suffix is appended, so the span covers only the
            // title. For "Song - Singer" it covers characters 0 to 4.
            int titleLen = sb.length();

            if (StringUtils.isEmpty(artistName)) {
                sb.append("");
            } else if (artistName.equalsIgnoreCase("<unknown>")) {
                sb.append(" - ").append(mRes.getString(R.string.unknown_artist_name));
            } else {
                sb.append(" - ").append(artistName);
            }

            float textSize = mRes.getDimension(R.dimen.minibar_trackname_size);
            SpannableStringBuilder ssb = new SpannableStringBuilder(sb.toString());
            // The span applies the minibar track-name text size and an opaque white color to the
            // title range only.
            ssb.setSpan(new TextAppearanceSpan("", 0, (int) textSize, ColorStateList.valueOf(0xffffffff),
                    null), 0, titleLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mTrackNameText.setText(ssb);
        }

    }

    /**
     * 更新专辑图片
     * 
     * @param bitmap 图片
     * @param needAnimation 仅用于日志
     */
    public void updateTrackImageNew(Bitmap bitmap, boolean needAnimation) {
        LogUtil.i(TAG, "updateTrackImageNew needAnimation=" + needAnimation);
        if (bitmap == null) {
            // A null bitmap shows a fully transparent drawable instead of clearing the image, so
            // the view keeps a drawable for the next comparison.
            mMusicAlbumImage.setImageDrawable(new ColorDrawable(0));
        } else {
            LogUtil.d(TAG, "updateTrackImageNew needAnimation=" + needAnimation);
            // Nothing is reset when the same bitmap is already displayed, also as the end of the
            // fade.
            Drawable shown = mMusicAlbumImage.getDrawable();
            if (shown instanceof TransitionDrawable) {
                // Layer 1 of a TransitionDrawable set by an earlier call holds that call's bitmap,
                // which is what this call compares against.
                shown = ((TransitionDrawable) shown).getDrawable(1);
            }
            if (!(shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() == bitmap)) {
                ColorDrawable default_drawable = new ColorDrawable(0);
                Drawable newBmpDrawable = new BitmapDrawable(getResources(), bitmap);
                // Each new bitmap fades in from transparent over 200 ms.
                TransitionDrawable td = new TransitionDrawable(new Drawable[] { default_drawable,
                        newBmpDrawable });
                mMusicAlbumImage.setImageDrawable(td);
                td.startTransition(200);
            }
        }
    }

    public void setMiniBarOnClickListener(OnClickListener l) {
        mMiniBarOnClickListener = l;
    }

    @Override
    public void onClick(View view) {
        // The external click listener, if set, sees every tap before the id-based dispatch below.
        LogController.createInstance().pvListClicked("mini0");
        if (mMiniBarOnClickListener != null) {
            mMiniBarOnClickListener.onClick(view);
        }

        int id = view.getId();

        LogController logController = LogController.createInstance(mContext);
        switch (id) {
        /** 被点击时提供反馈的父容器点击事件 */
        case R.id.mb_container:
        // The container and the album image act as one target, so a tap on either reaches
        // onClickAction.
        case R.id.mb_image:
            if (mControlCallback != null) {
                mControlCallback.onClickAction(this);
            }
            break;
        /** 播放列表按钮点击事件 */
        case R.id.mb_list:
            logController.pvListClicked("npl");
            // Toggles the local playlist flag and reports its new value. onPopupShow and
            // onPopupDismiss keep the flag in line with the real popup between taps.
            isPlayListShow = !isPlayListShow;
            if (mControlCallback != null) {
                mControlCallback.onListAction(this, isPlayListShow);
            }
            break;
        /** 播放暂停按钮点击事件 */
        case R.id.mb_control:
            logController.pvListClicked("pbtn");
            if (mControlCallback != null) {
                mControlCallback.onPlayAction(this);
            }
            break;
        /** 播放下一首按钮点击事件 */
        case R.id.mb_next:
            logController.pvListClicked("nxtbtn");
            if (mControlCallback != null) {
                mControlCallback.onNextAction(this);
            }
            break;
        default:
            break;
        }
    }

    public void onMiniBarClick() {
        LogUtil.d(TAG, "MiniBar onClick()");
        try {
            // Radio playback opens the radio player, an empty playing list opens the no-song
            // screen, and anything else opens the full player. Any exception or error thrown on
            // the way is printed and swallowed.
            if (mPlayService.isPlayRadio()) {
                MusicUtils.mPlayIterfaceType = 2;
                UIMain uiMain = UIMain.getUIMain();
                uiMain.showRadioPlayer();
            } else if (PlayingListManager.getInstance(mContext).isPlayingListEmpty()) {
                Intent intent = new Intent(mContext,MusicPlayingNoSongActivity.class);
                mContext.startActivity(intent);
            } else {
                UIMain uiMain = UIMain.getUIMain();
                uiMain.showPlayer();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** 播放暂停按钮点击事件 */
    public void onControlButtonClick() {
        // The whole handler is skipped while Config.DEBUG_FOR_MONKEY_ONLINE_ONLY is set.
        if (!Config.DEBUG_FOR_MONKEY_ONLINE_ONLY) {
            try {
                LogController.createInstance(mContext).pvListClicked("pbtn");
                // An idle or stopped service always counts as a request to play. Otherwise the
                // cached mCurrentPlayState picks the branch, while OnPlayClicked and
                // OnPauseClicked themselves toggle according to the service's own isPlaying. For
                // example, if the cache says playing but the service is paused, the state becomes
                // paused and OnPauseClicked calls play().
                if (mPlayService.isIdle() || mPlayService.isStopped()) {
                    updatePlayState(PLAY_STATE_PLAYING);
                    OnPlayClicked();
                } else if (mCurrentPlayState == PLAY_STATE_PLAYING) {
                    updatePlayState(PLAY_STATE_PAUSED);
                    OnPauseClicked();
                } else if (mCurrentPlayState == PLAY_STATE_PAUSED) {
                    updatePlayState(PLAY_STATE_PLAYING);
                    OnPlayClicked();
                } else {
                    LogUtil.d(TAG, "NO STATE");
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /** 播放下一首按钮点击事件 */
    public void onNextButtonClick() {
        LogUtil.d(TAG, "UI NEXT");
        LogController.createInstance(mContext).pvListClicked("nxtbtn");
        // The next-track request is timed with wall-clock dates only for the debug log.
        long startTime = new Date().getTime();
        onNext();
        long endTime = new Date().getTime();
        LogUtil.d(TAG, "UI NEXT COST " + (endTime - startTime));
    }

    /**
     * 本地播放且处于空闲状态时发送广播以开始播放
     */
    public void initPlayState() {
        if (mPlayService != null) {
            try {
                // The broadcast is sent only when local playback is idle. It carries a flag extra
                // marking the main app as its origin.
                if (mPlayService.isPlayLocal() && mPlayService.isIdle()) {
                    Intent intent = new Intent("com.ixderex.oemc.widget.play");
                    intent.putExtra("EXTRA_INIT_FROM_MAIN_APP", true);
                    mContext.sendBroadcast(intent);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view == mMusicPlayProgress) {
            // Consuming every touch on the progress bar keeps the user from dragging it, so it
            // only displays progress.
            return true;
        }
        return false;
    }

    /** 初始化控件 */
    private void initViews() {
        mTrackNameText = (AlwaysMarqueeTextView) findViewById(R.id.mb_text_trackname);
        mArtistNameText = (TextView) findViewById(R.id.mb_text_artist);

        mMusicAlbumImage = (ImageView) findViewById(R.id.mb_image);
        mMusicAlbumImage.setOnClickListener(this);
        // 被点击时提供反馈的父容器
        mMiniBarContainer = (ViewGroup) findViewById(R.id.mb_container);
        mMiniBarContainer.setOnClickListener(this);
        // 底部播放进度区
        mMusicPlayProgress = (SeekBar) findViewById(R.id.mb_progress_bar);
        // This must match MAX_PROGRESS, because refreshNow writes values on that scale.
        mMusicPlayProgress.setMax(MAX_PROGRESS);
        mMusicPlayProgress.setOnTouchListener(this);
        // 播放列表按钮
        mPlaylistButton = (ImageButton) findViewById(R.id.mb_list);
        mPlaylistButton.setOnClickListener(this);
        // 播放下一首和播放暂停按钮
        mControlButton = (ImageButton) findViewById(R.id.mb_control);
        mControlButton.setOnClickListener(this);
        mNextButton = (RepeatingImageButton) findViewById(R.id.mb_next);
        mNextButton.setOnClickListener(this);
    }

    /**
     * 初始化动画
     */
    private void initAnimations() {
        mInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.album_image_appear);
        // When the outgoing animation finishes, the album image is set to GONE.
        mOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.album_image_away);
        mOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mMusicAlbumImage != null) {
                    mMusicAlbumImage.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });
    }

    /**
     * Called when the playlist popup closes by any route, so the next list tap reports true again.
     */
    public void onPopupDismiss() {
        LogUtil.e("PlayQueue", "onPopupDismiss");
        isPlayListShow = false;
    }

    public void onPopupShow() {
        LogUtil.e("PlayQueue", "onPopupShow");
        isPlayListShow = true;
    }

    /** 播放暂停按钮点击事件 */
    public void OnPlayClicked() {
        try {
            if (mPlayService != null) {
                // Toggles according to the service's actual state, then refreshes the progress bar
                // and the icon right away without waiting for the next periodic refresh.
                // OnPauseClicked below runs the same steps but has no debug log for a missing
                // service.
                if (mPlayService.isPlaying()) {
                    mPlayService.pause();
                } else {
                    mPlayService.play();
                }
                refreshNow();
                updateControlButton();
            } else {
                if (DEBUG)
                    LogUtil.d(TAG, "play button clicked,but mPlayService==null");
            }

        } catch (RemoteException ex) {

        }
    }

    /** 播放暂停按钮点击事件 */
    public void OnPauseClicked() {
        try {
            if (mPlayService != null) {
                if (mPlayService.isPlaying()) {
                    mPlayService.pause();
                } else {
                    mPlayService.play();
                }
                refreshNow();
                updateControlButton();
            }
        } catch (RemoteException ex) {

        }
    }

    public void updatePlayState(int playstate) {
        // Values outside IDLE..PLAYING are stored as IDLE. For example, 5 becomes 0.
        if (playstate < PLAY_STATE_IDLE || playstate > PLAY_STATE_PLAYING)
            playstate = PLAY_STATE_IDLE;
        mCurrentPlayState = playstate;
    }

    private void onNext() {
        // The shared play-service controller performs the next-track request with this bar's
        // context and service.
        MusicPlayServiceController.doPrevOrNextCheck(mContext, mPlayService, true);
    }

    private int mPlayListType;

    public void setPlayListType(int type) {
        mPlayListType = type;
    }

    /**
     * Receives the actions dispatched by onClick, each together with the bar that raised it.
     */
    public interface MiniBarCallback {
        void onClickAction(MusicPlayerMinibar bar);

        void onListAction(MusicPlayerMinibar bar, boolean isshow);

        void onPlayAction(MusicPlayerMinibar bar);

        void onNextAction(MusicPlayerMinibar bar);

        void onPrevAction(MusicPlayerMinibar bar);
    }
}
