/*
 * Grid cell for one online playlist in a staggered grid: it shows the cover, title, tags and
 * counts, and its play button fetches the playlist's songs and starts playback. resize computes
 * the cell and cover sizes from screen width, column count and cover aspect ratio, and stores the
 * cell size. setData passes that stored width and height to the image request. play checks
 * connectivity and the Wi-Fi-only preference before fetching, and the fetch reports back through
 * onGetSongList or onError.
 */
package com.baidu.music.common.widget.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.music.common.bitmapfun.ImageFetcher;
import com.baidu.music.common.bitmapfun.ImageParam;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.common.widget.RecyclingImageView;
import com.baidu.music.common.widget.waterfall.StaggeredGridView;
import com.baidu.music.logic.image.ImageFileNameGenerator;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.Playlist;
import com.baidu.music.logic.model.Songlist;
import com.baidu.music.logic.online.OnlineSonglistDataController;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.List;

public class CellPlaylist extends FrameLayout implements View.OnClickListener,
		OnlineSonglistDataController.SonglistDataListener {

	ImageFetcher mImageFetcher;
	RecyclingImageView image;
	TextView title, tags, listenNum, favorNum;
	ImageButton play;
	View top, bottom;

	Playlist playlist;

	OnlineSonglistDataController mOtdc;
	int width, height;
	float density;

	/**
	 * Static, so every cell shares one field, and starting a fetch in any cell calls cancel on the
	 * job last started by any cell.
	 */
	static Job mGetDataTask;

	private int screenWidth;

	private Context mContext;

	int itemPadding;

	public CellPlaylist(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// Screen width and density are read once here and drive the sizes computed in resize.
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		density = context.getResources().getDisplayMetrics().density;
		itemPadding = getResources().getDimensionPixelSize(R.dimen.layout_padding);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		image = (RecyclingImageView) findViewById(R.id.image);
		image.requsetLayout = false;
		title = (TextView) findViewById(R.id.title);
		tags = (TextView) findViewById(R.id.tags);
		listenNum = (TextView) findViewById(R.id.listenNum);
		favorNum = (TextView) findViewById(R.id.favorNum);
		play = (ImageButton) findViewById(R.id.play);
		top = findViewById(com.viewpagerindicator.R.id.top);
		bottom = findViewById(com.viewpagerindicator.R.id.bottom);

		play.setOnClickListener(this);
	}

	/**
	 * Reports no focusable children, although the play button takes clicks.
	 */
	@Override
	public boolean hasFocusable() {
		return false;
	}

	@Override
	public boolean hasFocus() {
		return false;
	}

	/**
	 * Reads playlist and the title text, so setData must have run on this cell first. The width
	 * and height it stores are what the next setData passes to the image request.
	 */
	public StaggeredGridView.LayoutParams resize(StaggeredGridView.LayoutParams lp, StaggeredGridView staggeredGridView, int position) {

		// Subtracts one padding per column from the column width: a 1080 screen with 2 columns and
		// padding 10 gives 540 - 20 = 520.
		lp.width = screenWidth  / staggeredGridView.getColumnCount() - staggeredGridView.getColumnCount()*itemPadding;
		if(playlist.iconHeight > 0 && playlist.iconWith > 0) {
			// Known cover sizes keep their aspect ratio: height 300 and width 200 give r = 1.5, so
			// a 520-wide cell gets a 780-tall image.
			float r = (playlist.iconHeight* 1.0f  / playlist.iconWith);
			image.getLayoutParams().height = (int) (lp.width * r);
		} else {
			// Without cover sizes, heights vary in a cycle of 7 positions: position 3 on a 1080
			// screen gives 520 + 3240/80 = 520 + 40 = 560.
			image.getLayoutParams().height = lp.width + position % 7 * screenWidth /80;
		}


		float topHeight = 46 * density;
		float titleWidth = title.getPaint().measureText(title.getText().toString());
		// 64/8 is integer division, so the margin is 8 dp. With density 2 and width 520, a title
		// measuring 504 px or more adds 36 px for a second line.
		if (titleWidth >= lp.width - 64/8*density) {
			LogUtil.v("playlist_cell", "topHeight: " + topHeight);
			topHeight += 18 * density;
		}
		top.getLayoutParams().height = (int) topHeight;

		// The total stacks cover, top area, bottom bar, twice the top padding and 6 dp, and the
		// float sum is cast to int once at the end.
		lp.height = (int) (image.getLayoutParams().height + topHeight
				+ bottom.getLayoutParams().height + getPaddingTop() * 2  + (int)(6*density));


		width = lp.width;
		height = lp.height;
		
		return lp;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Children are laid out only when this view's bounds changed, so the earlier layout is
		// kept otherwise.
		if (changed) {
			super.onLayout(changed, left, top, right, bottom);
		}
	}

	public void setData(int position, Object data) {
		// data must be a Playlist, and setImageFetcher must have been called first, or the cast or
		// the loadImage call fails.
		playlist = (Playlist) data;

		title.setText(playlist.mTitle);
		listenNum.setText(playlist.mListenNum);
		favorNum.setText(playlist.mCollectNum);
		tags.setText(playlist.mTags);
		String url = playlist.mImageUrl;
		ImageParam param = new ImageParam(url, ImageFileNameGenerator.getOnlineTopicImageName(playlist.mTitle), 2);
		param.setWidth(width);
		param.setHeight(height);
		mImageFetcher.loadImage(param, image);
	}

	@Override
	public void onClick(View v) {
		play();
	}

	private void play() {
		// When offline, a tap only shows a toast.
		if (!NetworkHelpers.isNetworkAvailable(getContext())) {
			ToastUtils.showLongToast(getContext(),
					getContext().getString(R.string.online_network_connect_error));
			return;
		}

		final PreferencesController pc = PreferencesController
				.getPreferences(TingApplication.getAppContext());
		// With the Wi-Fi-only preference on a mobile network, play waits on the dialog: Continue
		// calls play again, and Cancel does nothing.
		if (pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {

			OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(
					mContext,
					mContext.getResources().getString(
							R.string.wifi_mobile_play_desc_flag_on),
					mContext.getResources().getString(
							R.string.wifi_mobile_play_yes), null);
			connectInWifiDialog
					.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {

						@Override
						public void onContinue() {
							play();
						}

						@Override
						public void onCancel() {

						}
					});
			connectInWifiDialog.show();
			return;
		}

		if (mOtdc == null) {
			mOtdc = new OnlineSonglistDataController(getContext());
		}
		// Cancels the earlier pending fetch before starting a new one.
		if (mGetDataTask != null) {
			mGetDataTask.cancel();
		}
		// mId must be a decimal integer string, or parseInt throws NumberFormatException.
		mGetDataTask = mOtdc.getData(Integer.parseInt(playlist.mId), this);
	}

	@Override
	public void onGetSongList(Songlist topic, int totalCount,
			List<BaiduMp3MusicFile> list) {
		// A null or empty result counts as a server failure and shows the same toast as onError.
		if (list == null || list.size() == 0) {
			ToastUtils.showLongToast(mContext, "服务器开小差了");
			return;
		}

		// Plays the whole returned list under the playlist's title.
		MusicPlayServiceController.playAllOnlineMusic(getContext(), list, playlist.mTitle, "排行榜");

	}

	public void setImageFetcher(ImageFetcher imageFetcher) {
		mImageFetcher = imageFetcher;
	}

	@Override
	public void onError(int error) {
		// Every error code gets the same toast.
		ToastUtils.showLongToast(mContext, "服务器开小差了");
	}
}
