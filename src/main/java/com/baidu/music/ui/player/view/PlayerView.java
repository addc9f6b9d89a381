/*
 * Builds a full-screen music player view in code. It has a three-page pager of queue, album and
 * lyrics over an album image, title lines and favor, share and download buttons, with back and
 * page-toggle buttons on top and a player bar along the bottom. Pager scrolling fades the titles
 * and buttons and darkens a cover laid over the album image, and page selection switches the top
 * icons between white and black sets. An operation panel laid out below the album area is slid
 * into view by scrolling the container, and any touch outside it closes it again. User actions go
 * to one PlayerCallBack, and outside code pushes state back in through the refresh and set
 * methods.
 */
package com.baidu.music.ui.player.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.baidu.music.common.widget.DocIndicator;
import com.baidu.music.common.widget.LyricView;
import com.baidu.music.common.widget.PlayerSeekBar;
import com.baidu.music.common.widget.ReversalImageView;
import com.baidu.music.logic.loader.image.MusicImageLoader;
import com.baidu.music.ui.UIMain;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;

/**
 * Lays out its four direct children by hand: the container fills the view, the two small buttons
 * sit in the top corners, and the bar takes the bottom strip.
 */
public class PlayerView extends BaseFrameLayout implements ViewPager.OnPageChangeListener {

	/**
	 * Unscaled bar height; it is multiplied by density at layout time, and the container also uses
	 * it to end the album area just above the bar.
	 */
	static final float BAR_HEIGHT = 92.0f;

	private PlayerPager mPager;
	private PlayerAdapter mAdapter;
	public PlayerLyricView mLyricView;
	private View mTimerLayout;
	private TextView mTimer;
	private PlayerContainerView mContainerView;
	private View mIndicatorLayout;
	private ImageView mAlbum;
	private View mAlbumCover;

	private TextView mArtistTitle;

	private TextView mTrackTitle;
	private OperationView mOperation;
	private View mTrakInfoLayout;

	private DocIndicator mDocIndicator;
	private ImageButton mFavor;
	private ImageButton mShare;
	private ImageButton mDownload;
	private AlbumView mAlbumView;
	private PlayerBarView mBar;
	private ImageButton mBack;
	private ImageButton mGotoLyric;
	private PlayQueueView mPlayQueueView;
	private Drawable mAlbumDefaultDrawable;
	/**
	 * Views faded together by handleWillGoneViews while the pager scrolls; init fills it with both
	 * title lines and the three buttons.
	 */
	private ArrayList<View> willGoneViews = new ArrayList<View>();

	private Drawable mBackWhite;
	private Drawable mLyricWhite;
	private Drawable mBackBlack;
	private Drawable mLyricBlack;

	private Drawable mAlbumBlack;

	private Drawable mCollectDrawable;
	private Drawable mCollectedDrawable;

	public PlayerView(Context context) {
		super(context);
		init();
	}

