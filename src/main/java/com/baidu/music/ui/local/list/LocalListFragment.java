/*
 * Shows the songs of one local playlist in a list, with a random-play header and a song-count
 * footer, and sends each row-menu action to play, ringtone, add-to-playlist or remove. The track
 * query goes through LocalPlaylistController with the adapter's AsyncQueryHandler. init(cursor)
 * swaps a delivered cursor into the adapter and chooses between the list, the empty layout and the
 * SD-card messages. Playback turns cursor rows into Song objects by music_id and starts
 * MusicPlayServiceController on a new thread. Play-state listeners and the rename receiver are
 * attached in onResume and detached in onPause, and teardown cancels the query and closes the
 * cursor.
 */
package com.baidu.music.ui.local.list;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.music.common.player.Song;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.local.LocalPlaylistController;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.observer.PlayStateChangeObserver;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.logic.service.MusicPlayService;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.local.BaseLocalFragment;
import com.baidu.music.ui.local.EditActivity;
import com.baidu.music.ui.local.adapter.ListItemAdapter;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;

/**
 * Playlist id and name arrive as fragment arguments from newInstance and are read in onCreateView.
 * The name can change later through the rename broadcast.
 */
public class LocalListFragment extends BaseLocalFragment implements
		OnClickListener, OnScrollListener {

	private static final String TAG = "LocalListFragment";
	/**
	 * Shared zero-length result of getMusicIdsForCursor when there is no cursor or it has no rows.
	 * In that case the EditActivity extra is an empty array rather than null.
	 */
	private static final long[] sEmptyList = new long[0];

	ViewGroup mLayoutFrame;
	LinearLayout mLocalListLayout;
	public ListView mLocalListView;
	LinearLayout mEmptyLayout;
	TextView mEmptyView;
	View mRightLine;
	Button mRightButton;
	View mBackButton;
	TextView mTitleView;
	private View mTitleBar;

	Context mContext;
	ListItemAdapter mLocalAdapter;
	long mPlaylistId;
	String mPlaylistName = "";
	Resources mRes;
	/**
	 * Read by the play, id and count code. Inside this class it is only closed and set to null
	 * during teardown.
	 */
	public Cursor mLocalCursor;

	private String[] mCursorCols;
	private LocalPlaylistController mLocalPlaylistController;
	private Button mBottomBarAdd;
	private Button mBtnAdd;
	private Button mEmptyBtnAdd;
	private View mHeaderView;
	private TextView mHeaderViewText;
	private TextView mRandomPlay;
	private TextView mBottomBar;
	private View mFootView;

	private Bundle mBundle;

	/**
	 * Registered with UIMain in onResume and removed in onPause. Either play-state event goes to
	 * refreshLocalList, which redraws rows and then either updates the count or re-queries.
	 */
	private PlayStateChangeObserver mPlayStateObserver = new PlayStateChangeObserver() {
		@Override
		public void onPlayStateChange(String what, Bundle data) {
			if (what.equals("com.ixderex.mp3.playing_state_changed")
					|| what.equals("com.ixderex.mp3.playinfo_changed")) {
				refreshLocalList();
			}
		}
	};

	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.ixderex.mp3.playing_state_changed")
					|| action.equals("com.ixderex.mp3.playinfo_changed")) {
				refreshLocalList();
			}
		}
	};

	public interface Callback {
		// clicked on play button
		public void itemPlayClicked(int pos, View v);

		// clicked on setas button
		public void itemSetasClicked(int pos, View v);

		// clicked on Add to button
		public void itemAddtoClicked(int pos, View v);

		// clicked on remove button
		public void itemRemoveClicked(int pos, View v);
	}

	/**
	 * getSongId uses these positions directly as cursor rows, so they must already exclude the
	 * list header. Each one is logged and forwarded to the matching action.
	 */
	Callback mCallback = new Callback() {

		@Override
		public void itemPlayClicked(int pos, View v) {
			LogUtil.d(TAG, "++++itemPlayClicked,pos:" + pos);
			playPlaylist(pos, false);
		}

		@Override
		public void itemSetasClicked(int pos, View v) {
			LogUtil.d(TAG, "++++itemSetasClicked,pos:" + pos);
			setAsRingtone(pos);
		}

		@Override
		public void itemAddtoClicked(int pos, View v) {
			LogUtil.d(TAG, "++++itemAddtoClicked,pos:" + pos);
			addtoPlaylist(pos);
		}

		@Override
		public void itemRemoveClicked(int pos, View v) {
			LogUtil.d(TAG, "++++itemRemoveClicked,pos:" + pos);
			removeFromPlaylist(pos);
		}
	};

	/**
	 * The int id is widened to long in the arguments; onCreateView reads it back with 0 as the
	 * default.
	 */
	public static LocalListFragment newInstance(int playListId,
			String playListName) {

		LocalListFragment localListFragment = new LocalListFragment();

		Bundle bd = new Bundle();
		bd.putString("playlist_name", playListName);
		bd.putLong("playlist_id", playListId);

		localListFragment.setArguments(bd);
		return localListFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cached here because onCreateView reads the playlist name and id from this bundle.
		mBundle = getArguments();
		mContext = getActivity();
		PreferencesController.getPreferences(TingApplication.getAppContext());
		((Activity) mContext)
				.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The controller lives until onDestroy dismisses its dialogs and clears it; after that
		// getTracksCursor returns null.
		mLocalPlaylistController = new LocalPlaylistController(mContext);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_playlist_songs, null);
		mTitleBar = v.findViewById(R.id.title_bar);
		mTitleView = (TextView) mTitleBar.findViewById(R.id.title_bar_title);
		mRes = getResources();

		// mPlaylistName must be set before setupTitle below, which writes it into the title view.
		mPlaylistName = mBundle.getString("playlist_name");
		mPlaylistId = mBundle.getLong("playlist_id", 0);

		mLocalListView = (ListView) v.findViewById(R.id.playlist_list_songs);
		mLocalListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// A zero cache color hint keeps the list from painting a solid color behind rows while
		// scrolling.
		mLocalListView.setCacheColorHint(0);
		mLocalListView.setTextFilterEnabled(false);
		mLocalListView.setOnScrollListener(this);

		mHeaderView = LayoutInflater.from(mContext).inflate(
				R.layout.ui_cloud_home_music_header_random_play_edit, null);
		// setupTitle looks up the edit, add and random-play controls inside mHeaderView, so the
		// header has to be inflated first.
		setupTitle(mTitleBar);

		mHeaderViewText = (TextView) v.findViewById(R.id.title_bar_title);

		mLayoutFrame = (ViewGroup) v.findViewById(R.id.list_frame);
		mLocalListLayout = (LinearLayout) v
				.findViewById(R.id.local_list_layout);

		mFootView = LayoutInflater.from(mContext).inflate(
				R.layout.local_bottom_bar_2, null);
		mBottomBar = (TextView) mFootView.findViewById(R.id.bottom_bar_title);

		// Header and footer are added before onActivityCreated sets the adapter, as older ListView
		// versions require. The single header moves song rows to positions starting at 1, which
		// the item click listener accounts for.
		mLocalListView.addHeaderView(mHeaderView);
		mLocalListView.addFooterView(mFootView);
		mLocalListView.setOnItemClickListener(mLocalItemClickListener);

		mEmptyLayout = (LinearLayout) v.findViewById(R.id.empty_layout);
		mEmptyBtnAdd = (Button) v.findViewById(R.id.playlist_add_song_empty);
		mEmptyBtnAdd.setOnClickListener(this);
		mEmptyView = (TextView) v.findViewById(R.id.playlist_list_empty);
		mBtnAdd = (Button) v.findViewById(R.id.playlist_add_song);
		mBtnAdd.setOnClickListener(this);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// After onDestroyView clears the adapter, a new one is built here the next time the
		// activity is created.
		if (mLocalAdapter == null) {
			// The adapter starts with whatever mLocalCursor holds, possibly null, and empty column
			// mappings. It gets mCallback for its row menu buttons.
			mLocalAdapter = new ListItemAdapter(mContext, this,
					R.layout.ui_layout_local_playlist_item, mLocalCursor,
					new String[] {}, new int[] {}, mCallback);
			setListAdapter(mLocalAdapter);
			getTracksCursor(mLocalAdapter.getQueryHandler());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		((UIMain) getActivity()).unRegisterPlayStateChangeObserver(mPlayStateObserver);
		unRegistReceiver();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mLocalAdapter != null) {
			AsyncQueryHandler qh = mLocalAdapter.getQueryHandler();
			if (qh != null) {
				// Cancels any not-yet-started operation with token 0 before the adapter is
				// dropped.
				qh.cancelOperation(0);
			}
			// The adapter releases its cursor and the list gets a null adapter. Then mLocalCursor
			// is closed and cleared, so later refreshes see no cursor.
			mLocalAdapter.changeCursor(null);
			mLocalAdapter = null;
		}
		setListAdapter(null);

		if (mLocalCursor != null) {
			mLocalCursor.close();
			mLocalCursor = null;
		}
		mRes = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.d("LocalPlaylistSongsActivity", "++++onDestroy()");
		// Repeats the onDestroyView teardown. When that already ran, the adapter and cursor are
		// null and those steps do nothing, leaving only dialog dismissal and dropping the context.
		if (mLocalPlaylistController != null) {
			mLocalPlaylistController.dismissDialogs();
			mLocalPlaylistController = null;
		}
		PreferencesController.getPreferences(TingApplication.getAppContext());

		if (mLocalAdapter != null) {
			AsyncQueryHandler qh = mLocalAdapter.getQueryHandler();
			if (qh != null) {
				qh.cancelOperation(0);
			}
			mLocalAdapter.changeCursor(null);
			mLocalAdapter = null;
		}
		setListAdapter(null);

		if (mLocalCursor != null) {
			mLocalCursor.close();
			mLocalCursor = null;
		}
		mContext = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		((UIMain) getActivity()).registerPlayStateChangeObserver(mPlayStateObserver);

		// The list is refreshed only when external storage is usable. Otherwise checkSDcardStatus
		// has already put up the SD-card message.
		boolean status = checkSDcardStatus();
		if (status) {
			refreshLocalList();
		}
		// A new rename receiver is built on each resume because unRegistReceiver clears the field
		// on pause.
		registReceiver();
		// Closes any row menu left open from before the pause.
		hideMenu();
	}

	private BroadcastReceiver mReceiver = null;

	public void registReceiver() {
		// Built lazily and kept in mReceiver so unRegistReceiver can unregister exactly this
		// instance.
		if (mReceiver == null) {
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					LogUtil.d(TAG, "++++ onReceive mount action " + action);
					if (action.equals(RENAME)) {
						Bundle bundle = intent.getExtras();
						// The name field takes the new value even when it is empty, but the title
						// changes only for a non-empty name. Later EditActivity intents send the
						// stored name.
						mPlaylistName = bundle.getString(NEW_NAME);
						if (mTitleView != null) {
							if (StringUtils.isEmpty(mPlaylistName) == false) {
								mTitleView.setText(mPlaylistName);
							}
						}
					}

				}
			};
		}
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(RENAME);
		mContext.registerReceiver(mReceiver, iFilter);
	}

	private void unRegistReceiver() {
		if (mReceiver != null) {
			// Clearing the field makes a second call a no-op and makes registReceiver build a
			// fresh receiver.
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	private final OnItemLongClickListener mLongClickListener = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (mLocalAdapter == null
					|| position == 0
					|| (mLocalAdapter != null && position >= mLocalAdapter
							.getCount() + mLocalListView.getHeaderViewsCount())) {
				return true;
			}
			long trackId = mLocalCursor.getLong(mLocalCursor
					.getColumnIndexOrThrow("_id"));
			position = position - mLocalListView.getHeaderViewsCount();
			mLocalAdapter.longClickItem(position, trackId);
			return true;
		}

	};

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		LogUtil.d(TAG, "++onScrollStateChanged,state:" + scrollState);
		// Any non-idle state, touch scroll or fling, closes an open row menu. Returning to idle
		// leaves it closed.
		if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
			hideMenu();
			LogUtil.d(TAG, "++onScrollStateChanged,not show menu:");
		}
	}

	void hideMenu() {
		if (mLocalAdapter != null && mLocalAdapter.isMenuShow()) {
			mLocalAdapter.hideMenu();
		}
	}

	@Override
	public void onClick(View v) {

		// All three add buttons, in the header, the body and the empty layout, open EditActivity
		// at the song-search level with the playlist's current music ids.
		if (v == mBottomBarAdd || v == mBtnAdd || v == mEmptyBtnAdd) {
			long[] currentSelectIds = getMusicIdsForCursor(mLocalCursor);// 传递当前的选中信息
			Intent intent = new Intent();
			intent.setClass(mContext, EditActivity.class);

			// This flow sends EDIT_SEARCH_SONGS and the id under "playlist_id", while
			// gotoEditPlayist sends EDIT_EDIT_LIST and the id under "playlist".
			intent.putExtra("local_edit_level", EditActivity.EDIT_SEARCH_SONGS);
			intent.putExtra("playlist_name", mPlaylistName);
			intent.putExtra("playlist_id", mPlaylistId);
			intent.putExtra("select_ids", currentSelectIds);
			startActivity(intent);

		} else if (v == mRandomPlay) {
			randomPlay();
		}
	}

	protected void randomPlay() {
		// Logs the list click and tags the play source, then starts at row 0 with shuffle forced.
		// Any exception is printed rather than thrown.
		LogController.createInstance(mContext).pvListClicked("sf");
		MusicPlayService.LOCAL_FROM = "llp";
		try {
			playPlaylist(0, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The song list is read from the cursor on the calling thread and the play request runs on a
	 * new thread. Hiding the menu and redrawing rows happen at once on the calling thread, before
	 * playback has started.
	 */
	void playPlaylist(final int adapterPos, final boolean force_shuffle) {
		MusicPlayService.LOCAL_FROM = "llp";
		// With no cursor or no rows, list stays null and the thread below returns without playing.
		final boolean hasTracks = mLocalCursor != null && mLocalCursor.getCount() > 0;
		final ArrayList<Song> list = hasTracks ? getSongListForCursor(mLocalCursor,
				mPlaylistName) : null;
		int pos = 0;
		// Converts the adapter position to an index in list by counting earlier rows whose
		// music_id has a Song; getSongId moves mLocalCursor as it goes. Example: music_ids [7, 3,
		// 9] with no song for 3 and adapterPos 2. Row 0 counts and row 1 does not, so playPos is
		// 1, which is song 9 in list [7, 9].
		for (int i = 0; list != null && i < adapterPos; i++) {
			long rowId = getSongId(i);
			for (Song song : list) {
				if (song.dbId == rowId) {
					pos++;
					break;
				}
			}
		}
		final int playPos = pos;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Returns without playing when the cursor was empty or playPos falls outside list.
				if (!hasTracks || (list != null && playPos >= list.size())) {
					return;
				}
				MusicPlayServiceController.playAllLocal(mContext, list,
						playPos, force_shuffle);
			}
		}).start();
		hideMenu();
		if (mLocalListView != null) {
			mLocalListView.invalidateViews();
		}
	}

	/**
	 * 按游标中的顺序取得对应的歌曲列表
	 */
	public ArrayList<Song> getSongListForCursor(final Cursor cursor,
			String playlistName) {
		try {
			if (cursor == null) {
				return null;
			}
			// A null cursor, an empty cursor, an empty lookup result and any exception all return
			// null.
			final int len = cursor.getCount();
			if (len == 0) {
				return null;
			}
			long list[] = new long[len];
			// If moveToPosition fails, the loop stops and the rest of the array keeps the value 0.
			for (int i = 0; i < len; i++) {
				if (!cursor.moveToPosition(i))
					break;
				final int index = cursor.getColumnIndex("music_id");
				list[i] = cursor.getLong(index);
			}
			LocalController lc = new LocalController(mContext);
			// One lookup for all collected ids; its result order is not relied on, because of the
			// reordering below.
			ArrayList<Song> songList = lc.getSongByMusicInfoId(list);
			if (songList == null || songList.isEmpty()) {
				return null;
			}
			ArrayList<Song> sortSongList = new ArrayList<Song>();
			// Reorders the lookup result into cursor order by matching Song.dbId against music_id,
			// and drops ids with no matching song. Example: cursor music_ids [7, 3, 9] with lookup
			// order 3, 9, 7 gives 7, 3, 9. If 9 is absent the result is 7, 3, so playPlaylist maps
			// the adapter position by skipping rows without a song.
			for (long id : list) {
				for (Song song : songList) {
					if (song.dbId == id) {
						sortSongList.add(song);
						break;
					}
				}
			}
			return sortSongList;
		} catch (Exception e) {
			LogUtil.e("LocalListFragment", "getSongListForCursor error", e);
		}
		return null;
	}

	void setAsRingtone(int adapterPos) {
		long id = getSongId(adapterPos);
		if (id >= 0) {
			LocalController lc = new LocalController(mContext);
			lc.setRingtoneFromLocal(id);
		}
	}

	void addtoPlaylist(int adapterPos) {

		long id = getSongId(adapterPos);
		if (id >= 0) {
			addSongIdToPlaylist(id);
		}
	}

	long mSelectdId = -1;

	public void addSongIdToPlaylist(long id) {

		// Remembers the chosen id, then delegates to the controller with the playlist name and
		// redraws rows.
		mSelectdId = id;
		mLocalPlaylistController.addSongIdToPlaylist(mContext, mSelectdId,
				mPlaylistName);
		mLocalListView.invalidateViews();
	}

	void removeFromPlaylist(int adapterPos) {
		long id = getSongId(adapterPos);
		if (id >= 0) {
			// Deletes by music_id and playlist id, redraws and re-queries, then broadcasts
			// locallist.changed before showing the toast.
			mLocalPlaylistController.deleteItemFromPlaylist(id, mPlaylistId);

			if (mLocalListView != null) {
				mLocalListView.invalidateViews();
			}
			reloadData();

			Intent refreshIntent = new Intent("locallist.changed");
			this.getActivity().sendBroadcast(refreshIntent);
			MusicUtils.showToast(mContext, R.string.remove_from_playlist);
		}
	}

	void reloadData() {
		// Re-runs the playlist query. It must be called only while mLocalAdapter is set.
		getTracksCursor(mLocalAdapter.getQueryHandler());
	}

	/**
	 * Moves mLocalCursor to the given data row and reads music_id. Returns -1 when the list view
	 * or adapter is gone or the column is missing, and the three menu actions then do nothing.
	 */
	long getSongId(int adapterPos) {
		long id = -1;
		if (mLocalListView != null && mLocalAdapter != null) {
			int realPos = adapterPos;
			int id_idx;
			mLocalCursor.moveToPosition(realPos);
			try {
				id_idx = mLocalCursor.getColumnIndexOrThrow("music_id");
				id = mLocalCursor.getLong(id_idx);
			} catch (IllegalArgumentException ex) {
			}
		}
		return id;
	}

	private long[] getMusicIdsForCursor(Cursor cursor) {
		// Returns sEmptyList for no rows and null when the music_id column is missing. Otherwise
		// it returns one id per row in cursor order.
		if (cursor == null || cursor.getCount() == 0) {
			return sEmptyList;
		}
		int len = cursor.getCount();
		long[] list = new long[len];
		int colidx;
		try {
			colidx = cursor.getColumnIndexOrThrow("music_id");
		} catch (IllegalArgumentException ex) {
			return null;
		}
		for (int i = 0; i < len; i++) {
			mLocalCursor.moveToPosition(i);
			list[i] = cursor.getLong(colidx);
		}
		return list;
	}

	public Cursor getTracksCursor(AsyncQueryHandler async) {
		mCursorCols = new String[] { "_id",// 不加_ID的话，_List是空
				"title", "title_key",
				"duration", "artist",
				"album", "_size",
				"data_from", "is_played",
				"play_order", "music_id" };
		// Returns null after onDestroy clears the controller. Otherwise the controller gets the
		// adapter's query handler, the projection and the playlist id.
		return mLocalPlaylistController != null ? mLocalPlaylistController
				.getPlaylistTracksCursor(async, mCursorCols, mPlaylistId) : null;
	}

	private String[] mPlaylistMemberCols;

	private void setupTitle(View v) {
		mTitleView.setText(mPlaylistName);

		mBackButton = v.findViewById(R.id.title_return_layout);
		mBackButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoBack();
			}
		});

		// The edit and add buttons and the random-play text are found in the list header, not in
		// the title bar passed in.
		mRightButton = (Button) mHeaderView.findViewById(R.id.title_bar_right);
		mRightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoEditPlayist();
			}
		});

		mBottomBarAdd = (Button) mHeaderView.findViewById(R.id.title_bar_sort);
		mBottomBarAdd.setText("添加歌曲");
		mBottomBarAdd.setPadding(20, 0, 20, 0);

		mBottomBarAdd.setOnClickListener(this);

		mRandomPlay = (TextView) mHeaderView.findViewById(R.id.header_random_play_text);
		mRandomPlay.setOnClickListener(this);
	}

	void gotoBack() {
		UIMain.getUIMain().onBackPressed();
	}

	void gotoEditPlayist() {
		Intent intent = new Intent();
		intent.setClass(mContext, EditActivity.class);

		intent.putExtra("local_edit_level", EditActivity.EDIT_EDIT_LIST);
		intent.putExtra("edit_from", LocalController.EDIT_FROM_TYPE_PLAYLIST);
		intent.putExtra("playlist", mPlaylistId);
		intent.putExtra("playlist_name", mPlaylistName);
		startActivity(intent);
	}

	private void setListAdapter(ListAdapter adapter) {
		// Locks on the fragment while it sets both the field and the list's adapter. The cast
		// accepts only a ListItemAdapter or null.
		synchronized (this) {
			mLocalAdapter = (ListItemAdapter) adapter;
			mLocalListView.setAdapter(adapter);
		}
	}

	public void init(Cursor cursor) {
		// Delivered cursors are ignored after teardown, since mLocalAdapter is null by then.
		if (mLocalAdapter == null) {
			return;
		}
		mLocalAdapter.changeCursor(cursor); // also sets mCursor

		// Layout and count updates run only while mLocalCursor is set. The list-or-empty choice
		// follows the passed cursor, while the footer count follows mLocalCursor.
		if (mLocalCursor != null) {
			LogUtil.d(TAG, "+++onQueryComplete,cursor count:"
					+ (cursor != null ? cursor.getCount() : 0));
			if (cursor == null || cursor.getCount() == 0) {
				showEmptyView();
			} else {
				mEmptyLayout.setVisibility(View.GONE);
				mLocalListLayout.setVisibility(View.VISIBLE);
			}

			// Runs after the choice above, so an SD-card or loading message takes its place.
			checkSDcardStatus();
			mBottomBar.setText(mRes.getString(R.string.songs_count,
					mLocalCursor.getCount()));
		}
	}

	/**
	 * 检查SDCARD状态，如果不可用，则提示。
	 */
	private boolean checkSDcardStatus() {
		String status = Environment.getExternalStorageState();
		boolean ret = true;
		LogUtil.d(TAG, "+++showErrorInfo,status:" + status);
		// Mounted, read-only and checking states count as usable and return true. The loading
		// message appears only while LocalController reports a data load.
		if (status.equals(Environment.MEDIA_MOUNTED)
				|| status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)
				|| status.equals(Environment.MEDIA_CHECKING)) {

			LocalController localController = new LocalController(mContext);
			if (localController.isLoadingData()) {
				showLoadingView(true);
			}
		} else if (status.equals(Environment.MEDIA_REMOVED)
				|| status.equals(Environment.MEDIA_BAD_REMOVAL)
				|| status.equals(Environment.MEDIA_UNMOUNTED)) {
			mEmptyView.setText("很抱歉，SDCARD已移除");
			mLocalListLayout.setVisibility(View.GONE);
			mEmptyLayout.setVisibility(View.VISIBLE);
			mEmptyBtnAdd.setVisibility(View.GONE);
			ret = false;
		} else {
			mEmptyView.setText("很抱歉，SDCARD不可用");
			mLocalListLayout.setVisibility(View.GONE);
			mEmptyLayout.setVisibility(View.VISIBLE);
			mEmptyBtnAdd.setVisibility(View.GONE);
			ret = false;
		}
		return ret;
	}

	/**
	 * Redraws rows when a cursor and list exist. It then re-queries when there is no cursor, no
	 * rows, or the empty layout is showing; otherwise it brings the list back and updates the
	 * footer count.
	 */
	private void refreshLocalList() {
		if (mLocalCursor != null && mLocalListView != null) {
			mLocalListView.invalidateViews();
		}

		if (mLocalCursor == null || mLocalCursor.getCount() == 0
				|| (mEmptyLayout != null && mEmptyLayout.getVisibility() == View.VISIBLE)) {
			LogUtil.d(TAG, "++++refreshLocalList,11111");
			if (mLocalAdapter != null) {
				getTracksCursor(mLocalAdapter.getQueryHandler());
			}
		} else {
			LogUtil.d(TAG, "++++refreshLocalList,2222");
			if (mLocalListView != null
					&& mLocalListView.getVisibility() == View.GONE) {
				mEmptyLayout.setVisibility(View.GONE);
				mLocalListLayout.setVisibility(View.VISIBLE);
			}
			mBottomBar.setText(mRes.getString(R.string.songs_count,
					mLocalCursor.getCount()));
		}
	}

	private void showEmptyView() {
		mLocalListLayout.setVisibility(View.GONE);
		mEmptyLayout.setVisibility(View.VISIBLE);
		mEmptyBtnAdd.setVisibility(View.VISIBLE);
		mEmptyView.setText(mRes.getString(R.string.playlist_empty));

	}

	/**
	 * true hides the list behind the sync message and shows the add button; false clears the
	 * message and restores the list.
	 */
	public void showLoadingView(boolean show) {
		if (show) {
			mEmptyView.setText("请稍等,正在同步本地数据");
			mLocalListLayout.setVisibility(View.GONE);
			mEmptyLayout.setVisibility(View.VISIBLE);
			mEmptyBtnAdd.setVisibility(View.VISIBLE);
		} else {
			mEmptyView.setText("");
			mLocalListLayout.setVisibility(View.VISIBLE);
			mEmptyLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 该本地歌曲是否正在播放
	 * 
	 * @param localId
	 *            :本地歌曲id
	 * @return
	 */
	public boolean isPlaying(long localId) {
		return MusicPlayServiceController.isLocalPlaying(localId);
	}

	/**
	 * 该本地歌曲是否已暂停
	 * 
	 * @param localId
	 *            :本地歌曲id
	 * @return
	 */
	public boolean isPaused(long localId) {
		return MusicPlayServiceController.isLocalPaused(localId);
	}

	@Override
	public void onStorageChange(boolean isAttach, Bundle bundle) {
		// Reattachment goes through refreshLocalList. Detachment shows the removed-card message
		// and, unlike checkSDcardStatus, leaves the add button visible.
		if (isAttach) {
			refreshLocalList();
		} else {
			mEmptyView.setText("很抱歉，SDCARD已移除");
			mLocalListLayout.setVisibility(View.GONE);
			mEmptyLayout.setVisibility(View.VISIBLE);
			mEmptyBtnAdd.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPlayStateChange(String what, Bundle data) {
		if (what.equals("com.ixderex.mp3.playinfo_changed")
				|| what.equals("com.ixderex.mp3.playing_state_changed")) {
			refreshLocalList();
		}
	}

	private final OnItemClickListener mLocalItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			// Position 0 is the random-play header, and positions from adapter count plus header
			// count upward are the footer. Example: 5 songs and one header put songs at 1 to 5 and
			// the footer at 6, which returns here. Taps on song rows do nothing in this listener.
			if ((mLocalAdapter != null && position >= mLocalAdapter.getCount() + mLocalListView.getHeaderViewsCount())) {
				return;
			}

			if (mLocalAdapter != null && position == 0) {
				randomPlay();
			}
		}

	};

	/**
	 * Broadcast action and extra key read by the rename receiver built in registReceiver.
	 */
	public static final String RENAME = "rename";
	public static final String DELETE = "delete";
	public static final String NEW_NAME = "newname";
}
