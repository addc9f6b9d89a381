/*
 * Shows the play queue as a bottom-anchored dialog listing either the queued songs or the radio
 * channels, depending on whether the play service is in radio mode. show() first places the window
 * from an anchor view, then reloads data from the playing-list managers into one of two adapters
 * before the dialog appears. dismiss() clears both adapters, so every showing starts from a fresh
 * load. The header icon cycles the play mode and reports it through ListPopupCallback, item taps
 * either start a radio channel or go to the callback, and delete requests from the song adapter
 * remove the song and reload the list.
 */
package com.baidu.music.common.widget.popup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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

public class ListPopup2 implements DialogInterface.OnDismissListener, View.OnClickListener,
		AdapterView.OnItemClickListener, ListPopupAdapterCallback {
	private static final String TAG = ListPopup2.class.getSimpleName();
	private static final boolean DEBUG = true;
	// 播放模式
	public static final int PLAY_MODE_NORMAL = 1; // 顺序播放
	/**
	 * The numeric values do not follow the cycle order in getNextPlayMode, and checkPlayMode
	 * accepts only the range 1 to 4.
	 */
	public static final int PLAY_MODE_REPEAT_ONE = 3; // 单曲循环
	public static final int PLAY_MODE_REPEAT_ALL = 2; // 一组歌曲循环
	public static final int PLAY_MODE_SHUFFLE = 4; // 随机播放
	// 自定义歌单类型
	public static final int PLAYLIST_TYPE_LOCAL = 0;
	public static final int PLAYLIST_TYPE_ONLINE = 1;
	public static final int PLAYLIST_TYPE_MYFAV = 2;
	public static final int PLAYLIST_TYPE_SEARCH = 3;
	public static final int PLAYLIST_TYPE_ONESHOT = 4;
	public static final int PLAYLIST_TYPE_RADIO = 5;
	public static final int PLAYLIST_TYPE_RECENT_ONLINE = 6;

	private Context mContext;
	private LayoutInflater mInflater;
	private int mCurrentPlayMode = PLAY_MODE_NORMAL;
	private ListPopupCallback mCallback;
	private ImageView mHeaderIconView;
	private TextView mHeaderTextView;
	private int mListType;
	private String mListName;

	private int mScreenWidth;
	private int mScreenHeight;
	/**
	 * Height of the dialog window: the screen height minus the mini bar and status bar heights,
	 * computed once in the constructor.
	 */
	private int mWindowHeight;
	private int mMiniBarHeight;
	private int mStatusBarHeight;
	private Dialog mDialog;
	private Window mWindow;
	private WindowManager mWindowManager;
	/**
	 * Drives toggle; both dismiss and onDismiss clear it, so closing with the back key also resets
	 * it.
	 */
	private boolean isShowing;
	/**
	 * True when the last refresh found no items, which makes notifyDataSetChanged reload the data
	 * instead of only notifying the adapter.
	 */
	private boolean isLastEmpty;
	/**
	 * Radio mode as read from the play service at the last updateData call; it picks the adapter,
	 * the title and the click handling.
	 */
	private boolean isRadioList;

	private View mRootView;
	private View mTopView;
	private ProgressView mProgressView;
	private ListView mListView;
	private SongListPopupAdapter mSongListAdapter;
	private RadioListPopupAdapter mRadioListAdapter;

	/**
	 * 暴露给页面接口
	 */
	public interface ListPopupCallback {
		/**
		 * Receives the row index with header rows already subtracted.
		 */
		void onItemClick(ListPopup2 popup, int position);
		/**
		 * Called with the new mode after a tap on the header icon has advanced it.
		 */
		void onPlayModeChange(ListPopup2 listpopup, int mode);

		/**
		 * Called before the dialog is shown; onPlayQueueDismiss comes from the dialog's dismiss
		 * listener.
		 */
		void onPlayQueueShow();
		void onPlayQueueDismiss();
	}
	
	public void setCallback(ListPopupCallback callback) {
		mCallback = callback;
	}

	public ListPopup2(Context context) {
		mContext = context;
		isShowing = false;
		mListType = PLAYLIST_TYPE_LOCAL;
		mInflater = LayoutInflater.from(mContext);
		// The back key can cancel the dialog, but a touch outside cannot; with the not-touch-modal
		// flag set later, outside touches reach the windows behind instead.
		mDialog = new Dialog(mContext, R.style.NewDialog);
		mDialog.setOnDismissListener(this);
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(false);
		mWindow = mDialog.getWindow();
		mWindowManager = mWindow.getWindowManager();
		Display display = mWindowManager.getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
		mMiniBarHeight = mContext.getResources().getDimensionPixelSize(R.dimen.ui_mini_bar_height);
		mStatusBarHeight = mContext.getResources().getDimensionPixelSize(R.dimen.ui_status_bar_height);
		// For example, a 1920-pixel screen with a 150-pixel mini bar and a 75-pixel status bar
		// gives a 1695-pixel window.
		mWindowHeight = mScreenHeight - mMiniBarHeight - mStatusBarHeight;
		onCreateView(mContext);
	}

	private void onCreateView(Context context) {
		mRootView = mInflater.inflate(R.layout.ui_popup_list, null);
		mProgressView = (ProgressView) mRootView.findViewById(R.id.ui_popup_list_progress);
		// The progress view stays visible until updateData either hides it or switches it to the
		// empty message.
		mProgressView.showProgress();
		mTopView = mRootView.findViewById(R.id.ui_popup_list_top);
		mTopView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		mHeaderTextView = (TextView) mRootView.findViewById(R.id.popup_list_header_text);
		mHeaderIconView = (ImageView) mRootView.findViewById(R.id.popup_list_header_icon);
		// The header icon is the play-mode button, handled in onClick.
		mHeaderIconView.setOnClickListener(this);
		mSongListAdapter = new SongListPopupAdapter(mContext);
		mSongListAdapter.setAdapterCallback(this);
		mRadioListAdapter = new RadioListPopupAdapter(mContext);
		mListView = (ListView) mRootView.findViewById(R.id.ui_popup_list_list);
		mListView.setOnItemClickListener(this);
		// Songs are the default adapter; updateData swaps in the radio adapter while radio is
		// playing.
		mListView.setAdapter(mSongListAdapter);
		mDialog.setContentView(mRootView);
		mWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, mWindowHeight);
		mWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		mWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
	}
	
	public boolean isRadio() {
		// True in radio mode as read at the last refresh, or when the list type is radio.
		return isRadioList || mListType == PLAYLIST_TYPE_RADIO;
	}
	
	public boolean isRecentOnline() {
		return mListType == PLAYLIST_TYPE_RECENT_ONLINE;
	}
	
	/**
	 * With bottom gravity, lp.y is an offset up from the bottom edge, so the dialog is lifted by
	 * the anchor's measured height; an unmeasured anchor gives 0. The screen location is read only
	 * for the log.
	 */
	private void updateDialog(View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		final int width = anchor.getMeasuredWidth();
		final int height = anchor.getMeasuredHeight();
		WindowManager.LayoutParams lp = mWindow.getAttributes();
		lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
		lp.y = height;
		mWindow.setAttributes(lp);
		if (DEBUG) {
			LogUtil.d(TAG, "updateDialog() anchor.width=" + width + " anchor.height=" + height
					+ " anchor.x=" + location[0] + " anchor.y=" + location[1]
					+ " dialog.height=" + lp.height
					+ " screen width=" + mScreenWidth + " screen height=" + mScreenHeight);
		}
	}
	
	private void updateTitle() {
		// INVISIBLE hides the play-mode icon but keeps its space, so the header layout does not
		// shift between modes.
		if (isRadioList) {
			mHeaderTextView.setText("电台：" + mListName);
			mHeaderIconView.setVisibility(View.INVISIBLE);
		} else {
			mHeaderTextView.setText("正在播放");
			mHeaderIconView.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateData() {
		// The mode is read fresh on each call, so the popup follows switches between radio and
		// song playback; the title is set last because the radio branch sets mListName.
		isRadioList = MusicPlayService.isPlayRadio();
		if (isRadioList) {
			updateRadioListData();
		} else {
			updatePlayListData();
		}
		updateTitle();
	}
	
	private void updatePlayListData() {
		ArrayList<Song> songs = PlayingListManager.getInstance(mContext).getPlayList();
		// Cleared first so that a null or empty list leaves no stale rows behind the empty
		// message.
		mSongListAdapter.clear();
		if (songs != null && songs.size() > 0) {
			mProgressView.hide();
			mSongListAdapter.addAll(songs);
			mListView.setVisibility(View.VISIBLE);
			isLastEmpty = false;
			// Reattached on each load because an earlier radio refresh may have left the radio
			// adapter on the list.
			mListView.setAdapter(mSongListAdapter);
		} else {
			mListView.setVisibility(View.GONE);
			mProgressView.showEmpty("音乐空空如也");
			isLastEmpty = true;
		}
	}
	
	private void updateRadioListData() {
		RadioPlayingListManager rplm = RadioPlayingListManager.getInstance(mContext);
		ArrayList<RadioChannel> radioList = RadioPlayingListManager.getInstance(mContext).getRadioChannels();
		mRadioListAdapter.clear();
		if (radioList != null && radioList.size() > 0) {
			mRadioListAdapter.addAll(radioList);
			mProgressView.hide();
			mListView.setVisibility(View.VISIBLE);
			mListView.setAdapter(mRadioListAdapter);
			// If no channel is playing, mListName keeps its previous value.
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
	
	public void updateDataItemArtist(String songTitle, String newArtist){
		if (DEBUG) {
			LogUtil.d(TAG, "updateDataItemArtist, songTitle=" + songTitle + ", newArtist" + newArtist);
		}
		if(mListView != null) {
			// The view tagged with the song title is cast to TextView, so the tag must sit on the
			// artist text view itself; nothing changes when no row for that title is found.
			View v = mListView.findViewWithTag(songTitle);
			if (v != null) {
				if(!MusicImageHelper.isArtistEmpty(newArtist)){
					// keep the old text when the new artist is empty
					TextView artistView = (TextView)v;
					artistView.setText(newArtist);
				}
			}
		}
	}

	public void setPlayMode(int playMode) {
		// Out-of-range modes fall back to normal, so 0 or 7 becomes 1. The icon updates, but
		// unlike a tap on the icon no callback fires.
		mCurrentPlayMode = checkPlayMode(playMode);
		updatePlayModeUI();
	}

	private void prepare(View anchor) {
        updateDialog(anchor);
        updateData();
    }
	
	public void show(View anchor) {
		isShowing = true;
		prepare(anchor);
		// The callback runs before the dialog appears.
		if (mCallback != null) {
			mCallback.onPlayQueueShow();
		}
		mDialog.show();
		if (DEBUG) {
			LogUtil.d(TAG, "show() isShowing=" + isShowing);
		}
	}
	
	public void dismiss() {
		isShowing = false;
		// Both adapters are emptied, so the next show reloads everything through prepare.
		mSongListAdapter.clear();
		mRadioListAdapter.clear();
		mDialog.dismiss();
		if (DEBUG) {
			LogUtil.d(TAG, "dismiss() isShowing=" + isShowing);
		}
	}
	
	public void toggle(View anchor) {
		if (DEBUG) {
			LogUtil.d(TAG, "toggle() isShowing=" + isShowing);
		}
		if (isShowing) {
			dismiss();
		} else {
			show(anchor);
		}
	}
	
	public void notifyDataSetChanged() {
		if (DEBUG) {
			LogUtil.d(TAG, "notifyDataSetChanged() isLastEmpty=" + isLastEmpty);
		}
		// After an empty result the list view is hidden and the adapter holds nothing, so a notify
		// alone would show nothing. A full reload fetches the new items and makes the list visible
		// again.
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
	
	private void playRadio(int position) {
		RadioChannel rc = mRadioListAdapter.getItem(position);
		if (rc != null) {
			// fav and private channels require login
			boolean vipChannel = rc.getChannelType() == RadioChannel.TYPE_FAV
					|| rc.getChannelType() == RadioChannel.TYPE_PRIVATE;
			if (vipChannel && LoginHelper.isNotLogin()) {
				ToastUtils.showShortToast(mContext, "红心频道和私人频道登录后才能使用");
			} else {
				MusicPlayServiceController.playAllRadio(mContext, rc);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Header rows shift positions: with one header, position 3 becomes index 2, and position 0
		// becomes -1 and is ignored.
		int headerCount = mListView.getHeaderViewsCount();
		int index = position - headerCount;
		if (DEBUG) {
			LogUtil.d(TAG, "onItemClick() position=" + position + " index=" + index
					+ " isRadio=" + isRadio() + " isRecentOnline=" + isRecentOnline());
		}
		if (index >= 0) {
			if (isRadio()) {
				playRadio(index);
			} else {
				onItemClick(index);
			}
		}
	}

	private void onItemClick(int index) {
		if (DEBUG) {
			LogUtil.d(TAG, "onItemClick() index=" + index);
		}
		if (mCallback != null) {
			mCallback.onItemClick(this, index);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.popup_list_header_icon: {
				onPlayModeButtonClick();
				break;
			}
		}
	}

	/**
	 * Cycles normal (1), repeat one (3), repeat all (2), shuffle (4), then back to normal; any
	 * other current value yields normal.
	 */
	private int getNextPlayMode() {
		int playMode = PLAY_MODE_NORMAL;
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
		int currentMode = playMode;
		// Accepts 1 to 4; for example, 0 or 5 becomes normal.
		if (currentMode < PLAY_MODE_NORMAL || currentMode > PLAY_MODE_SHUFFLE) {
			currentMode = PLAY_MODE_NORMAL;
		}
		return currentMode;
	}

	/**
	 * Order matters: the mode advances first, then the icon and the callback both use the new
	 * value.
	 */
	private void onPlayModeButtonClick() {
		if (DEBUG) {
			LogUtil.d(TAG, "onPlayModeButtonClick() mCurrentPlayMode=" + mCurrentPlayMode);
		}
		updatePlayMode();
		updatePlayModeUI();
		notifyPlayModeChange();
	}

	/**
	 * Advances only the stored mode; the icon and the callback are left to the callers that need
	 * them.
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

	private void updatePlayModeUI(int playMode) {
		if (DEBUG) {
			LogUtil.d(TAG, "updatePlayModeUI() playMode=" + playMode);
		}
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
		if (DEBUG) {
			LogUtil.d(TAG, "notifyPlayModeChange() mCurrentPlayMode=" + mCurrentPlayMode);
		}
		if (mCallback != null) {
			mCallback.onPlayModeChange(this, mCurrentPlayMode);
		}
	}

	/**
	 * Must be the last call on the popup, because afterwards the adapters are null and dismiss,
	 * updateData and the item handlers use them without checks.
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
	public void onDismiss(DialogInterface dialog) {
		// Runs on every dismissal, including the back key, so the flag and the callback stay in
		// step with the dialog.
		isShowing = false;
		if (mCallback != null) {
			mCallback.onPlayQueueDismiss();
		}
	}

	@Override
	public void onAdapterItemClick(int type, int position, Song file) {
		delete(position, file);
	}

	/**
	 * The position is unused: the manager deletes by song, then updateData rebuilds the list and
	 * shows the empty message if that was the last song.
	 */
	private void delete(int position, Song file) {
		PlayingListManager.getInstance(mContext).deleteSong(file);
		updateData();
	}

}