	public PlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Order matters here: the pager, title views, album views and buttons must exist before
	 * PlayerContainerView is built, because its constructor adds them, and mBar must exist before
	 * setPlayerBarClick and refreshProgress use it.
	 */
	private void init() {
		mAlbumDefaultDrawable = getResources().getDrawable(
				R.drawable.default_album_playing);
		mBack = new ImageButton(getContext());
		mGotoLyric = new ImageButton(getContext());

		mBackBlack = getResources().getDrawable(
				R.drawable.bt_playing_retrun_black);
		mBackWhite = getResources().getDrawable(
				R.drawable.bt_playing_retrun_white);
		mLyricWhite = getResources().getDrawable(
				R.drawable.bt_playing_lyric_white);
		mLyricBlack = getResources().getDrawable(
				R.drawable.bt_playing_lyric_black);

		mAlbumBlack = getResources().getDrawable(
				R.drawable.bt_playing_album_black);

		// Colour 0 is fully transparent, so only the icon shows.
		mBack.setBackgroundColor(0);

		mGotoLyric.setBackgroundColor(0);
		mGotoLyric.setImageDrawable(mLyricWhite);

		mBack.setImageDrawable(mBackWhite);

		mAlbumView = new AlbumView(getContext());
		mPlayQueueView = new PlayQueueView(getContext());
		mLyricView = new PlayerLyricView(getContext());

		mPager = new PlayerPager(getContext());
		mPager.setOnPageChangeListener(this);

		mOperation = new OperationView(getContext());

		mAlbum = new ReversalImageView(getContext());
		mAlbumCover = new View(getContext());

		mTrakInfoLayout = LayoutInflater.from(getContext()).inflate(
				R.layout.player_trakinfo, null);
		mTrackTitle = (TextView) mTrakInfoLayout.findViewById(R.id.title_new);
		mArtistTitle = (TextView) mTrakInfoLayout.findViewById(R.id.artist_new);

		mTimerLayout = LayoutInflater.from(getContext()).inflate(
				R.layout.player_timer, null);
		mIndicatorLayout = LayoutInflater.from(getContext()).inflate(
				R.layout.player_indicator, null);
		mTimer = (TextView) mTimerLayout.findViewById(R.id.timer);
		// The seek timer stays hidden until a user drag on the seek bar shows it through
		// mTimerShowOrHideHandler.
		mTimerLayout.setVisibility(View.GONE);
		mDocIndicator = (DocIndicator) mIndicatorLayout
				.findViewById(R.id.indicator);

		mFavor = new ImageButton(getContext());
		mShare = new ImageButton(getContext());
		mDownload = new ImageButton(getContext());
		mDownload.setBackgroundColor(Color.TRANSPARENT);
		mDownload.setImageDrawable(getResources().getDrawable(
				R.drawable.bt_playing_download));
		mShare.setBackgroundColor(Color.TRANSPARENT);
		mShare.setImageDrawable(getResources().getDrawable(
				R.drawable.bt_playing_share));
		mFavor.setBackgroundColor(Color.TRANSPARENT);
		mCollectDrawable = getResources().getDrawable(
				R.drawable.bt_playing_collect);
		mCollectedDrawable = getResources().getDrawable(
				R.drawable.bt_playing_collected);
		mFavor.setImageDrawable(mCollectDrawable);

		willGoneViews.clear();
		willGoneViews.add(mTrackTitle);
		willGoneViews.add(mArtistTitle);

		willGoneViews.add(mFavor);
		willGoneViews.add(mShare);
		willGoneViews.add(mDownload);

		mContainerView = new PlayerContainerView(getContext());
		mBar = new PlayerBarView(getContext());

		// Children are drawn in add order, so the back button, the toggle button and the bar paint
		// over the container.
		addView(mContainerView);
		addView(mBack);
		addView(mGotoLyric);
		addView(mBar);

		mAlbumView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mContainerView.toggleOperation();
			}

		});
		mLyricView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mContainerView.toggleOperation();
			}

		});
		// The inner lyric widget gets the same listener as its wrapper, so a tap on either toggles
		// the operation panel.
		mLyricView.mLyricView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mContainerView.toggleOperation();
			}

		});

		mBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UIMain.getUIMain().hidePlayer();
			}

		});
		mGotoLyric.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// From the lyrics page this goes back to the album page; from the album or the
				// queue page it goes to lyrics.
				int current = mPager.getCurrentItem();
				if (current == 2) {
					mPager.setCurrentItem(1, true);
				} else {
					mPager.setCurrentItem(2, true);
				}

			}

		});
		mLyricView.setOnMoveListener(new LyricView.OnMoveListener() {

			@Override
			public void onMoveStart() {
			}

			@Override
			public void onMoving() {
			}

			@Override
			public void onMoveEnd(long toTime) {

				if (mPlayerCallBack != null) {
					mPlayerCallBack.onLyricMoveEnd(toTime);
				}
			}

		});
		mAlbumView.setId(R.id.touchproxy);

		if (mAdapter == null) {
			mAdapter = new PlayerAdapter();
			// An offscreen limit of 3 keeps all three pages attached at once; the pager opens on
			// the album page, and the indicator is set to match.
			mPager.setOffscreenPageLimit(3);
			mPager.setAdapter(mAdapter);
			mPager.setCurrentItem(1);
		}
		mDocIndicator.setCurrent(1);
		setPlayerBarClick();
		// Starts the bar at zero progress and zeroes the cached current and total that the seek
		// listener reads.
		refreshProgress(0, 0, 0);
		addId();
	}

	/**
	 * mTrackTitle and mArtistTitle get the same ids they were found by in the inflated layout.
	 */
	private void addId() {
		mBack.setId(R.id.back_new);
		mGotoLyric.setId(R.id.lyric_new);
		mAlbum.setId(R.id.album_new);
		mTrackTitle.setId(R.id.title_new);
		mArtistTitle.setId(R.id.artist_new);
		mFavor.setId(R.id.cloud_new);
		mShare.setId(R.id.share_new);
		mDownload.setId(R.id.download_new);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mContainerView.isOperationShown()) {
			if (!isAtView(ev, mOperation)) {
				mContainerView.hideOperation();
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	public boolean isOperationShown() {
		return this.mContainerView.isOperationShown();
	}

	/**
	 * Compares the raw screen point with the view's size placed at its on-screen position;
	 * offsetTo keeps only the size of the drawing rect. A null view yields false.
	 */
	boolean isAtView(MotionEvent ev, View view) {
		if (view != null) {
			int x = (int) ev.getRawX();
			int y = (int) ev.getRawY();
			Rect rect = new Rect();
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			view.getDrawingRect(rect);
			rect.offsetTo(location[0], location[1]);
			return rect.contains(x, y);
		}
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		final int w = getWidth();
		final int h = getHeight();
		int barHeight = (int) (BAR_HEIGHT * density);
		mContainerView.layout(0, 0, w, h);
		int btnMarginX = (int) (12 * density);
		int btnMarginY = (int) (8 * density);
		int btnWidth = (int) (70 * density / 1.5f);
		int btnHeight = btnWidth;
		mBack.layout(btnMarginX, btnMarginY, btnMarginX + btnWidth,
				btnMarginY + btnHeight);
		mGotoLyric.layout(w - btnWidth - btnMarginX, btnMarginY, w
				- btnMarginX, btnMarginY + btnHeight);
		mBar.layout(0, h - barHeight, w, h);
	}

	/**
	 * Holds the album image, cover, titles, pager, buttons, timer, operation panel and indicator.
	 * It slides all of them up by scrolling itself to reveal the panel laid out below the album
	 * area.
	 */
	class PlayerContainerView extends BaseFrameLayout {
		/**
		 * Width holders for the two title lines; onLayout sets their width from the favor button's
		 * position.
		 */
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		Scroller mScroller = new Scroller(getContext());
		static final int OPERATIONBAR_HEIGHT = 140;
		int operationBarHeight;
		int operationBarScrollTo;

		public PlayerContainerView(Context context) {
			super(context);
			addView(mAlbum);
			addView(mAlbumCover);
			addView(mTrakInfoLayout);
			addView(mPager);
			addView(mShare);
			addView(mFavor);
			addView(mDownload);
			addView(mTimerLayout);
			addView(mOperation);
			addView(mIndicatorLayout);
			// The panel height includes 16 extra units, but the scroll target leaves them out; at
			// density 2 the height is 280 + 32 = 312 while the scroll goes to 280.
			operationBarHeight = (int) (OPERATIONBAR_HEIGHT * density)
					+ (int) (16 * density);
			operationBarScrollTo = operationBarHeight - (int) (16 * density);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			final int w = getWidth();
			final int h = getHeight();
			int barHeight = (int) (BAR_HEIGHT * density);
			int barSpace = (int) (6 * density);
			// The album area ends barSpace (6 units) below the top of the bar, so the two overlap
			// slightly.
			mAlbum.layout(0, 0, w, h - barHeight + barSpace);
			int btnMargin = (int) (8 * density);
			int btnHeight = (int) (70 * density / 1.5f);
			int paddingV = (int) (4 * density);
			int paddingV2 = (int) (20 * density);
			int Width = (int) (48 * density);
			int Height = Width;
			int heightWithoutOperation = h - barHeight + barSpace;
			// Buttons are placed right to left. Example w 720, density 2: Width 96, paddingV 8, so
			// download is at 616, share at 520 and favor at 424; with download not visible,
			// downloadLeft becomes 720, share 616 and favor 520.
			int downloadLeft = w - paddingV - Width;
			int downloadRight = downloadLeft + Width;
			// without the download button, share keeps a margin to the right edge
			int shareMargin = 0;
			if (mDownload.getVisibility() != View.VISIBLE) {
				downloadLeft = w;
				shareMargin = paddingV;
			}
			int shareLeft = downloadLeft - shareMargin - Width;
			int favorLeft = shareLeft - Width;
			// The button row sits 20 units above the bottom of the album area, and the title block
			// shares the same top and bottom.
			int btnTop = heightWithoutOperation - paddingV2 - Height;
			int btnBottom = heightWithoutOperation - paddingV2;
			mDownload.layout(downloadLeft, btnTop, downloadRight, btnBottom);
			mShare.layout(shareLeft, btnTop, shareLeft + Width, btnBottom);
			mFavor.layout(favorLeft, btnTop, favorLeft + Width, btnBottom);
			mAlbumCover.layout(0, 0, w, h - barHeight + barSpace);
			// The pager starts below the top button row, so pages never sit under the back and
			// toggle buttons.
			mPager.layout(0, btnHeight + btnMargin, w, h - barHeight + barSpace);
			// The panel starts where the album area ends, so it is only seen once the container
			// scrolls up.
			mOperation.layout(0, h - barHeight + barSpace, w, h - barHeight
					+ barSpace + operationBarHeight);
			int timerWidth = (int) (120 * density);
			int timerHeight = (int) (80 * density);
			int timerLeft = (w - timerWidth) / 2;
			// The timer is centred, then raised by the button row height plus margin.
			int timertop = (h - timerHeight) / 2 - btnMargin - btnHeight;
			mTimerLayout.layout(timerLeft, timertop, timerLeft + timerWidth,
					timertop + timerHeight);
			int indicatorHeight = (int) (20 * density);
			mIndicatorLayout.layout(0, 0, w, indicatorHeight);
			mTrakInfoLayout.layout(btnMargin, btnTop, favorLeft - btnMargin,
					btnBottom);
			// setLayoutParams requests another layout, so skipping an unchanged width stops every
			// layout pass from scheduling one more. Example: favorLeft 424 and btnMargin 16 give
			// width 392.
			if (params.width == (favorLeft - btnMargin * 2)) {
				return;
			}
			params.width = favorLeft - btnMargin * 2;
			params2.width = favorLeft - btnMargin * 2;
			mTrackTitle.setLayoutParams(params);
			mArtistTitle.setLayoutParams(params2);
		}

		public void toggleOperation() {
			// Taps during a running slide are ignored; the panel counts as shown only at the exact
			// scroll target.
			if (mScroller.isFinished()) {
				if (getScrollY() == operationBarScrollTo) {
					hideOperation();
				} else {
					showOperation();
				}
			}
		}

		/**
		 * Any part-way scroll counts as not shown, which also blocks the panel's own buttons
		 * mid-slide.
		 */
		public boolean isOperationShown() {
			return getScrollY() == operationBarScrollTo;
		}

		void showOperation() {
			if (mScroller.isFinished()) {
				// Panel content is refreshed before it slides in. The seek bar becomes INVISIBLE
				// rather than GONE, so it keeps its space in the bar.
				refreshOperationView();
				mBar.mSeekBar.setVisibility(View.INVISIBLE);
				// A 300 ms scroll from the current offset to the target; postInvalidate starts the
				// computeScroll frames that apply it.
				mScroller.startScroll(getScrollX(), getScrollY(), 0,
						operationBarScrollTo - getScrollY(), 300);
				postInvalidate();
			}
		}

		void hideOperation() {
			if (mScroller.isFinished()) {
				// The seek bar comes back at the start of the slide, not at its end.
				mBar.mSeekBar.setVisibility(View.VISIBLE);
				mScroller.startScroll(getScrollX(), getScrollY(), 0,
						0 - getScrollY(), 300);
				postInvalidate();
			}
		}

		@Override
		public void computeScroll() {
			super.computeScroll();

			if (mScroller.computeScrollOffset()) {
				int x = mScroller.getCurrX();
				int y = mScroller.getCurrY();
				scrollTo(x, y);

				postInvalidate();
			}
		}

	}

	/**
	 * A pager with drawing caches, fading edges and child clipping turned off, so pages may draw
	 * past their bounds.
	 */
	class PlayerPager extends ViewPager {

		public PlayerPager(Context context) {
			super(context);
			setDrawingCacheEnabled(false);
			setAlwaysDrawnWithCacheEnabled(false);
			setChildrenDrawingCacheEnabled(false);
			setFadingEdgeLength(0);
			setChildrenDrawingOrderEnabled(false);
			setChildrenDrawnWithCacheEnabled(false);
			setClipChildren(false);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// Every page is measured exactly to the pager's size from its last layout pass.
			final int count = getChildCount();
			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				child.measure(
						MeasureSpec.makeMeasureSpec(getWidth(),
								MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(getHeight(),
								MeasureSpec.EXACTLY));
			}
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			super.onLayout(changed, left, top, right, bottom);
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			long time = getDrawingTime();
			// Draws every child in child-list order through drawChild.
			final int count = getChildCount();
			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				drawChild(canvas, child, time);
			}
		}

		@Override
		protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
			boolean b = super.drawChild(canvas, child, drawingTime);
			// Invalidating each child after drawing it makes every page redraw again on the next
			// frame, so the pager keeps redrawing.
			child.invalidate();
			return b;
		}

	}

	/**
	 * Three fixed pages that reuse the same view instances: 0 is the queue, 1 the album and 2 the
	 * lyrics. Identity is plain reference equality.
	 */
	class PlayerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = null;
			// The pager only asks for positions below getCount, so one of these branches is taken.
			if (position == 0) {
				view = mPlayQueueView;
			} else if (position == 1) {
				view = mAlbumView;
			} else if (position == 2) {
				view = mLyricView;
			}
			container.addView(view);
			return view;
		}

	}

	private int mLastMoveX;

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mPlayerCallBack != null) {
			mPlayerCallBack.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		if (mLastMoveX == 0) {
			mLastMoveX = mPager.getScrollX();
		}

		int currentX = mPager.getScrollX();
		float alpha = (mPager.getWidth() - Math.abs(currentX)) * 1.0f
				/ mPager.getWidth();

		handleWillGoneViews((int) (255 * alpha));
		int color = Color.argb((int) (200 * (1 - alpha)), 0, 0, 0);
		mAlbumCover.setBackgroundColor(color);
	}

	@Override
	public void onPageSelected(int position) {
		mDocIndicator.setCurrent(position);
		if (mPlayerCallBack != null) {
			mPlayerCallBack.onPageSelected(position);
		}
		if (position == 2) {
			mGotoLyric.setImageDrawable(mAlbumBlack);
			mBack.setImageDrawable(mBackBlack);
		} else if (position == 1) {
			mGotoLyric.setImageDrawable(mLyricWhite);
			mBack.setImageDrawable(mBackWhite);
		} else if (position == 0) {
			mBack.setImageDrawable(mBackBlack);
			mGotoLyric.setImageDrawable(mLyricBlack);
		}
	}

	void handleWillGoneViews(int alpha) {
		// Text views get white text at the given alpha, and image views get both their background
		// and their image faded.
		for (View c : willGoneViews) {
			if (c instanceof TextView) {
				TextView tv = (TextView) c;
				tv.setTextColor(Color.argb(alpha, 255, 255, 255));
			} else if (c instanceof ImageView) {
				ImageView iv = (ImageView) c;
				iv.getBackground().setAlpha(alpha);
				iv.setAlpha(alpha);
			}
			// Below 20 of 255 the views become GONE and stop taking taps. A GONE download button
			// also makes the container's onLayout move share and favor to the right.
			if (alpha < 20) {
				c.setVisibility(View.GONE);
			} else {
				c.setVisibility(View.VISIBLE);
			}
		}
		// The loop above may have made the download button VISIBLE again, so a disabled download
		// has to hide it afterwards.
		if (!isCanDownload) {
			mDownload.setVisibility(View.GONE);
		}
	}

	public void setCurrentPlayState(int status) {
		mBar.refreshPlayStatus(status);
	}

	public void setTrackInfo(String track, String artist, String album,
			String url) {
		mTrackTitle.setText(track);
		mArtistTitle.setText(artist);
		mOperation.setUrl(url);
	}

	public void refreshEq() {
		mBar.refreshEqButton();
	}

	/**
	 * Clears the queue page's current track info with empty strings.
	 */
	public void restQueueImage() {
		Log.d("PlayerFragmentNew", "restQueueImage");
		mPlayQueueView.setCurrentTrackInfo("", "", "");
	}

	public void locateQueue() {
		mPlayQueueView.locateToCurrent();
	}

	public void setQueueData(String artist, String album, String songName) {
		Log.d("PlayerFragmentNew", "setQueueData");
		mPlayQueueView.setCurrentTrackInfo(artist, album, songName);
	}

	/**
	 * State 2 shows the uncollected icon and state 3 the collected one, and only state 3 returns
	 * true. Other states leave the icon unchanged and return false.
	 */
	public boolean refreshFavorButton(int state) {
		boolean isCloud = false;
		if (state == 2) {
			mFavor.setImageDrawable(mCollectDrawable);
		} else if (state == 3) {
			mFavor.setImageDrawable(mCollectedDrawable);
			isCloud = true;
		}

		return isCloud;
	}

	/**
	 * Kept so that handleWillGoneViews keeps download hidden after fading makes it visible.
	 */
	boolean isCanDownload = true;

	public void refreshDownlaodButton(boolean canDownload) {
		if (canDownload) {
			mDownload.setVisibility(View.VISIBLE);
		} else {
			mDownload.setVisibility(View.GONE);
		}
		isCanDownload = canDownload;
	}

	/**
	 * current and total are cached here so the seek listener can format times and place the lyrics
	 * without asking the caller.
	 */
	private long current;
	private long download;
	private long total;

	public void refreshProgress(long current, long download, long total) {
		this.current = current;
		this.download = download;
		this.total = total;
		mBar.refreshProgress(current, download, total);
	}

	public void setPlayMode(int mode) {
		mBar.setPlayMode(mode);
	}

	/**
	 * A null bitmap puts the default drawable on the album image, but the queue view still
	 * receives the null.
	 */
	public void setAlbumImage(Bitmap bitmap) {
		if (bitmap != null) {
			mAlbum.setImageBitmap(bitmap);
		} else {
			mAlbum.setImageDrawable(mAlbumDefaultDrawable);
		}
		mPlayQueueView.setCurrentImage(bitmap);
	}

	/**
	 * Loading into mAlbum is handed to the shared MusicImageLoader, and the queue page is told the
	 * track changed.
	 */
	public void setAlbumImage(String artist, String album, String songName) {
		MusicImageLoader loader = MusicImageLoader.getInstance();
		loader.loadImage(artist, album, songName, mAlbum);
		mPlayQueueView.onTrackChanged();
	}

	public void refreshPlayQueue() {
		mPlayQueueView.refreshQueue();
	}

	/**
	 * States 1 to 3 clear the lyric data. State 4 installs the given arrays and returns true only
	 * when setDecInfo accepts them. Any other state only updates the shown state.
	 */
	public boolean updateLyric(int state,
			String[] forwardLyricText, long[] forwardLyricOffset,
			long[] forwardLyricDuration) {
		boolean isLoadingLyric = false;
		if (mLyricView != null) {
			mLyricView.showLyricView(state);
			mLyricView.upDateLyricState(state);
			switch (state) {
			case 1:
				mLyricView.resetDecInfo();
				break;
			case 2:
				mLyricView.resetDecInfo();
				break;
			case 3:
				mLyricView.resetDecInfo();
				break;
			case 4:
				if (mLyricView.setDecInfo(forwardLyricText, forwardLyricOffset,
						forwardLyricDuration)) {
					// 文本加载正确
					isLoadingLyric = true;
					mLyricView.setIsLoadingLyric(isLoadingLyric);
					mLyricView.showLyricView(state);
				}
				break;
			}
		}
		return isLoadingLyric;
	}

	/**
	 * Any exception from the lyric update is printed and swallowed, so a bad update cannot break
	 * the caller's refresh loop.
	 */
	public void refreshLyric(boolean isLoadingLyricState, long currentPosition,
			long duration) {
		try {
			mPager.invalidate();
			mLyricView.updateLyricIndexInternal(isLoadingLyricState,
					currentPosition, duration);
			mLyricView.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private PlayerCallBack mPlayerCallBack;

	/**
	 * There is one method per user action or pager event. Operation-panel actions arrive only
	 * while the panel is fully shown, and onSearchLyric also comes from the album and lyrics
	 * pages.
	 */
	public static interface PlayerCallBack {
		void onPlayClick();

		void onPreClick();

		void onNextClick();

		void onModeClick();

		void onEqClick();

		void onPlaySeekBarStartTouch();

		void onPlaySeekBarStopTouch();

		void onPlaySeekProgressChanged(int progress, boolean fromUser);

		void onDownloadClick();

		void onShareClick();

		void onFavorClick();

		void onGotoAlbum();

		void onGotoArtist();

		void onSearchLyric();

		void onAddTo();

		void onLyricMoveEnd(long toTime);

		void onPageScrollStateChanged(int state);

		void onPageSelected(int position);

	}

	public void setPlayerCallBack(PlayerCallBack mPlayerCallBack) {
		this.mPlayerCallBack = mPlayerCallBack;
	}

	public PlayerBarView getPlayerBarView() {
		return mBar;
	}

	/**
	 * Each listener reads mPlayerCallBack at click time, so the callback may be set after
	 * construction or replaced later.
	 */
	void setPlayerBarClick() {
		mBar.getPlayButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPlayerCallBack != null) {
					mPlayerCallBack.onPlayClick();
				}
			}
		});

		mBar.getPreButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPlayerCallBack != null) {
					mPlayerCallBack.onPreClick();
				}
			}
		});

		mBar.getNextButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPlayerCallBack != null) {
					mPlayerCallBack.onNextClick();
				}
			}
		});

		mBar.getModeButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPlayerCallBack != null) {
					mPlayerCallBack.onModeClick();
				}
			}
		});

		mBar.getEqButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPlayerCallBack != null) {
					mPlayerCallBack.onEqClick();
				}

			}
		});
		mBar.getPlayerSeekBar().setSeekBarChangeListener(
				new PlayerSeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(PlayerSeekBar seekBar) {
						if (mPlayerCallBack != null) {
							mPlayerCallBack.onPlaySeekBarStopTouch();
						}
						try {
							// The lyric index is recomputed from the cached current and total,
							// which are the last values pushed through refreshProgress.
							mLyricView.updateLyricIndexInternal(true, current,
									total);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// A pending TIMERHIDE is dropped, and a new one hides the timer right away.
						mTimerShowOrHideHandler.removeMessages(TIMERHIDE);
						mTimerShowOrHideHandler.obtainMessage(TIMERHIDE).sendToTarget();
					}

					@Override
					public void onStartTrackingTouch(PlayerSeekBar seekBar) {
						if (mPlayerCallBack != null) {
							mPlayerCallBack.onPlaySeekBarStartTouch();
						}
					}

					@Override
					public void onProgressChanged(PlayerSeekBar seekBar,
							int progress, boolean fromUser) {
						// Progress runs on a 0..10000 scale; total is a long, so the product
						// cannot overflow int. Example: total 240000 and progress 2500 give 60000.
						String timer = PlayerBarView
								.getTimeString(progress * total / 10000);
						mBar.getPlayerSeekBar().setTimeString(timer);
						String totalTime = PlayerBarView.getTimeString(total);
						mBar.getPlayerSeekBar().setTotalTimeString(totalTime);
						mTimer.setText(timer);
						// Each user move shows the timer and pushes its hide out to 2000 ms, so it
						// disappears two seconds after the last move unless release hides it
						// first.
						if (fromUser) {
							mTimerShowOrHideHandler
									.obtainMessage(TIMERSHOW).sendToTarget();
							mTimerShowOrHideHandler.removeMessages(TIMERHIDE);
							mTimerShowOrHideHandler.sendEmptyMessageDelayed(
									TIMERHIDE, 2000);
						}

						if (mPlayerCallBack != null) {
							mPlayerCallBack.onPlaySeekProgressChanged(progress,
									fromUser);
						}
					}
				});

		mDownload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPlayerCallBack != null) {
					mPlayerCallBack.onDownloadClick();
				}

			}

		});
		mShare.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPlayerCallBack != null) {
					mPlayerCallBack.onShareClick();
				}

			}

		});
		mFavor.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPlayerCallBack != null) {
					mPlayerCallBack.onFavorClick();
				}
			}

		});

		mOperation.getGotoAlbum().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Panel buttons do nothing unless the panel is fully scrolled in, so taps during
				// the slide are dropped.
				if (isOperationShown()) {
					if (mPlayerCallBack != null) {
						mPlayerCallBack.onGotoAlbum();
					}
				}
			}
		});

		mOperation.getGotoArtist().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isOperationShown()) {
					if (mPlayerCallBack != null) {
						mPlayerCallBack.onGotoArtist();
					}
				}
			}
		});

		mOperation.getSearchLyric().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isOperationShown()) {
					if (mPlayerCallBack != null) {
						mPlayerCallBack.onSearchLyric();
					}
				}
			}
		});

		mOperation.getAddTo().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isOperationShown()) {
					if (mPlayerCallBack != null) {
						mPlayerCallBack.onAddTo();
					}
				}
			}
		});

		mAlbumView.getLyricSearch().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPlayerCallBack != null) {
					mPlayerCallBack.onSearchLyric();
				}
			}
		});

		mLyricView.getLyricSearch().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPlayerCallBack != null) {
					mPlayerCallBack.onSearchLyric();
				}
			}
		});

	}

	public void hideOperation() {
		this.mContainerView.hideOperation();
	}

	public void refreshOperationView() {
		this.mOperation.refreshOperation();
	}

	/**
	 * Message codes for mTimerShowOrHideHandler. The handler has no Looper argument, so it runs on
	 * the looper of the thread that builds this view.
	 */
	private static final int TIMERHIDE = 0;

	private static final int TIMERSHOW = 1;
	private Handler mTimerShowOrHideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case TIMERHIDE:
				mTimerLayout.setVisibility(View.GONE);
				break;
			case TIMERSHOW:
				mTimerLayout.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};

	public void setHasAlbum(boolean b) {
		mAlbumView.upDateAlbumImageExist(b);
	}

}
