/*
 * Lays out new albums in a two-column list: each list row holds two album cells, backed by one
 * flat list of BaiduMp3MusicFile. The outer ViewHolder maps row n to items 2n and 2n+1, and each
 * ItemHolder binds one cell. Each cell remembers its item index for its click handlers. Tapping
 * the play icon fetches the album's songs and plays them, after a network check and, where needed,
 * a wifi-only confirmation. Tapping the cover opens the album detail page. The image fetcher must
 * be set through setImageFetcher before any row is bound.
 */
package com.baidu.music.ui.online.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.common.bitmapfun.ImageFetcher;
import com.baidu.music.common.bitmapfun.ImageParam;
import com.baidu.music.common.utils.CollectionUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.TextUtil;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.utils.WindowUtils;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.common.widget.RecyclingImageView;
import com.baidu.music.logic.model.Album;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.online.OnlineAlbumDataController;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.online.OnlineAlbumDetailFragment;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.List;

public class NewAlbumListAdapter extends BaseAdapter {
	public static final String TAG = "NewAlbumListAdapter";

	private static final int ONE_PAGE_COUNT = 50;
	private static final int IMAGE_RADIUS = 3; // 图片圆角的角度

	/**
	 * Side length in pixels of each square album cover, computed once in the constructor.
	 */
	private int mWidth;
	private Activity mActivity;
	private LayoutInflater inflater;

	private ImageFetcher mImageFetcher;
	private List<BaiduMp3MusicFile> baiduMp3MusicFiles;

	private int mPage = 0;

	public void setImageFetcher(ImageFetcher imageFetcher) {
		mImageFetcher = imageFetcher;
	}

	public NewAlbumListAdapter(Activity mActivity,
			List<BaiduMp3MusicFile> lastSongsGridviewDatas, AbsListView listActiivity) {
		super();
		this.mActivity = mActivity;
		this.baiduMp3MusicFiles = lastSongsGridviewDatas;
		inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		computeImageWidth();
	}

	/**
	 * Two cells share the screen width, with padding on the left, in the middle and on the right.
	 * For example, a 1080 px screen with 24 px padding gives (1080 - 72) / 2 = 504 px.
	 */
	private void computeImageWidth() {
		int screenWidth = WindowUtils.getWindowWidth(mActivity);
		int eightDip = (int) mActivity.getResources().getDimension(R.dimen.layout_padding);
		mWidth = (screenWidth - eightDip * 3) / 2;
	}

	@Override
	public int getCount() {
		// One row per pair of items. Integer division means a list of 5 files gives 2 rows,
		// covering indices 0 to 3.
		return CollectionUtil.isEmpty(baiduMp3MusicFiles) ? 0 : baiduMp3MusicFiles.size() / 2;
	}

