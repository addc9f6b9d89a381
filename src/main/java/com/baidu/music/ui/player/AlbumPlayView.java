/*
 * Builds the album-art page of the playing screen. onCreateView inflates the layout, looks up its
 * views and wires the cloud, download and option-guide clicks to listeners held in fields. It then
 * sizes the search button and the cover from screen metrics. The update and set methods refresh
 * titles, cover, icons and button states; they dereference views found in onCreateView, so it must
 * have run first. The cover and the search-lyric button are tied: with no cover the button shows,
 * and with a cover it hides. onTouchEvent decides on release whether to consume a touch, using the
 * distance moved and how long the press lasted.
 */
package com.baidu.music.ui.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.music.common.utils.DipPix;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.widget.AlwaysMarqueeTextView;
import com.baidu.music.logic.loader.image.MusicImageHelper;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.ui.home.BaseHomeView;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

/**
 * 播放界面专辑图片显示
 * 
 */
public class AlbumPlayView extends BaseHomeView {
    private static final String TAG = AlbumPlayView.class.getSimpleName();

    private AlwaysMarqueeTextView mSongNameTextView;

    private AlwaysMarqueeTextView mArtistNameTextView;

    private ImageView mMusicPicImageView;

    private ImageView mCloudImageView;

    private ImageView mDownloadImageView;

    private RelativeLayout mOptionGuideLayout;

    private TextView mOptionGuideTxt;

    private TextView mSourceUrlTextView;

    private View.OnClickListener mSearchLyricClickListener;

    private ImageView mGrayIcon;

    private ImageView mHQIcon;

    private ImageView mShareBtn;

    private ImageView mSearchLyricBtn;

    private View.OnClickListener mShareClickListener;

    private RelativeLayout mSearchLyricLayout;

    public static interface OnDownloadCloudListener {
        void download();

        void addToCloud();
    }

    OnDownloadCloudListener mDCListener;

    public static interface OnOptionGuideClickedListener {
        void optionGuideClicked();
    }

    private OnOptionGuideClickedListener mOptionGuideListener;

    public AlbumPlayView(Context context) {
        super(context);
    }

    float density;

