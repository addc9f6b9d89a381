/*
 * Shows one online album's songs in a pull-to-zoom list with a header that fades as it scrolls.
 * The fragment starts from either a serialized album entry or a song id. For a song id,
 * requestMusicInof first looks up the song to build the album URL, then loading restarts on the
 * album path. Album pages arrive through the AlbumDataListener callbacks and are appended to
 * mDatas, the list shared with the adapter, playback, favouriting, caching and batch download.
 * Favouriting may pass through a wifi prompt and a first-time login prompt, then
 * FavoriteController, then a popup offering auto-caching of the saved list.
 */
package com.baidu.music.ui.online;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.music.common.bitmapfun.ImageParam;
import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.BDPullHeaderLayout;
import com.baidu.music.common.widget.BDPullListView;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.common.widget.cell.CellPlaylistDetailBar;
import com.baidu.music.common.widget.popup.PopupTipController;
import com.baidu.music.logic.favorites.FavPreferenceController;
import com.baidu.music.logic.favorites.FavoriteController;
import com.baidu.music.logic.favorites.FavoriteTempObject;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.Album;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.Music;
import com.baidu.music.logic.online.OnlineAlbumDataController;
import com.baidu.music.logic.online.OnlineDataHelper;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.cloud.controller.CloudCacheController;
import com.baidu.music.ui.download.BatchDownloadActivity;
import com.baidu.music.ui.online.adapter.OnlineAlbumSongListAdapter;
import com.baidu.music.ui.online.dialog.FavGuideDialog;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class OnlineAlbumDetailFragment extends BaseOnlineFragment implements
		OnlineAlbumDataController.AlbumDataListener {

	/**
	 * Bundle keys written by the two newInstance factories and read back in onAttach.
	 * EXTRA_MUSIC_ID is consulted only when EXTRA_ALBUM_INFO is absent.
	 */
	private final static String EXTRA_MUSIC_ID = "music_id";

	private static final String EXTRA_ALBUM_INFO = "info";

	private static final String EXTRA_FROM = "from";

	private static final String TAG = "OnlineAlbumDetailFragment";
	
	public static final int MAX_LINE = 100;
	
	public static final int MAX_ALBUM_LINE = 3;
	
	public static final int TYPE_TOPIC = 3;
	
	public static final int TYPE_ALBUM = 1;
	
	public static final int TYPE_ARTIST = 2;

	private OnlineAlbumSongListAdapter mAdapter;

	private Context mAppContext;

	private BDPullListView mListView;

	private TextView mAlbumTitleView;

	private TextView mAlbumArtistView;

	private TextView mAlbumTimeView;

	private TextView mAlbumCountView;

	private ImageView mBackButton;

	private OnlineAlbumDataController mOadc;

	/**
	 * Page index sent with each album-song request; ONE_PAGE_COUNT is the page size paired with
	 * it.
	 */
	private int mPage = 0;

	private static final int ONE_PAGE_COUNT = 50;

	/**
	 * Shared by reference with the adapter and every list action. It is appended to and never
	 * cleared, so it outlives onDestroyView and lets onStartLoadData skip a reload when songs are
	 * already present.
	 */
	private ArrayList<BaiduMp3MusicFile> mDatas = new ArrayList<BaiduMp3MusicFile>();

	private TextView mNotification;

	private View mFooterView;

	private TextView mBottomBar;

	private ImageView mPlayAllButton;

	/**
	 * Source album entry. When null, mMusicId is used instead, and requestMusicInof later creates
	 * an entry holding only mOnlineUrl.
	 */
	private BaiduMp3MusicFile mAlbumInfo;

	private BDPullHeaderLayout mHeaderView;
	
	View titleimagelayout;

	ImageView titleimage;

	private TextView mTitleBarText;
	
	/**
	 * headOpBar scrolls with the list as a header. opBar is the pinned copy in the fixed layout,
	 * shown by showOpBar once the header reaches the title bar. Both report to
	 * onFavAndDownloadListener.
	 */
	CellPlaylistDetailBar headOpBar, opBar;
	
	/**
	 * Holds whichever dialog saveToFavList or showErrorMsg built last, so their click listeners
	 * can dismiss it through this field.
	 */
	Dialog dialog = null;

	private Album mAlbum;

	private long mMusicId;
	
	/**
	 * Stamped onto each loaded song's mFrom; replaced by the EXTRA_FROM argument when that is
	 * non-null.
	 */
	private String mFrom = "新碟";

	/**
	 * Pending requests. Each is cancelled before it is replaced, so only the newest callback can
	 * act.
	 */
	Job mGetMusicInfoTask;
	Job mGetAlbumSongTask;
	
	boolean mIsPull;

	
	/**
	 * Stores the entry with putSerializable; onAttach reads it back and skips the song-id path.
	 */
	public static OnlineAlbumDetailFragment newInstance(
			BaiduMp3MusicFile albuminfo, String from) {
		OnlineAlbumDetailFragment f = new OnlineAlbumDetailFragment();

		Bundle args = new Bundle();
		args.putSerializable(EXTRA_ALBUM_INFO, albuminfo);
		args.putString(EXTRA_FROM, from);
		f.setArguments(args);

		return f;
	}

	/**
	 * putSerializable boxes the id as a Long, which getLong in onAttach reads back.
	 */
	public static OnlineAlbumDetailFragment newInstance(long musicId, String from) {
		OnlineAlbumDetailFragment f = new OnlineAlbumDetailFragment();

		Bundle args = new Bundle();
		args.putSerializable(EXTRA_MUSIC_ID, musicId);
		args.putString(EXTRA_FROM, from);
		f.setArguments(args);

		return f;
	}

	/**
	 * Fetches the shared data controller. onDestroy nulls it, and requestOnlineData fetches it
	 * again if it is null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get application context
		mAppContext = TingApplication.getAppContext();

		mOadc = OnlineAlbumDataController.getInstance(mAppContext);
	}

	/**
	 * Cancels the album-song request and dismisses any cache popup still on screen.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		stopRequestOnlineData();
		mOadc = null;
		if (popupTipController != null) {
			popupTipController.dismissPopup();
		}
	}

	/**
	 * Removes any pending guide message before the header bars it uses are released. The song list
	 * in mDatas is kept for the next view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mUserGuideHandler.removeMessages(MSG_SHOW_USE_GUIDE);
		mAdapter = null;

		mListView = null;
		mAlbumTitleView = null;
		mAlbumArtistView = null;
		mAlbumTimeView = null;
		mAlbumCountView = null;
		mBackButton = null;
		mNotification = null;
		mFooterView = null;
		mBottomBar = null;
		mPlayAllButton = null;
		mHeaderView = null;
		titleimagelayout = null;
		titleimage = null;
		mTitleBarText = null;
		headOpBar = null;
		opBar = null;
	}

	/**
	 * Unpacks the arguments and builds the favourite, favourite-preference and cache controllers
	 * from mContext.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		Bundle bundle = getArguments();
		mAlbumInfo = (BaiduMp3MusicFile) bundle.getSerializable(EXTRA_ALBUM_INFO);
		// On the album-entry path mMusicId keeps its default of 0.
		if (mAlbumInfo == null)
			mMusicId = bundle.getLong(EXTRA_MUSIC_ID);
		String from = bundle.getString(EXTRA_FROM);
		if (from != null)
			mFrom = from;
		
		mFavController = new FavoriteController(mContext);
		mFavPreferencesController = new FavPreferenceController(mContext);
		mCacheController = CloudCacheController.getInstance(mContext);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Seeds the header from the entry's extras so text appears before the server replies. The
		// mAlbum == null check keeps a later start from overwriting details already filled in by
		// onGetSongList.
		if (mAlbumInfo != null && mAlbum == null) {
			mAlbum = new Album();
			mAlbum.mTitle = mAlbumInfo.mTrackName;
			mAlbum.mArtist = mAlbumInfo.mArtistName;
			if (mAlbumInfo.mExtras != null) {
				mAlbum.mPublishTime = mAlbumInfo.mExtras.get("publishtime");
				String count = mAlbumInfo.mExtras.get("songs_total");
				// songs_total arrives as text; an empty value leaves mMusicCount at its default.
				if(!StringUtils.isEmpty(count)){
					mAlbum.mMusicCount = Integer.parseInt(count);
				}
			}
		}

		// On the song-id path mAlbum can still be null here, and updateAlbumInfoView then changes
		// nothing.
		updateAlbumInfoView(mAlbum);
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.online_album_details,null);

		mHeaderView = (BDPullHeaderLayout) LayoutInflater.from(getActivity()).inflate(R.layout.online_album_details_head,null);
		titleimagelayout = v.findViewById(R.id.titleimagelayout);
		titleimage = (ImageView) v.findViewById(R.id.titleimage);
		
		// Consumes every touch so taps on the pinned title image do not reach the list underneath.
		titleimagelayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// Height of the fixed title area. onScroll pins opBar once the list's second child rises
		// to this offset.
		titleHeight = v.findViewById(R.id.info_top_layout).getLayoutParams().height;
		mTitleBarText = (TextView) v.findViewById(R.id.head_title_bar_title);
		headOpBar = (CellPlaylistDetailBar) LayoutInflater.from(getActivity()).inflate(R.layout.header_detail_bar, null);
		opBar = (CellPlaylistDetailBar) v.findViewById(R.id.opbar);
		headOpBar.setOnFavAndDownloadListener(onFavAndDownloadListener);
		opBar.setOnFavAndDownloadListener(onFavAndDownloadListener);
		
		mAlbumTitleView = (TextView) mHeaderView.findViewById(R.id.album);
		mAlbumArtistView = (TextView) mHeaderView.findViewById(R.id.artist);
		mAlbumTimeView = (TextView) mHeaderView.findViewById(R.id.publish_time);
		mAlbumCountView = (TextView) mHeaderView.findViewById(R.id.song_num);

		mBackButton = (ImageView) v.findViewById(R.id.head_return);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		mPlayAllButton = (ImageView) mHeaderView.findViewById(R.id.play_all);
		mPlayAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogController.createInstance(mAppContext).pvListClicked(
						"aalbum");
				playAll(0);
			}
		});

		mNotification = (TextView) v.findViewById(R.id.notification);
		mListView = (BDPullListView) v.findViewById(R.id.listview);
		mListView.requestFocus();
		// The pull header carries the cover image that zooms. headOpBar and a 1-pixel divider
		// follow as non-selectable headers.
		mListView.setHeadView(mHeaderView);
		mListView.setHeaderImageView(mHeaderView.getPullImage());
		mListView.addHeaderView(headOpBar, null, false);
		TextView tv = new TextView(mContext);
		tv.setHeight(1);
		tv.setBackgroundColor(getResources().getColor(R.color.color_dividing_line_grey));
		mListView.addHeaderView(tv, null, false);
		
		mFooterView = LayoutInflater.from(mContext).inflate(
				R.layout.online_bottom_bar, null);
		mBottomBar = (TextView) mFooterView
				.findViewById(R.id.bottom_bar_title);
		mListView.addFooterView(mFooterView);

		mListView.setFooterDividersEnabled(true);

		mListView.setOnScrollListener(onScrollListener);

		// The adapter reads mDatas directly, so appending to it and calling notifyDataSetChanged
		// is enough to show new rows.
		mAdapter = new OnlineAlbumSongListAdapter(this,
				R.layout.online_album_song_list_item, 0, mDatas);
		mAdapter.setOnItemClickListener(new OnlineAlbumSongListAdapter.OnSongClickListener() {
			@Override
			public void onSongClicked(int position) {

				LogController.createInstance(mContext).pvListClicked(
						"salbum");
				playAll(position);
			}
		});
		mListView.setAdapter(mAdapter);

		return v;
	}
	
	/**
	 * Loads when no songs are held. Otherwise it re-attaches the existing adapter to the recreated
	 * list. requestMusicInof calls it again after building mAlbumInfo; mDatas is still empty then,
	 * so it loads through the album path.
	 */
	@Override
	public void onStartLoadData() {
		if (mAdapter == null || mDatas == null || mDatas.isEmpty()) {
			showLoading();
			loadData();
		} else {
			if (mListView != null) {
				mListView.setAdapter(mAdapter);
			}
			hideLoading();
		}
	}
	
	/**
	 * Logged-in users on mobile data with the wifi-only preference must confirm first. Cancelling
	 * restores canFav, because doFav has already cleared it.
	 */
	private void addListToFavorite(final String title) {
		PreferencesController pc = PreferencesController
				.getPreferences(TingApplication.getAppContext());
		if (LoginHelper.isLogin() && pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
			OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(mUImain);
			connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
				@Override
				public void onContinue() {
					saveToFavList(title);
				}

				@Override
				public void onCancel() {
					canFav = true;
				}
			});
			connectInWifiDialog.show();
			return;
		}
		saveToFavList(title);
	}

	/**
	 * The first favourite by a logged-out user shows a one-time prompt. Its login button parks the
	 * pending favourite in FavoriteTempObject; its other button saves directly. The flag is
	 * cleared before the dialog shows, so the prompt never returns even if it is dismissed.
	 */
	private void saveToFavList(final String title) {
		if (LoginHelper.isNotLogin() && PreferencesController.getInstance().getFirstFavStatus()) {
			final UIMain uiMain = UIMain.getUIMain();
			dialog = DialogUtils
					.getMessageDialog2(
							uiMain,
							"百度音乐小贴士",
							"登录后，您的收藏会永久保存\n到音乐云，同步到所有设备哦",
							"我要登录", "直接收藏", new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									dialog.dismiss();
									LoginHelper.getInstance(uiMain)
											.showFavLoginView(uiMain);

									// The album id is passed as text, or as an empty string when
									// there is no entry.
									String albumId = (mAlbumInfo != null)?(mAlbumInfo.mAlbumId + ""):"";
									FavoriteTempObject.getInstance().setData(title, mDatas,
											"album", albumId, mAddFavListner);
									canFav = true;
								}
							}, new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									dialog.dismiss();
									doResumeAllTask(title);
								}
							});
			PreferencesController.getInstance().setFirstFavStatus(false);
			dialog.show();
		} else {
			doResumeAllTask(title);
		}
	}

	/**
	 * Submits the whole loaded list as one album favourite; the outcome comes back through
	 * mAddFavListner.
	 */
	private void doResumeAllTask(String title) {
		ToastUtils.showShortToast(mContext, R.string.tip_fav_ing);
		
		String albumId = (mAlbumInfo != null)?(mAlbumInfo.mAlbumId + ""):"";
		mFavController.addListToFavorites(title, mDatas,
				"album", albumId, mAddFavListner);
	}

	/**
	 * An empty title becomes placeholder text in both the header and the title bar, and <br> tags
	 * are stripped from the artist. Without a cover URL the default drawable is shown.
	 */
	private void updateAlbumInfoView(Album albumInfo) {
		if (albumInfo != null) {
			String albumTitle = albumInfo.mTitle;
			String albumPt = albumInfo.mPublishTime;
			// valueOf turns an unset count into "0", so the count line shows 0 songs rather than
			// staying blank.
			String albumSt = String.valueOf(albumInfo.mMusicCount);
			String albumAuthor = albumInfo.mArtist;
			String albumImage = albumInfo.mPicBig;

			if(!StringUtils.isEmpty(albumAuthor)){
				albumAuthor = albumAuthor.replace("<br>", "");
			}
			if(StringUtils.isEmpty(albumTitle)){
				albumTitle = "未知专辑";
			}
			mAlbumTitleView.setText(albumTitle);
			mTitleBarText.setText(albumTitle);
			if(!StringUtils.isEmpty(albumImage)){
				LogUtil.d(TAG,"+++setData,albumImage:" + albumImage);
				ImageParam param = new ImageParam(albumImage,0);
				param.setDefaultResDrawableId(R.drawable.default_detail);
				// Asks for the image at the pull image's measured size; before the first layout
				// pass both dimensions are 0.
				param.setHeight(mHeaderView.getPullImage().getMeasuredHeight());
				param.setWidth(mHeaderView.getPullImage().getMeasuredWidth());
				mImageFetcher.loadImage(param, mHeaderView.getPullImage());
			}else{
				mHeaderView.getPullImage().setImageDrawable(mContext.getResources().getDrawable(R.drawable.default_detail));
			}
			if (!StringUtils.isEmpty(albumSt))
				mAlbumCountView.setText("歌曲数：" + albumSt + "首");
			if(StringUtils.isEmpty(albumPt))
				mAlbumTimeView.setText("");
			else
				mAlbumTimeView.setText("发行时间: " + albumPt);
			if (StringUtils.isEmpty(albumAuthor))
				mAlbumArtistView.setText("歌手");
			else
				mAlbumArtistView.setText(albumAuthor);
		}
	}

	/**
	 * Shows how many songs are loaded, e.g. 50 after one full page.
	 */
	private void updateFooterView() {
		mBottomBar.setText(mContext.getResources().getString(
				R.string.songs_count, mDatas.size()));
	}

	/**
	 * index is a position in mDatas; an empty list or an index past the end does nothing.
	 * Cancelling the mobile-data prompt also does nothing.
	 */
	private void playAll(final int index) {
		if (mDatas != null && mDatas.size() != 0 && index < mDatas.size()) {
			PreferencesController pc = PreferencesController
					.getPreferences(TingApplication.getAppContext());
			if (pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
				OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(mContext,
						mContext.getResources().getString(R.string.wifi_mobile_play_desc_flag_on),
						mContext.getResources().getString(R.string.wifi_mobile_play_yes), null);
				connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
					@Override
					public void onContinue() {
						playAtPosition(index);
					}

					@Override
					public void onCancel() {
					}
				});
				connectInWifiDialog.show();
				return;
			}
			playAtPosition(index);
		}
	}

	/**
	 * Queues the whole list and starts at index, using the entry's mTrackName as the list title,
	 * then refreshes the adapter.
	 */
	private void playAtPosition(final int index) {
		if (mDatas != null && mDatas.size() != 0) {
			MusicPlayServiceController.playAllOnlineMusic(getContext(),
					mDatas, mAlbumInfo.mTrackName, index, "新碟");
		}

		mAdapter.notifyDataSetChanged();
	}

	private void loadData() {
		requestOnlineData();
	}

	/**
	 * Drives the collapsing header. A progress value a between 0 and 1 fades the album info block
	 * to 1 - a and fades the title-bar text in to a.
	 */
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING){
				LogUtil.e("ListLayout",">"+scrollState);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if(mInited){
				LogUtil.d(TAG, "onScroll, top=" + mHeaderView.getTop());
				// The header is scrolled fully away, so a is fixed at 1: the info block is
				// transparent and the title text is fully shown.
				if(firstVisibleItem > 0){
					showOpBar();
					float a = 1.0f;
					doAlpha(1 - a,(ViewGroup) mHeaderView.findViewById(R.id.album_info_layout));
					if (a < 0.5f) {
						mTitleBarText.setVisibility(View.INVISIBLE);
					} else {
						mTitleBarText.setVisibility(View.VISIBLE);
					}
					// Above API 11 setAlpha is used; otherwise the white text colour's alpha is
					// scaled instead, e.g. a of 0.5 gives alpha 127.
					if (Build.VERSION.SDK_INT > 11) {
						mTitleBarText.setAlpha(a);
					} else {
						mTitleBarText.setTextColor(Color.argb((int) (a * 255), 255, 255, 255));
						mTitleBarText.invalidate();
					}
				}else if(firstVisibleItem == 0 && mListView.getChildCount() > 1) {
					int top = mListView.getChildAt(1).getTop();
					if(top <= titleHeight){
						showOpBar();
					}else{
						hideOpbar();
					}
					int h = mHeaderView.getHeight();
					float a = (0 - mHeaderView.getTop() * 1.0f) / h;
					doAlpha(1 - a,(ViewGroup) mHeaderView.findViewById(R.id.album_info_layout));
					if (a < 0.5f) {
						mTitleBarText.setVisibility(View.INVISIBLE);
					} else {
						mTitleBarText.setVisibility(View.VISIBLE);
					}
					if (Build.VERSION.SDK_INT > 11) {
						mTitleBarText.setAlpha(a);
					} else {
						mTitleBarText.setTextColor(Color.argb((int) (a * 255), 255, 255, 255));
						mTitleBarText.invalidate();
					}
				}
				
				
			}
		}
	};

	/**
	 * Ignored until mInited is set. Header fields are copied into mAlbum, with mPic500 used as the
	 * cover, before the header is redrawn.
	 */
	@Override
	public void onGetSongList(Album album, int totalCount,
			List<BaiduMp3MusicFile> content) {
		if(mInited){
			hideLoading();
			if (album != null) {
				if(mAlbum == null)
					mAlbum = new Album();
				mAlbum.mTitle = album.mTitle;
				mAlbum.mPublishTime = album.mPublishTime;
				mAlbum.mMusicCount = album.mMusicCount;
				mAlbum.mArtist = album.mArtist;
				mAlbum.mPicBig = album.mPic500;
			}

			updateAlbumInfoView(mAlbum);

			if (content != null && content.size() > 0) {
				PreferencesController pc = PreferencesController.getPreferences(mContext);
				// The one-time batch-favourite guide is posted 500 ms later; onDestroyView removes
				// it if the view goes first.
				if(pc.getFirstFavBatch()){
					Message msg = mUserGuideHandler.obtainMessage(MSG_SHOW_USE_GUIDE);
					mUserGuideHandler.sendMessageDelayed(msg, 500);
				}
				for(BaiduMp3MusicFile file : content){
					file.mFrom = mFrom;
				}
				// Pages are appended, not replaced, so successive replies accumulate in the list.
				mDatas.addAll(content);
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}

				updateFooterView();
			} else {
				// A null or empty reply hides the list and shows the no-album-info message in its
				// place.
				mListView.setVisibility(View.GONE);
				mNotification.setText("抱歉，暂无该专辑信息");
				mNotification.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onError(int error) {
		hideLoading();
		if (error <= -900 && mListView != null) { // 无网络错误
			mListView.setVisibility(View.GONE);
			mNotification.setText(R.string.error_network);
			mNotification.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Works in two stages. Without an entry it first resolves mMusicId to an album; with an entry
	 * it asks for page mPage of the album's songs.
	 */
	private void requestOnlineData() {
		if (mAlbumInfo == null) {
			requestMusicInof(mMusicId);
		} else {
			if (mOadc == null) {
				mOadc = OnlineAlbumDataController
						.getInstance(mAppContext);
			}
			
			if (mGetAlbumSongTask != null) {
				mGetAlbumSongTask.cancel();
			}
			
			// The reply comes back to this fragment's onGetSongList or onError.
			mGetAlbumSongTask = mOadc.getAlbumSongs(mAlbumInfo.mOnlineUrl, mPage,
					ONE_PAGE_COUNT, this);
		}
	}

	@Override
	public void stopRequestOnlineData() {
		if (mGetAlbumSongTask != null) {
			mGetAlbumSongTask.cancel();
			mGetAlbumSongTask = null;
		}
	}

	@Override
	public void refreshList() {
		if (mAdapter != null){
			mAdapter.notifyDataSetChanged();
			}

	}
	
	/**
	 * Defers to tipHandler. The popup it builds reaches the cached type and listId through
	 * doCache.
	 */
	private void showPopupAfterFav(int type, int listId) {
		LogUtil.d(TAG, "showPopupCacheSonglist, type=" + type + ", listId=" + listId);
		tipHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Saves the auto-cache preference for listId before the storage checks, so the preference is
	 * set even when caching stops below. At least 10485760 bytes (10 MB) must be free. Null
	 * entries leave a 0 id in the array.
	 */
	private void doCache() {
		mFavPreferencesController.setConfig(listId, true);
		
		if (!EnvironmentUtilities.isSdcardWritable()) {
			Toast.makeText(mContext, "SD卡不可用，无法进行缓存", Toast.LENGTH_SHORT).show();
			return;
		}

		if (EnvironmentUtilities.freeSpace() >= 10485760L) {
			Toast.makeText(mContext, "已开启Wlan下自动缓存功能", Toast.LENGTH_SHORT).show();
			if (!NetworkHelpers.isUsingWifiNetwork(mContext)) {
				Toast.makeText(mContext, "wlan未开启，将在切换到wlan下自动缓存", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(mContext, "SD卡空间不足，无法进行缓存", Toast.LENGTH_SHORT).show();
			return;
		}

		long[] ids = new long[mDatas.size()];
		for (int i = 0; i < mDatas.size(); i++) {
			BaiduMp3MusicFile file = mDatas.get(i);
			if (file != null) {
				ids[i] = file.mIdInMusicInfo;
			}
		}
		mCacheController.insertFavCache(ids, type, listId, null);
	}
	
	/**
	 * Shows the guide once; the preference is then cleared so later loads skip it.
	 */
	private void showFavAllNewGuide(){
		boolean isFirst = PreferencesController.getPreferences(mContext).getFirstFavBatch();
		LogUtil.d(TAG, "showFavAllNewGuide, isFirst="+isFirst);
		if(isFirst){
			showFavGuide();
			PreferencesController.getPreferences(mContext).setFirstFavBatch(false);
		}
	}
	
	private void showFavGuide(){
		// Aims the guide at the centre of head_favall, e.g. a view at (600, 400) measuring 80 by
		// 60 gives (640, 430).
		Point p = getViewPoint(headOpBar.head_favall);
		int x = p.x + headOpBar.head_favall.getMeasuredWidth()/2;
		int y = p.y + headOpBar.head_favall.getMeasuredHeight()/2;
		FavGuideDialog dialog = new FavGuideDialog(getActivity(), x, y, 100);
		dialog.show();
	}
	
	/**
	 * 10002 shows a network toast. 22452 shows a not-logged-in toast and clears login state. 22331
	 * shows a cloud_full dialog, or a toast when there is no activity. Any other code gets a
	 * generic favourite-failure toast.
	 */
	public void showErrorMsg(int error) {
		if (10002 == error) {
			ToastUtils.showShortToast(mContext, R.string.tip_network_fail3);
		} else if (error == 22452) {
			ToastUtils.showShortToast(mContext,	R.string.error_fav_unlogin_user);
			LoginHelper.getInstance(mContext).handleLogoutInfo();
		} else if (error == 22331) {
			final Activity activity = getActivity();
			if (activity == null) {
				MusicUtils.showToast(mContext, R.string.cloud_full);
			} else {
				// Builds the dialog through runOnUiThread; its close button dismisses it via the
				// shared dialog field.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String title = getString(R.string.cloud_full_title);
						String message = getString(R.string.cloud_full);
						String closeMessage = getString(R.string.cloud_i_know);
						View.OnClickListener listener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (dialog != null && dialog.isShowing()) {
									dialog.dismiss();
								}
							}
						};
						dialog = DialogUtils.getMessageOnlyCloseDialog(activity, title,
								message, closeMessage, listener);
						dialog.show();
					}
				});
			}
		}else {
			ToastUtils.showShortToast(mContext, R.string.error_fav_background);
		}
	}

	/**
	 * Looks up the song, builds the album URL from WebConfig plus album_id, and restarts loading.
	 * The reply is dropped unless mInited is set.
	 */
	private void requestMusicInof(long id) {
		if (mGetMusicInfoTask != null) {
			mGetMusicInfoTask.cancel();
		}
		mGetMusicInfoTask = OnlineDataHelper.getMusicFromServer(id, new OnlineDataHelper.MusicInfoListener() {
			@Override
			public void onGetMusic(Music music) {
				if (mInited) {
					mAlbumInfo = new BaiduMp3MusicFile();
					mAlbumInfo.mOnlineUrl = WebConfig.getGetAlbumUrl() + "&album_id=" + music.mAlbumId;
					onStartLoadData();
				}
			}

			@Override
			public void onError(int code) {
				hideLoading();
				showErrorMsg(code);
			}
		});
	}

	private CloudCacheController mCacheController;

	private FavoriteController mFavController;

	private FavPreferenceController mFavPreferencesController;

	/**
	 * Filled by onAddSuccess and read later by doCache when the popup button is pressed.
	 */
	int type, listId;
	
	private PopupTipController popupTipController;
	
	/**
	 * Only the popup's button starts caching; other ids are ignored.
	 */
	private PopupTipController.Callback tipCallback = new PopupTipController.Callback() {
		@Override
		public void onPopupSelected(int id) {
			LogUtil.d(TAG, "tipCallback, id=" + id);
			switch (id) {
			case R.id.popup_tip_button:
				doCache();
				break;
			}
		}
	};
	
	/**
	 * Success stores the list's type and id and offers caching. An error re-enables favouriting
	 * and reports the code.
	 */
	private FavoriteController.OnAddFavoriteListener mAddFavListner = new FavoriteController.OnAddFavoriteListener() {
		@Override
		public void onAddSuccess(int whichType, int whichListId) {
			type = whichType;
			listId = whichListId;
			showPopupAfterFav(type, listId);
		}

		@Override
		public void onError(int error) {
			LogUtil.d(TAG, "OnAddFavoriteListener, onError, error=" + error);
			canFav = true;
			showErrorMsg(error);
		}
	};
	
	/**
	 * Builds a fresh popup each time that dismisses itself after 5000 ms. It anchors to the pinned
	 * opBar button when isMin is set, otherwise to the header copy.
	 */
	final Handler tipHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			popupTipController = new PopupTipController(mContext, tipCallback);
			popupTipController.setAutoDismissTime(5000);
			popupTipController.setOutsideTouchable(true);
			if(isMin){
				if (null != opBar) {
					popupTipController.showPopup(opBar.head_favall);
				}
			}else{
				if(null != headOpBar){
					popupTipController.showPopup(headOpBar.head_favall);
				}
			}
			
		}
	};
	
	/**
	 * 用来显示用户向导相关的
	 */
	private final static int MSG_SHOW_USE_GUIDE = 1;
	/**
	 * Any exception thrown while showing the guide is printed and swallowed rather than
	 * propagated.
	 */
	private Handler mUserGuideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_USE_GUIDE:
				try {
					showFavAllNewGuide();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};
	
	boolean mIsPullDown = false;
	private boolean canFav = true;
	
	/**
	 * Both favourite buttons share this listener, so canFav blocks repeats from either bar.
	 */
	private CellPlaylistDetailBar.OnFavAndDownloadListener onFavAndDownloadListener = new CellPlaylistDetailBar.OnFavAndDownloadListener() {

		@Override
		public void doFav() {
			LogUtil.d(TAG, "doFav, canFav=" + canFav);
			// Blocks repeat favourite requests. The login path in saveToFavList, a cancelled
			// prompt and an error set canFav back to true; success leaves it false.
			if(canFav){
				LogController.createInstance().pvListClicked("favl1");
				String albumTitle = "";
				if(mAlbum != null && !StringUtils.isEmpty(mAlbum.mTitle)){
					albumTitle = mAlbum.mTitle;
				}else{
					albumTitle = "未知专辑";
				}
				addListToFavorite(albumTitle);
				canFav = false;
			}else{
				ToastUtils.showShortToast(mContext, R.string.tip_fav_songlist_repeat);
			}
		}

		@Override
		public void doDownload() {
			// Hands the full loaded list to the batch-download screen as a serializable extra.
			Intent intent = new Intent(mContext, BatchDownloadActivity.class);
			intent.putExtra("download_list", mDatas);
			startActivity(intent);
			LogController.createInstance().pvListClicked("dll1");

		}

		@Override
		public void doClickSingerSong() {
		}
		
		@Override
		public void doClickSingerAlbum() {
		}
	};
	
	@Override
	public String getKey() {
		if (mAlbum != null) {
			return super.getKey() + mAlbum.mTitle;
		}
		return super.getKey();
	}
	
	/**
	 * Unpins the bar; the empty ColorDrawable clears the copied cover from the title image.
	 */
	private void hideOpbar(){
		LogUtil.d(TAG, "hideOpbar, pullImage="+mHeaderView.getPullImage().getDrawable());
		opBar.setVisibility(View.GONE);
		titleimagelayout.setVisibility(View.GONE);
		titleimage.setImageDrawable(new ColorDrawable());
		mTitleBarText.setVisibility(View.INVISIBLE);
		isMin = false;
	}
	
	/**
	 * Pins the bar and copies the header's current cover into the title image.
	 */
	private void showOpBar(){
		LogUtil.d(TAG, "showOpBar, pullImage="+mHeaderView.getPullImage().getDrawable());
		opBar.setVisibility(View.VISIBLE);
		titleimagelayout.setVisibility(View.VISIBLE);
		titleimage.setImageDrawable(mHeaderView.getPullImage().getDrawable());
		mTitleBarText.setVisibility(View.VISIBLE);
		isMin = true;
	}
	
	/**
	 * True while opBar is pinned; tipHandler uses it to choose the popup anchor.
	 */
	private boolean isMin = false;
	int titleHeight;
}