	@Override
	public BaiduMp3MusicFile getItem(int position) {
		// Returns null for an empty list or an index out of range, instead of throwing.
		return !CollectionUtil.isEmpty(baiduMp3MusicFiles) && position >= 0
				&& position < baiduMp3MusicFiles.size() ? baiduMp3MusicFiles.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder = null;

		if (v == null) {
			holder = new ViewHolder();
			v = holder.create();
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		holder.update(position);
		return v;
	}

	/**
	 * Holds the two cell holders of one row. create must run before update.
	 */
	class ViewHolder {
		private ItemHolder mLeftHolder;
		private ItemHolder mRightHolder;

		public ViewHolder() {
		}

		public View create() {
			View v = inflater.inflate(R.layout.new_album_list_item, null);
			View leftItem = v.findViewById(R.id.item_left);
			View rightItem = v.findViewById(R.id.item_right);
			mLeftHolder = new ItemHolder();
			mRightHolder = new ItemHolder();
			mLeftHolder.create(leftItem);
			mRightHolder.create(rightItem);
			return v;
		}

		/**
		 * Row 3, for example, binds items 6 and 7.
		 */
		public void update(int position) {
			mLeftHolder.update(position * 2);
			mRightHolder.update(position * 2 + 1);
		}
	}

	class ItemHolder implements View.OnClickListener {
		public RecyclingImageView mAlbumImage;

		public TextView mLine1Text;
		public TextView mLine2Text;
		public ImageView mIconPlay;
		public ImageView mAlbumImageBg;

		/**
		 * Flat item index of this cell, kept so that the click handlers act on the item bound
		 * last.
		 */
		public int mPosition;

		public View create(View v) {
			mAlbumImage = (RecyclingImageView) v.findViewById(R.id.img_album_item);
			mAlbumImage.requsetLayout = false;
			ViewGroup.LayoutParams lp = mAlbumImage.getLayoutParams();
			// The cover is forced square, mWidth by mWidth, so both columns line up whatever the
			// image size.
			lp.width = mWidth;
			lp.height = mWidth;
			mAlbumImage.setLayoutParams(lp);

			mAlbumImageBg = (ImageView) v.findViewById(R.id.img_album_item_bg);
			mIconPlay = (ImageView) v.findViewById(R.id.img_album_item_play_icon);
			mLine1Text = (TextView) v.findViewById(R.id.txt_album_name);
			mLine2Text = (TextView) v.findViewById(R.id.txt_album_artist_name);

			mIconPlay.setOnClickListener(this);
			mAlbumImageBg.setOnClickListener(this);
			return v;
		}

		public void update(int position) {
			mPosition = position;
			// Dereferenced without a null check; getCount keeps every row within the list, so
			// getItem does not return null here.
			BaiduMp3MusicFile file = getItem(position);
			mLine1Text.setText(file.mTrackName);
			if (StringUtils.isEmpty(file.mArtistName)) {
				mLine2Text.setVisibility(View.GONE);
			} else {
				mLine2Text.setVisibility(View.VISIBLE);
				mLine2Text.setText(file.mArtistName);
			}

			// A negative mId_1 hides the cover and the artist line, leaving only the title.
			if (file.mId_1 < 0) {
				mAlbumImage.setVisibility(View.GONE);
				mLine2Text.setVisibility(View.GONE);
			} else {
				mAlbumImage.setVisibility(View.VISIBLE);
			}
			loadImage(file.mAlbumImage, file.mTrackName);

		}

		private void loadImage(String albumimg, String title) {
			if (!TextUtil.isEmpty(albumimg)) {
				ImageParam imageParam = new ImageParam(albumimg, 0);
				imageParam.setDefaultResDrawableId(R.drawable.default_newalbum);
				// The measured size is 0 until the view has been laid out, so the first bind of a
				// new cell passes 0 for both the width and the height.
				imageParam.setHeight(mAlbumImage.getMeasuredHeight());
				imageParam.setWidth(mAlbumImage.getMeasuredWidth());
				mImageFetcher.loadImage(imageParam, mAlbumImage);
			} else {
				mAlbumImage.setImageResource(R.drawable.default_newalbum);
			}
		}

		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.img_album_item_play_icon:
					playAll();
					break;
				case R.id.img_album_item_bg:
					redirect();
					break;
			}
		}

		private void playAll() {
			if (!NetworkHelpers.isNetworkAvailable(mActivity)) {
				ToastUtils.showLongToast(mActivity,
						mActivity.getString(R.string.online_network_connect_error));
				return;
			}

			PreferencesController mPreferencesController = PreferencesController
					.getPreferences(TingApplication.getAppContext());

			// On mobile data with wifi-only turned on, play runs only if the user picks continue
			// in the dialog; cancel does nothing.
			if (mPreferencesController.getOnlyUseWifi()
					&& NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
				// 创建一个对话框
				OnlyConnectInWifiDialog connectInWifiDialog;
				connectInWifiDialog = new OnlyConnectInWifiDialog(mActivity, mActivity
						.getResources().getString(R.string.wifi_mobile_play_desc_flag_on),
						mActivity.getResources().getString(R.string.wifi_mobile_play_yes), null);
				// 设置监听
				connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
					@Override
					public void onContinue() {
						play();
					}

					@Override
					public void onCancel() {

					}
				});
				connectInWifiDialog.show();
			} else {
				play();
			}
		}

		private void play() {
			final BaiduMp3MusicFile file = getItem(mPosition);

			// Requests one page of ONE_PAGE_COUNT songs for the album at mOnlineUrl; nothing
			// happens on error.
			OnlineAlbumDataController.getInstance(mActivity).getAlbumSongs(file.mOnlineUrl, mPage,
					ONE_PAGE_COUNT, new OnlineAlbumDataController.AlbumDataListener() {
						@Override
						public void onGetSongList(Album album, int total,
								List<BaiduMp3MusicFile> baiduMp3MusicFiles) {
							playList(file, baiduMp3MusicFiles);
						}

						@Override
						public void onError(int error) {
						}
					});
		}

		private void redirect() {
			if (!NetworkHelpers.isNetworkAvailable(mActivity)) {
				ToastUtils.showLongToast(mActivity,
						mActivity.getString(R.string.online_network_connect_error));
				return;
			}
			// Opens the detail page only when the list has items. The activity must be a UIMain,
			// or the cast fails.
			if (!CollectionUtil.isEmpty(baiduMp3MusicFiles)) {
				BaiduMp3MusicFile file = getItem(mPosition);
				Fragment f = OnlineAlbumDetailFragment.newInstance(file, "新碟");
				((UIMain) mActivity).onShow(f, true, null);
			}
		}

		private void playList(BaiduMp3MusicFile file, List<BaiduMp3MusicFile> tracks) {
			MusicPlayServiceController.playAllOnlineMusic(mActivity, tracks, file.mTrackName, "新碟");

		}
	}
}