    @Override
    protected void onCreateView(Context context, AttributeSet attrs) {
        // Density converts the 10-unit touch threshold in onTouchEvent to pixels; for example, a
        // density of 2.0 gives a 20 px threshold.
        density = context.getResources().getDisplayMetrics().density;
        RelativeLayout cellLayout = (RelativeLayout) View.inflate(context,
                R.layout.music_playing_music_info_page, null);

        mSongNameTextView = (AlwaysMarqueeTextView) cellLayout
                .findViewById(R.id.title);
        mArtistNameTextView = (AlwaysMarqueeTextView) cellLayout
                .findViewById(R.id.artist);
        mMusicPicImageView = (ImageView) cellLayout
                .findViewById(R.id.album_image);

        mCloudImageView = (ImageView) cellLayout.findViewById(R.id.cloud);
        mCloudImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click is logged first, even when no listener is set; the listener call is
                // skipped while mDCListener is null.
                LogController.createInstance().pvListClicked("pc");
                if (mDCListener != null) {
                    mDCListener.addToCloud();
                }
            }
        });

        mDownloadImageView = (ImageView) cellLayout.findViewById(R.id.download);
        mDownloadImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LogController.createInstance().pvListClicked("pd");
                if (mDCListener != null) {
                    mDCListener.download();
                }
            }
        });

        mOptionGuideLayout = (RelativeLayout) cellLayout
                .findViewById(R.id.option_guide);
        mOptionGuideTxt = (TextView) cellLayout
                .findViewById(R.id.option_guide_text);
        mOptionGuideLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the guide, dropping its background and removing its children all happen
                // before the listener is told, so the listener sees the guide already gone.
                // showOptionGuide sets the background again.
                mOptionGuideLayout.setVisibility(View.GONE);
                mOptionGuideTxt.setBackgroundResource(0); // 主要是为了释放背景图片资源
                mOptionGuideLayout.removeAllViews();
                if (mOptionGuideListener != null) {
                    mOptionGuideListener.optionGuideClicked();
                }
            }
        });

        mSourceUrlTextView = (TextView) cellLayout
                .findViewById(R.id.song_source);
        mGrayIcon = (ImageView) cellLayout.findViewById(R.id.third_resource_icon);

        mSearchLyricBtn = (ImageView) cellLayout
                .findViewById(R.id.search_lyricpic_btn);
        mSearchLyricLayout = (RelativeLayout) cellLayout
                .findViewById(R.id.search_lyricpic_btn_layout);
        // This call needs mSearchLyricBtn, so it must come after that lookup.
        computeSearchPicWidth();
        // 品质
        mHQIcon = (ImageView) cellLayout.findViewById(R.id.hq_icon);

        mShareBtn = (ImageView) cellLayout.findViewById(R.id.share);

        // This call must run after mMusicPicImageView is found, because it replaces that view's
        // layout params.
        resizeMusicPicLayoutParam();

        addView(cellLayout);
    }

    @Override
    protected void onRelease() {
        // 释放图片资源
        mMusicPicImageView.setImageResource(0);
    }

    /**
     * 屏幕高宽差不足时，缩小专辑图片的尺寸
     */
    private void resizeMusicPicLayoutParam() {
        WindowManager wm = (WindowManager) TingApplication.getAppContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        // The cover shrinks only when the screen's height exceeds its width by less than this
        // reserved height. For example, if it converts to 526 px, an 800x1280 screen has diff 480
        // < 526, so width starts at 1280 - 526 = 754. The exact 1280x800 case then overrides it
        // with (int)(1280 * 0.52) = 665.
        int maxOtherLayoutHeight = DipPix.dip2px(263);
        int diff = dm.heightPixels - dm.widthPixels;
        if (diff < maxOtherLayoutHeight) {
            LogUtil.d(TAG, "maxOtherLayoutHeight: " + maxOtherLayoutHeight
                    + ", dpi: " + dm.densityDpi + ", height: "
                    + dm.heightPixels + ", weight: " + dm.widthPixels);
            int width = dm.heightPixels - maxOtherLayoutHeight;
            if (dm.heightPixels == 1280 && dm.widthPixels == 800) {
                width = (int) (dm.heightPixels * 0.52);
            }
            int margin = DipPix.dip2px(getContext(), 10);
            // The cover becomes a square of that side, centred horizontally at the top, with 10 dp
            // side margins. On screens taller by more than the reserved height, the layout's own
            // params stay in place.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
            params.setMargins(margin, 0, margin, 0);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mMusicPicImageView.setLayoutParams(params);
        }
    }

    private void computeSearchPicWidth() {
        WindowManager wm = (WindowManager) TingApplication.getAppContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int w = display.getWidth();

        // 宽度改为屏幕宽度，统一图片大小
        int sideDip = (int) TingApplication.getAppContext().getResources()
                .getDimension(R.dimen.side_dip);
        // Integer multiplication comes before division to keep precision. For example, w = 1080
        // and sideDip = 30 give mWidth = 1020, and 1020 * 34 / 414 = 83 px for both sides of the
        // square button.
        int mWidth = w - (sideDip * 2); // 图片宽度
        int mSearchPicWidth = (mWidth * 34) / 414;

        ViewGroup.LayoutParams mLayoutParams = mSearchLyricBtn
                .getLayoutParams();
        mLayoutParams.height = mSearchPicWidth;
        mLayoutParams.width = mSearchPicWidth;
        mSearchLyricBtn.setLayoutParams(mLayoutParams);

    }

    public void updateMusicInfoViews(final String mArtistName,
            final String mSongName) {
        // The comparison ignores case and shows the localized unknown-artist string for the media
        // store's unknown marker. A null artist fails equalsIgnoreCase and goes to the else
        // branch.
        if (MediaStore.UNKNOWN_STRING.equalsIgnoreCase(mArtistName)) {
            mArtistNameTextView.setText(R.string.unknown_artist_name);
        } else {
            mArtistNameTextView.setText(mArtistName);
        }

        mSongNameTextView.setText(mSongName);
    }

    public void setMusicImage(Bitmap bitmap, boolean hasImage,
            boolean needAnimation) {
        if (mMusicPicImageView != null) {
            // No cover, or a null bitmap, shows the default cover and reveals the search-lyric
            // button instead.
            if (!hasImage || bitmap == null) {
                try { // 加异常处理
                    mMusicPicImageView
                            .setImageResource(R.drawable.default_album_playing);
                } catch (Exception e) {
                } catch (Error e) {
                    // setImageResource导致OOM
                    mMusicPicImageView.setImageDrawable(null);
                    // 启动GC
                    TingApplication.gc();
                }
                // 专辑封面为空，显示检索歌词图片封面
                setSearchLyricBtnVisible(View.VISIBLE);
            } else {
                // 闪烁
                if (needAnimation) {
                    // The two layers fade from a fully transparent colour (0) to the bitmap over
                    // 200 ms.
                    Drawable[] layers = new Drawable[2];
                    layers[0] = new ColorDrawable(0);
                    layers[1] = new BitmapDrawable(getResources(), bitmap);
                    TransitionDrawable ColorFlipping = new TransitionDrawable(
                            layers);
                    mMusicPicImageView.setImageDrawable(ColorFlipping);
                    ColorFlipping.startTransition(200);
                } else {
                    mMusicPicImageView.setImageBitmap(bitmap);
                }
                // 如果专辑封面有图就隐藏搜索歌词按钮
                setSearchLyricBtnVisible(View.GONE);
            }
        }
    }

    public void updateSongUrl(final String songUrl) {
        if (StringUtils.isEmpty(songUrl)) {
            // An empty URL hides the source line entirely; otherwise it shows the URL after the
            // source label.
            mSourceUrlTextView.setVisibility(View.GONE);
        } else {
            mSourceUrlTextView.setVisibility(View.VISIBLE);
            mSourceUrlTextView.setText("来源：" + songUrl);
        }
    }

    public void updateResourceIcon(final String sourceType) {
        // 第三方歌曲，显示灰图标。
        if ("3".equals(sourceType) || "2".equals(sourceType)) {
            mGrayIcon.setVisibility(View.VISIBLE);
        } else {
            mGrayIcon.setVisibility(View.GONE);
        }
    }

    public void updateDownloadButton(final int status, final boolean ishighQuality) {
        // Statuses 0, 1, 2 and 4 show the plain download icon and 3 shows the downloaded icon. Any
        // other value leaves the current icon unchanged.
        if (status == 0) {
            mDownloadImageView.setImageResource(R.drawable.btn_playing_download);
            return;
        }

        if (status == 1 || status == 4 || status == 2) {
            mDownloadImageView
                    .setImageResource(R.drawable.btn_playing_download);
            return;
        }
        if (status == 3) {
            mDownloadImageView
                    .setImageResource(R.drawable.btn_playing_downloaded);
        }
    }

    /**
     * 更新喜欢状态，返回状态
     * 
     * @param favStatus
     * @return 是否已经加入collection
     */
    public boolean updateCloudButton(final int favStatus) {
        LogUtil.d(TAG, "updateCloudButton: " + favStatus);
        // Status 2 shows the unfavoured icon and returns false, and status 3 shows the favoured
        // icon and returns true. Any other status leaves the icon as it is and returns false.
        if (favStatus == 2) {
            mCloudImageView.setImageResource(R.drawable.bt_playing_fav);
        } else if (favStatus == 3) {
            mCloudImageView.setImageResource(R.drawable.ic_list_popup_fav_on);
            return true;
        }
        return false;
    }

    public void setDownloadVisible(final int visible) {
        mDownloadImageView.setVisibility(visible);
    }

    public void setCloudVisible(final int visible) {
        mCloudImageView.setVisibility(visible);
    }

    public void updateHqIcon(final boolean isHqsong) {
        // 如果非HQ音乐，则隐藏图标
        if (isHqsong) {
            mHQIcon.setVisibility(View.VISIBLE);
        } else {
            mHQIcon.setVisibility(View.GONE);
        }
    }

    /**
     * 当网络获取的歌曲信息更新之前，有可能会更新为本地的歌曲信息
     * ，并且歌手列表中的第一个歌手是未知歌手，就用现在更新的信息冲刷一下歌曲信息
     */
    public void updateSongInfo(String artistName) {
        CharSequence lastArtist = mArtistNameTextView.getText();
        // The artist is overwritten only when the text now on screen counts as empty by
        // MusicImageHelper.isArtistEmpty; a real artist already shown is kept.
        if (lastArtist != null
                && MusicImageHelper.isArtistEmpty(lastArtist.toString())) {
            LogUtil.i(TAG, "updateSongInfo lastArtist=" + lastArtist.toString()
                    + ", artistName=" + artistName);
            mArtistNameTextView.setText(artistName);
        }
    }

    public void setDownloadCloudListener(OnDownloadCloudListener listener) {
        mDCListener = listener;
    }

    public void setSearchLyricClickListener(final OnClickListener listener) {
        mSearchLyricClickListener = listener;
        // The listener goes on the surrounding layout, not the button image, so the whole layout
        // area is clickable.
        mSearchLyricLayout.setOnClickListener(mSearchLyricClickListener);
    }

    public void setSearchLyricBtnVisible(int visible) {
        // 增加大的搜索歌词图片
        mSearchLyricLayout.setVisibility(visible);
    }

    public void setShareClickListener(final OnClickListener listener) {
        mShareClickListener = listener;
        mShareBtn.setOnClickListener(mShareClickListener);
    }

    public void showOptionGuide() {
        // The background is set again here because a click on the guide clears it.
        mOptionGuideTxt.setBackgroundResource(R.drawable.bg_playing_more_guide);
        mOptionGuideLayout.setVisibility(View.VISIBLE);
    }

    public void setOptionGuideListener(OnOptionGuideClickedListener listener) {
        mOptionGuideListener = listener;
    }

    /**
     * mLastX, mLastY and mDowntime are written on ACTION_DOWN and read on later events, so they
     * always describe the most recent press.
     */
    float mLastX;

    float mLastY;

    long mDowntime;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int WIFLINGROUND = 10;
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        // 区段识别触摸事件对滑动的影响
        float dx = Math.abs(x - mLastX);
        // dx and dy are computed before the switch, but only the default branch uses them; on
        // ACTION_DOWN they hold distances from the previous press.
        float dy = Math.abs(y - mLastY);
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_DOWN:
                mDowntime = System.currentTimeMillis();
                mLastX = x;
                mLastY = y;
                break;
            default:
                // Any other action, such as up or cancel, is not consumed once the finger moved
                // past the threshold on either axis, leaving the gesture to other handlers.
                if (dx > WIFLINGROUND * density || dy > WIFLINGROUND * density) {// 超过滑动阀值
                    return false;
                }
                // 横向移动或按下过久时直接消费事件
                if (dx > dy || System.currentTimeMillis() - mDowntime > 1500) {
                    return true;
                }
        }
        // Move and down events, and short taps that move more vertically than horizontally, fall
        // through to the default handling.
        return super.onTouchEvent(event);
    }
}
