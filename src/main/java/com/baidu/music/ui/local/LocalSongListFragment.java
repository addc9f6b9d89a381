/*
 * Shows the local songs for one artist, album or folder, or every local song when no key is given,
 * in a list fed by a CursorLoader over the music-info content URI. newInstance stores the type and
 * key as arguments, and onAttach reads them back with the saved sort preference. onCreateView
 * builds the title, a header with random-play, edit and sort buttons, a footer showing the song
 * count, and the adapter. Loader id 5 is started in onViewCreated and restarted on resume, after a
 * delete, after a sort change and on play-state broadcasts. Its callbacks either swap the cursor
 * in or show an empty notice, and playing reads the adapter's current cursor.
 */
package com.baidu.music.ui.local;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.music.common.player.Song;
import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.local.LocalPlaylistController;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.logic.service.MusicPlayService;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.local.adapter.LocalSongListAdapter;
import com.baidu.music.ui.scan.ScanActivity;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;

public class LocalSongListFragment extends BaseLocalFragment {

	/**
	 * Columns requested for every row; playMusic later turns each row of the resulting cursor into
	 * a Song.
	 */
	static final String[] SONG_PROJECTION = new String[] {
		"_id",
		"title",
		"title_key",
		"duration",
		"artist",
		"album",
		"_size",
		"data_from",
		"is_played",
		"title_letter",
		"date_added",
		"have_high",
		"song_id",
		"all_rates",
		"_data",
		"track"
	};

	private static final String EXTRA_TYPE = "type";
	private static final String EXTRA_KEY = "key";

	/**
	 * Type codes choose the where column, title text, sort rule, edit origin and play source; any
	 * other value, such as 0 when the argument is absent, queries with no filter.
	 */
	public static final int TYPE_ARTIST = 1;
	public static final int TYPE_ALBUM = 2;
	public static final int TYPE_FOLDER = 3;

	private static final String TAG = "LocalSongListFragment";

	private View mHeaderView;

	private View mFootView;

	private TextView mHeaderViewText;

	private LocalSongListAdapter mAdapter;

	private LocalController mLocalController;

	private LocalPlaylistController mLocalPlaylistController;

	private Dialog mDeleteDialog;
	private int mType;
	private String mKey;
	private Context mContext;
	private ListView mListView;
	private TextView mBottomBar;
	private LinearLayout mNotificationContainer;

	Button mRightButton;
	
	Button mSortButton;
	
	View mRightLine;

	Button mScanButton;

	/**
	 * 0 sorts by title_key ascending and 1 by date_added descending; album lists ignore it and
	 * sort by track, then title.
	 */
	private int mSortType = 0;

	private PopupWindow mSortTypeWindow;

	private LayoutInflater mInflater;

	/**
	 * The type and key travel in the arguments Bundle so onAttach can read them back.
	 */
	public static LocalSongListFragment newInstance(int type, String key) {
		LocalSongListFragment localSongListFragment = new LocalSongListFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(EXTRA_TYPE, type);
		bundle.putString(EXTRA_KEY, key);
		localSongListFragment.setArguments(bundle);
		return localSongListFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		mLocalController = new LocalController(getActivity());
		mLocalPlaylistController = new LocalPlaylistController(getActivity());
		Bundle args = getArguments();
		mType = args.getInt(EXTRA_TYPE);
		mKey = args.getString(EXTRA_KEY);
		
		// Read here so the first loader created in onViewCreated already uses the stored order for
		// this key.
		mSortType = getCurrentSortType();
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		View view = inflater.inflate(R.layout.local_song_list, container, false);

		View titlebar = view.findViewById(R.id.title_bar);

		// The header must exist before setupTitle runs, because setupTitle finds the right, sort
		// and scan buttons inside the header rather than the title bar.
		mHeaderView = inflater.inflate(R.layout.ui_cloud_home_music_header_random_play_edit, null);

		setupTitle(titlebar);
                
        View Toolbar = mHeaderView.findViewById(R.id.head_toolbar);
   
        mHeaderViewText = (TextView) mHeaderView.findViewById(R.id.header_random_play_text);

		Toolbar.setVisibility(View.VISIBLE);
		mHeaderView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				randomPlay();
			}
		});

		mFootView = inflater.inflate(R.layout.local_bottom_bar, null);
		mBottomBar = (TextView) mFootView.findViewById(R.id.bottom_bar_title);
		mNotificationContainer = (LinearLayout) view
				.findViewById(R.id.notification_container);
		mListView = (ListView) view.findViewById(R.id.list);

		// Starts with no cursor; rows appear only after onLoadFinished swaps in a non-empty
		// result.
		mAdapter = new LocalSongListAdapter(mContext, null, true);

		mAdapter.setOnItemClickListener(new LocalSongListAdapter.OnItemClickListener() {

			@Override
			public void onItemClicked(long localId) {
				playMusic(localId, false);
			}

		});
		mAdapter.setOnMenuClickListener(new LocalSongListAdapter.OnMenuClickListener() {

			@Override
			public void onSetRingtoneClicked(long localId) {
				mLocalController.setRingtoneFromLocal(localId);
			}

			@Override
			public void onDeleteClicked(long localId, String tackname,
					String artist) {
				deleteSong(localId, tackname, artist);
			}

			@Override
			public void onAddtoClicked(long localId) {
				// Skips the add-to-playlist action once onDestroy has cleared the controller or
				// the fragment is detached.
				if (mLocalPlaylistController != null && !isDetached()) {					
					mLocalPlaylistController.addSongIdToPlaylist(getActivity(), localId, "");
				}
			}
		});
		// Header and footer are added before setAdapter, which older ListView versions require.
		// Clicks pass the row's local id, so the header's position offset does not affect which
		// song plays.
		mListView.addHeaderView(mHeaderView);
		mListView.addFooterView(mFootView);
		mListView.setAdapter(mAdapter);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Id 5 is the single loader shared by refreshListView, onSortTypeSelected and
		// onDestroyView.
		getLoaderManager().initLoader(5, null, new SongListLoaderCallbacks());
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stopping the loader with the view, and then nulling the view fields, ties every view
		// reference to the current view's lifetime.
		getLoaderManager().destroyLoader(5);
		mNotificationContainer = null;
		mListView = null;
		mAdapter = null;
		mFootView = null;
		mHeaderView = null ;
		mHeaderViewText = null;
		mRightButton = null;
		mSortButton = null;
		mScanButton = null;
		mRightLine = null;
		mBottomBar = null;
		// The delete dialog is dismissed so it cannot outlive the view it was shown over.
		if (mDeleteDialog != null) {
			if (mDeleteDialog.isShowing()) {				
				mDeleteDialog.dismiss();
			}
			mDeleteDialog = null;
		}
		mSortTypeWindow = null;
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mLocalPlaylistController != null) {		
			mLocalPlaylistController.dismissDialogs();
			mLocalPlaylistController = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume queries again, so songs changed while the screen was away show up.
		refreshListView();
	}

	/**
	 * Picks the title from the key: a null key gives "本地歌曲". An empty or "<unknown>" key gives the
	 * unknown-artist or unknown-album string, and for a folder it leaves the layout's default
	 * text.
	 */
	private void setupTitle(View view) {
		TextView title = (TextView) view.findViewById(R.id.title_bar_title);
		if (mKey != null) {
			boolean isUnknown = StringUtils.isEmpty(mKey) || mKey.equals("<unknown>");
			if (isUnknown) {
				if (mType == TYPE_ARTIST) {
					title.setText(R.string.unknown_artist_name);
				}
				if (mType == TYPE_ALBUM) {
					title.setText(R.string.unknown_album_name);
				}
			} else {
				if (mType == TYPE_FOLDER) {
					if (!StringUtils.isEmpty(mKey)) {						
						String pcSyncDir = EnvironmentUtilities.getTingPcsyncDirectory().getAbsolutePath();
						// Example: a key of "/sdcard/music/rock" shows "rock"; a key equal to the
						// PC-sync directory path shows a fixed label instead.
						String folder = pcSyncDir.equals(mKey) ? "电脑客户端导歌" : mKey.substring(mKey.lastIndexOf("/") + 1);
						title.setText(folder);
					} else {
						title.setText(mKey);
					}
				} else {
					title.setText(mKey);
				}
			}
		} else {
			title.setText("本地歌曲");
		}
		ImageButton left = (ImageButton) view.findViewById(R.id.title_bar_left);
		View backView = view.findViewById( R.id.title_return_layout);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		mRightButton = (Button) mHeaderView.findViewById(R.id.title_bar_right);
		mSortButton =(Button) mHeaderView.findViewById(R.id.title_bar_sort);
		mScanButton = (Button) mHeaderView.findViewById(R.id.title_bar_scan);
		// Sorting is offered only for folder and all-songs lists; artist and album lists use the
		// fixed loader order.
		if(mType == TYPE_ARTIST || mType == TYPE_ALBUM){
			mSortButton.setVisibility(View.GONE);
		}else{
			mSortButton.setVisibility(View.VISIBLE);
		}
		
		mScanButton.setVisibility(View.GONE);
		mRightButton.setVisibility(View.VISIBLE);

		mRightLine = view.findViewById(R.id.vertical_line);
		mRightLine.setVisibility(View.VISIBLE);
		mRightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				LogController.createInstance(mContext).pvListClicked("edt");
				gotoEditActivity();
			}
		});
	
		mScanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ScanActivity.class);
				startActivity(intent);
			}
		});

		mSortButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {	
				dismissPopupWindow();
				showSortTypeWindow();
			}
		});

	}

	/**
	 * Maps the list type to an edit origin and passes the key along; for any other type it returns
	 * without starting EditActivity.
	 */
	private void gotoEditActivity() {
		Intent intent = new Intent();
		intent.setClass(mContext, EditActivity.class);
		intent.putExtra("local_edit_level", EditActivity.EDIT_EDIT_LIST);
		if (mType == TYPE_ALBUM) {
			intent.putExtra("edit_from", LocalController.EDIT_FROM_TYPE_ALBUM);
		} else if (mType == TYPE_ARTIST) {
			intent.putExtra("edit_from", LocalController.EDIT_FROM_TYPE_ARTIST);
		} else if (mType == TYPE_FOLDER) {
			intent.putExtra("edit_from", LocalController.EDTI_FROM_TYPE_FILELIST);
		} else {
			return;
		}
		intent.putExtra("search_key", mKey);
		startActivity(intent);
	}
	
	/**
	 * restartLoader drops the running query and queries again. notifyDataSetChanged redraws the
	 * rows already shown, for example a new playing state, before the fresh cursor arrives.
	 */
	private void refreshListView() {
		getLoaderManager().restartLoader(5, null, new SongListLoaderCallbacks());
		mAdapter.notifyDataSetChanged();
	}

	private void showContentView() {
		mListView.setVisibility(View.VISIBLE);
		mNotificationContainer.setVisibility(View.GONE);
	}

	/**
	 * 确认后删除一首本地歌曲
	 */
	private void deleteSong(final long localId, final String tackname, final String artist) {
		LogUtil.d(TAG,"+++delete,localId;"+localId);
		StringBuilder sb = new StringBuilder();
		sb.append("确定要删除");
		sb.append("'");
		sb.append(tackname).append("'");
		sb.append("吗?");
		// Kept in a field so both buttons, onDestroyView and onStorageChange can dismiss the same
		// dialog.
		mDeleteDialog = DialogUtils.getDeleteMessageDialog(getActivity(), "删除", sb.toString(), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mDeleteDialog != null) {					
					mDeleteDialog.dismiss();
				}

				// 真正删除歌曲
				StringBuilder sb = new StringBuilder();
				// On success the list reloads and the widget is told to update; either way a toast
				// shows "artist-title" with the outcome.
				if (mLocalController.delete(localId)) {
					sb.append("已经成功删除");
					sb.append("'");
					sb.append(artist).append("-");
					sb.append(tackname).append("'");
					refreshListView();
					MusicUtils.notifyWidgetUpdate();
				} else {
					sb.append("'");
					sb.append(artist).append("-");
					sb.append(tackname).append("'");
					sb.append("删除失败");
				}
				ToastUtils.showShortToast(getActivity(), sb.toString());
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mDeleteDialog != null) {					
					mDeleteDialog.dismiss();
				}
			}
		});

		mDeleteDialog.show();
	}
	/**
	 * Index 0 with shuffle forced, so playback starts from the whole current list in random order.
	 */
	protected void randomPlay() {
		playMusic(0, true);
	}

	/**
	 * Builds Songs from every row of the adapter's cursor and finds the row whose dbId equals
	 * localId. For example, id 42 on the fourth row gives index 3. If no row matches, or the list
	 * is null, nothing is sent to the player.
	 */
	private void playMusic(long localId, boolean force_shuffle) {
		LogUtil.d(TAG,"+++playMusic,localId;"+localId);
		// Must run before the list is built, because each Song copies MusicPlayService.LOCAL_FROM;
		// the all-songs type leaves whatever value was set before.
		setLocalPlayFrom();
		ArrayList<Song> list = getSongListForCursor(mAdapter.getCursor());
		if (list != null) {
			int index = -1;
			if (!force_shuffle) {
				for (int i = 0; i < list.size(); i++) {
					if (localId == list.get(i).dbId) {
						index = i;
						break;
					}
				}
			} else {
				index = 0;
			}
			if (index >= 0) {
				// The check-player broadcast goes out before playback is requested.
				Intent i = new Intent("com.ixderex.mp3.check_player");
				mContext.sendBroadcast(i);
				MusicPlayServiceController.playAllLocal(getActivity(), list, index, force_shuffle);
			}
		}
	}

	private void setLocalPlayFrom() {
		switch(mType) {
		case TYPE_ARTIST:
			MusicPlayService.LOCAL_FROM = "lart";
			break;
		case TYPE_ALBUM:
			MusicPlayService.LOCAL_FROM = "lalm";
			break;
		case TYPE_FOLDER:
			MusicPlayService.LOCAL_FROM = "lf";
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns null for a null cursor or when any row fails to convert, and an empty list for zero
	 * rows. It moves the shared cursor's position while walking the rows.
	 */
	private ArrayList<Song> getSongListForCursor(Cursor c) {
		ArrayList<Song> list = null;
		if (c == null) {
			return list;
		}

		try {
			int len = c.getCount();
			list = new ArrayList<Song>();
			Song s;
			if (c.getCount() > 0) {
				for (int i = 0; i < len; i++) {
					c.moveToPosition(i);
					s = new Song();
					s.from = MusicPlayService.LOCAL_FROM;
					s.updateSongInfoFromLoaclCursor(c);
					list.add(s);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			list = null;
		}

		return list;
	}

	private void showNotificationView(String notice) {
		mListView.setVisibility(View.GONE);
		mNotificationContainer.setVisibility(View.VISIBLE);
		TextView view = (TextView) mNotificationContainer
				.findViewById(R.id.notification);
		view.setText(notice);
	}

	/**
	 * Empty for the all-songs type, which makes onCreateLoader pass null selection arguments.
	 */
	private String getWhereString() {
		StringBuilder where = new StringBuilder();
		switch (mType) {
		case TYPE_ARTIST:
			where.append("artist");
			where.append(" = ?");
			break;
		case TYPE_ALBUM:
			where.append("album");
			where.append(" = ?");
			break;
		case TYPE_FOLDER:
			where.append("save_path");
			where.append(" = ?");
			break;
		default:
			break;
		}
		return where.toString();
	}

	/**
	 * Turns the displayed unknown-artist and unknown-album labels back into "<unknown>", the value
	 * stored in those columns. It returns "" for a null key and null for an unfiltered type, where
	 * no argument is bound.
	 */
	public String getWhereKey() {
		if (mKey == null) {
			return "";
		} else {
			String key = null;
			switch (mType) {
			case TYPE_ARTIST:
				if (mKey.equals("未知歌手")) {
					key = "<unknown>";
				} else {
					key = mKey;
				}
				break;
			case TYPE_ALBUM:
				if (mKey.equals("未知专辑")) {
					key = "<unknown>";
				} else {
					key = mKey;
				}
				break;
			case TYPE_FOLDER:
				key = mKey;
				break;
			default:
				break;
			}
			return key;
		}
	}

	@Override
	public void onStorageChange(boolean present, Bundle bundle) {
		// When storage goes away, an open delete confirmation is closed.
		if (mInited && !present && mDeleteDialog != null) {
			mDeleteDialog.dismiss();
		}
	}

	@Override
	public void onStartLoadData() {
		LogUtil.e("Hugo", "onStartLoadData");
	}

	@Override
	public void onPlayStateChange(String command, Bundle bundle) {
		// Only the play-info and playing-state broadcasts restart the loader; other commands are
		// ignored.
		if (mInited
				&& (command.equals("com.ixderex.mp3.playinfo_changed") || command
						.equals("com.ixderex.mp3.playing_state_changed"))) {
			refreshListView();
		}
	}

	class SongListLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {

			String sortLetter = "title_key" + " ASC ";
			String sortDate = "date_added" + " DESC ";
			String sortTrack = "track" + " ASC " + " , " + "title_key" + " ASC ";
			String sortString = null;

			// Albums always sort by track number and then title, whatever the sort preference
			// says.
			if(mType == TYPE_ALBUM){
				sortString = sortTrack;
			} else {
				if(mSortType == 0)
					sortString = sortLetter;
				else
					sortString = sortDate;
			}

			// The selection and its single argument come from the same type switch, so a filter
			// always has exactly one bound value.
			return new CursorLoader(
					getActivity().getApplicationContext(),
					TingMp3DB.MusicInfoColumns.getContentUri(),
					SONG_PROJECTION,
					getWhereString(),
					getWhereString().length() == 0 ? null : new String[] { getWhereKey() },
					sortString
					);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// Ensure that the fragment is still added to an activity. As this
			// callback can happen at any time, we could be disconnected from
			// our activity.
			if (!mInited) {
				return;
			} else {
				// A non-empty cursor is swapped in and counted; for example 12 rows gives "12首歌曲".
				// An empty or null result leaves the adapter's previous cursor in place and hides
				// the list behind a notice instead.
				if (data != null && data.getCount() != 0) {
					mAdapter.swapCursor(data);
					mBottomBar.setText(new StringBuilder().append(
							data.getCount()).append("首歌曲").toString());
					showContentView();
					if(mRightButton != null){
						mRightButton.setVisibility(View.VISIBLE);
					}
					if(mRightLine != null){
						mRightLine.setVisibility(View.VISIBLE);
					}
				} else {

					// INVISIBLE hides the edit button and divider while keeping their space, so
					// the header layout does not shift.
					if(mRightButton != null){
						mRightButton.setVisibility(View.INVISIBLE);
					}
					if(mRightLine != null){
						mRightLine.setVisibility(View.INVISIBLE);
					}
					// The empty notice text follows the list type, with a general message for all
					// songs.
					if (mType == TYPE_ARTIST) {
						showNotificationView("该歌手歌曲为空");
					} else if (mType == TYPE_ALBUM) {
						showNotificationView("该专辑歌曲为空");
					} else if (mType == TYPE_FOLDER) {
						showNotificationView("该文件夹歌曲为空");
					} else {
						showNotificationView("本地歌曲为空");
					}
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			if (!mInited) {
				return;
			} else {
				// Releases the adapter's cursor once the loader's data is no longer valid.
				mAdapter.swapCursor(null);
			}

		}
	}
	
	/**
	 * Builds a new popup on each call, re-reads the stored order and puts the check mark on the
	 * current choice. Gravity TOP|RIGHT measures x from the right edge. At density 2, for example,
	 * x is the sort button's right plus 20 px and y is the header's screen top plus 96 px.
	 */
	private void showSortTypeWindow() {
		Resources res = mContext.getResources();
		Drawable check = res.getDrawable(R.drawable.localmusic_icon_sort_currentle);
		mSortTypeWindow = new PopupWindow(mInflater.inflate(R.layout.select_sort_type_popup_window, null), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mSortTypeWindow.setAnimationStyle(R.style.AnimationFade);
		mSortTypeWindow.setOutsideTouchable(true);
		// A background is set so that outside touches and the back key can dismiss the popup on
		// older platform versions.
		mSortTypeWindow.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		mSortTypeWindow.setFocusable(true);
		final View contentView = mSortTypeWindow.getContentView();
		mSortType = getCurrentSortType();
		TextView first = (TextView) contentView.findViewById(R.id.first_sort);
		if(mSortType == 0){
			first.setCompoundDrawablesWithIntrinsicBounds(null, null, check, null);
		}else{
			first.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
		first.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {	
						onSortTypeSelected(0);
					}
	
				});
		TextView second = (TextView) contentView.findViewById(R.id.second_sort);
		second.setText(getSortTypeString());
		if (mSortType == 1) {
			second.setCompoundDrawablesWithIntrinsicBounds(null, null, check, null);
		}else{
			second.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
		second.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {	
						onSortTypeSelected(1);
					}
	
				});
		Rect frame = new Rect();
		((Activity) mContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		DisplayMetrics metric = new DisplayMetrics();
		float density = UIMain.getUIMain().getResources().getDisplayMetrics().density;
		
		int[] loc = new int[2];
		mHeaderView.getLocationOnScreen(loc);
		int distance = (frame.top + mSortButton.getHeight());
		mSortTypeWindow.showAtLocation(mSortButton,
							   Gravity.TOP | Gravity.RIGHT,
							   mSortButton.getRight() + (int) (10 * density),
							   loc[1] + (int) (48 * density) );
	}
	
	/**
	 * Acts only on a real change: it stores the choice and closes the popup, then recreates loader
	 * 5 so onCreateLoader picks up the new order. Choosing the current option leaves the popup
	 * open.
	 */
	private void onSortTypeSelected(int type) {
		if(mSortType != type){
			mSortType = type;
			setCurrentSortType(mSortType);
			dismissPopupWindow();
			getLoaderManager().destroyLoader(5);
			getLoaderManager().initLoader(5, null, new SongListLoaderCallbacks());
		}
	}
	
	private void dismissPopupWindow() {
		if (mSortTypeWindow != null && mSortTypeWindow.isShowing()) {
			mSortTypeWindow.dismiss();
		}
	}
	
	private int getCurrentSortType() {
		// The stored order is per key. Without a stored value, the PC-sync folder (compared
		// ignoring case) defaults to 1, by date, and every other key defaults to 0.
		boolean isPcSyncDir = EnvironmentUtilities.getTingPcsyncDirectory().getAbsolutePath().equalsIgnoreCase(mKey);
		return PreferencesController.getPreferences(mContext).getLocalSortType(mKey, isPcSyncDir?1:0);
	}
	
	/**
	 * Persists for this key and updates the field so later loaders and the popup agree.
	 */
	private void setCurrentSortType(int sortType) {
		PreferencesController.getPreferences(mContext).setLocalSortType(mKey, sortType);
		mSortType = sortType;
	}
	
	
	/**
	 * Label for the second popup option, the date order.
	 */
	private String getSortTypeString() {
		return getString(R.string.local_music_sort_type_date);
	}
}
