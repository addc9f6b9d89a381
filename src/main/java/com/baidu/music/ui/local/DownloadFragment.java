/*
 * Shows the download screen as two stacked tabs: songs already downloaded, read from the local
 * music table, and downloads still in progress, read from the download controller singleton.
 * onCreateView creates the child views, the handler and every listener and receiver, and
 * onDestroyView removes each of them again, so the two must stay in step. Download callbacks never
 * touch views themselves; they post a message to RefreshHandler, which either repaints the
 * downloading list or rebuilds it through reloadData. The downloaded list is queried through
 * getTracksCursor, asynchronously through the adapter's query handler, and applied through init,
 * which swaps the cursor and picks the empty or content state. onViewCreated and onStartLoadData
 * rely on fields that onCreateView sets, so they must run after it.
 */
package com.baidu.music.ui.local;

import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.baidu.music.common.player.Song;
import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.download.DownloadController2;
import com.baidu.music.logic.download.DownloadInfo;
import com.baidu.music.logic.download.DownloadTask.DownloadErrorListener;
import com.baidu.music.logic.download.DownloadTask.DownloadProgressListener;
import com.baidu.music.logic.download.DownloadTask.DownloadRefreshCallback;
import com.baidu.music.logic.download.DownloadTask.DownloadStatusListener;
import com.baidu.music.logic.download.SongWebPushController;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.local.DownloadedView.LocalListAdapter;
import com.baidu.music.ui.local.DownloadingView.DownloadAdapter;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles clicks for both tab headers and the refresh button through one onClick switch on the
 * view id.
 */
public class DownloadFragment extends BaseLocalFragment implements OnClickListener {

	private static final String TAG = "DownloadFragment";

	Context mContext;

	DownloadedView mDownloadedView;

	DownloadingView mDownloadingView;

	Cursor mLocalCursor;

	LocalListAdapter mLocalListAdapter;
	/**
	 * Broadcasting this action makes mStatusListener run reloadData, which re-reads the download
	 * list.
	 */
	public static final String REFRESH_LIST = "com.ixderex.mp3.refresh_offline_list";
	/**
	 * Message codes for RefreshHandler: 1 only repaints the downloading list, and 2 rebuilds it
	 * from the controller.
	 */
	private static final int REFRESH_DOWNLOADING_UI = 1;
	private static final int REFRESH_DOWNLOAD = 2;

	TextView tab_downloaed;

	TextView tab_downloaing;

	private LocalController mLocalController;

	RefreshHandler mHandler;

	public DownloadController2 mDownloadController;

	protected boolean mIsVisible;

	Dialog mDeleteDialog;
	/**
	 * Projection shared by the synchronous and asynchronous queries in getTracksCursor, so every
	 * cursor the adapter and getSongListForCursor receive has these columns.
	 */
	private static final String[] cols = new String[] { "_id",
			"title",
			"title_key",
			"duration",
			"artist",
			"album",
			"_size",
			"data_from",
			"is_played",
			"have_high",
			"all_rates",
			"song_id",
			"_data" };
	/**
	 * Created at most once in registMediaUnmountReceiver and unregistered in onDestroyView.
	 */
	private BroadcastReceiver mUnmountReceiver = null;

	ViewGroup downloadContainer;

	/**
	 * Snapshot of the controller's list taken in reloadData, then copied into the adapter's own
	 * data list.
	 */
	ArrayList<DownloadInfo> mDownloadInfos = new ArrayList<DownloadInfo>();

	DownloadAdapter mDownloadAdapter;

	private ViewGroup mBackLayout;

	private TextView mTitleTextView;

	View tablayout;

	Button btn_refreash;

	private boolean isDownloadDataGetted = false;
	/**
	 * Set only in init, so reloadData shows the downloaded tab's empty view only after a query
	 * result has arrived, not while the first load is pending.
	 */
	private boolean isLocalDataGetted = false;

	/**
	 * Each progress tick posts a message with no payload, so the handler receives a null list; the
	 * resulting repaint does not depend on it.
	 */
	private DownloadProgressListener mProgressListener = new DownloadProgressListener() {

		public void onProgressUpdate(long songid, long download_size,
				long total_size) {
			mHandler.sendEmptyMessage(REFRESH_DOWNLOADING_UI);
		}
	};
	private DownloadRefreshCallback mDownloadRefreshCallback = new DownloadRefreshCallback() {

		@Override
		public void onRefresh(List<DownloadInfo> list) {
			// The list travels as msg.obj, but the handling path only repaints the adapter and
			// does not replace its rows.
			Message msg = mHandler.obtainMessage(REFRESH_DOWNLOADING_UI, list);
			mHandler.sendMessage(msg);
		}
	};

	private DownloadStatusListener mDownloadStatusListener = new DownloadStatusListener() {
		public void onStatusUpdate(BaiduMp3MusicFile musicFile, int status) {
			// A status change rebuilds the whole downloading list through reloadData, so tasks
			// that were added or removed show up or disappear.
			mHandler.sendEmptyMessage(REFRESH_DOWNLOAD);
		}

		@Override
		public void onStatusBatchUpdate(int status) {

		}
	};

	private DownloadErrorListener mDownloadErrorListener = new DownloadErrorListener() {
		public void onError(long songid, int state, int errorid) {
			mHandler.sendEmptyMessage(REFRESH_DOWNLOADING_UI);
		}
	};

	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.ixderex.mp3.playing_state_changed")
					|| action.equals("com.ixderex.mp3.playinfo_changed")) {
				refreshLocalList();
			} else if (REFRESH_LIST.equals(action)) {
				refreshDownloadList();
			}
		}
	};

	public boolean isLongClick = false;

	private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Either of the two filter preference keys re-runs the local query so the downloaded
			// tab matches the new settings; any other key is ignored.
			if (!StringUtils.isEmpty(key)
					&& key.equals("music_size_filter")
					|| !StringUtils
							.isEmpty(key)
					&& key.equals("music_directory_filter")) {
				refreshLocalCursor();
			}
		}
	};


	/**
	 * The Handler is built on the thread that creates the fragment, so onChange runs there; a null
	 * adapter means no load has started yet, so nothing is re-queried.
	 */
	private ContentObserver mProviderStatusObserver = new ContentObserver(
				new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			LogUtil.d(TAG, "+++onChange,mProviderStatusObserver Change:"
					+ selfChange);
			if (mLocalListAdapter != null) {
				getTracksCursor(mLocalListAdapter.getQueryHandler(), null);
			}
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The tab bar stays invisible until reloadData first runs and makes it visible.
		View view = inflater.inflate(R.layout.layout_download, null);
		tablayout = view.findViewById(R.id.tablayout);
		tablayout.setVisibility(View.INVISIBLE);
		tab_downloaed = (TextView) view.findViewById(R.id.tab_downloaed);
		tab_downloaing = (TextView) view.findViewById(R.id.tab_downloaing);

		// Both child views are inflated without a parent; onViewCreated attaches them to
		// downloadContainer.
		mDownloadedView = (DownloadedView) inflater.inflate(
				R.layout.layout_downloaded, null);
		mDownloadingView = (DownloadingView) inflater.inflate(
				R.layout.layout_downloading, null);

		// The handler has to exist before the listeners are registered below, because each
		// listener calls mHandler as soon as it fires.
		mHandler = new RefreshHandler(this);
		mDownloadController = DownloadController2.getInstance(getActivity());
		mContext = getActivity();
		mLocalController = new LocalController(getActivity());

		mDownloadController = DownloadController2.getInstance(mContext);
		mDownloadingView.setFragment(this);
		mDownloadedView.setFragment(this);
		// Each registration here is matched by a removal in onDestroyView; without it the
		// controller singleton would keep calling into a destroyed fragment.
		mDownloadController.addProgressListener(mProgressListener);
		mDownloadController.addErrorListener(mDownloadErrorListener);
		mDownloadController.addStatusListener(mDownloadStatusListener);
		mDownloadController
				.setDownloadRefreshCallBack(mDownloadRefreshCallback);

		// The loading view stays up until a query result reaches init or checkSDcardStatus hides
		// it.
		mDownloadedView.showLoadingView(true);

		PreferencesController pc = PreferencesController
				.getPreferences(getActivity());
		pc.addListener(mPreferenceListener);

		IntentFilter f = new IntentFilter();
		f.addAction("com.ixderex.mp3.playing_state_changed");
		f.addAction("com.ixderex.mp3.playinfo_changed");
		f.addAction(REFRESH_LIST);

		mContext.registerReceiver(mStatusListener, new IntentFilter(f));
		registMediaUnmountReceiver();
		registerProviderObserver();
		// Sets the downloading view's control buttons from the current controller state before any
		// list is loaded.
		mDownloadingView.refreshControlBtn();
		btn_refreash = (Button) view.findViewById(R.id.refreash_btn);
		btn_refreash.setOnClickListener(this);
		return view;
	}

	/**
	 * On the first call this builds the adapter with a null cursor and starts the query; on later
	 * calls it reuses the adapter and its cursor, so returning to the screen needs no new query
	 * when a cursor is held.
	 */
	public void onStartLoadData() {
		super.onStartLoadData();
		if (mLocalListAdapter == null) {
			mLocalListAdapter = new LocalListAdapter(
					TingApplication.getAppContext(), this,
					R.layout.ui_downloaded_song_item_layout, mLocalCursor,
					new String[] {}, new int[] {});
			setListAdapter(mLocalListAdapter);
			// With a query handler, getTracksCursor returns null, so mLocalCursor stays null here
			// and the rows arrive through the handler.
			mLocalCursor = getTracksCursor(mLocalListAdapter.getQueryHandler(),
					null);
		} else {
			mLocalListAdapter.setActivity(this);
			setListAdapter(mLocalListAdapter);
			mLocalCursor = mLocalListAdapter.getCursor();
			if (mLocalCursor != null) {
				// Reapplies the empty or content state from the cursor already held, without
				// querying again.
				init(mLocalCursor);
			} else {
				mLocalCursor = getTracksCursor(
						mLocalListAdapter.getQueryHandler(), null);
			}
		}
		List<DownloadInfo> list = mDownloadController.getDownloadList();
		// Opens the downloading tab only for a non-empty list where hasRunning() is true; for
		// example, three queued tasks with none running open the downloaded tab. performClick runs
		// with sound effects turned off so the programmatic click is silent, and the old setting
		// is restored afterwards.
		if (list != null && list.size() > 0 && mDownloadController.hasRunning()) {
			boolean originalSoundEffect = tab_downloaing
					.isSoundEffectsEnabled();
			tab_downloaing.setSoundEffectsEnabled(false);
			tab_downloaing.performClick();
			tab_downloaing.setSoundEffectsEnabled(originalSoundEffect);
		} else {
			boolean originalSoundEffect = tab_downloaed.isSoundEffectsEnabled();
			tab_downloaed.setSoundEffectsEnabled(false);
			tab_downloaed.performClick();
			tab_downloaed.setSoundEffectsEnabled(originalSoundEffect);
		}
		// The first time, reloadData builds the adapter; afterwards the existing adapter is
		// attached to the newly inflated list view.
		if (mDownloadAdapter == null) {
			reloadData();
		} else {
			mDownloadingView.listview.setAdapter(mDownloadAdapter);
		}
		// Also asks the web push controller for songs each time loading starts, the same call the
		// refresh button makes.
		SongWebPushController.getInstance(mContext).getSongsFromWeb();
	}

	/**
	 * 注册挂载广播
	 */
	public void registMediaUnmountReceiver() {
		// The receiver is built once, but the registration below runs on every call.
		if (mUnmountReceiver == null) {
			mUnmountReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					final String action = intent.getAction();
					LogUtil.d(TAG, "++++ onReceive mount action " + action);
					if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
							|| action.equals(Intent.ACTION_MEDIA_REMOVED)
							|| action.equals(Intent.ACTION_MEDIA_EJECT)) {

						// The dialog is closed before checkSDcardStatus swaps the lists for the
						// storage message.
						if (mDeleteDialog != null) {
							mDeleteDialog.dismiss();
						}
						checkSDcardStatus();
					} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
						// On mount, reloads the downloads and asks the media scanner to scan the
						// external storage root.
						refreshDownloadList();
						Intent scanIntent = new Intent(
								"android.intent.action.MEDIA_SCANNER_SCAN_DIR");
						final File file = Environment
								.getExternalStorageDirectory();
						scanIntent.setData(Uri.fromFile(file));
						mContext.sendBroadcast(scanIntent);
					}
				}
			};
		}
		final IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry file URIs, and a filter with no data scheme would not match them.
		iFilter.addDataScheme("file");
		mContext.registerReceiver(mUnmountReceiver, iFilter);
	}

	/**
	 * When storage is mounted, this only hides the loading view if LocalController reports a load
	 * in progress. Otherwise both tabs show a removed or unavailable message, chosen by the exact
	 * storage state, and refreshTabCount drops both counts to zero because it checks the mount
	 * state.
	 */
	private void checkSDcardStatus() {
		String status;
		status = Environment.getExternalStorageState();
		if (EnvironmentUtilities.isMount()) {
			LocalController localController = new LocalController(mContext);
			LogUtil.d(TAG, "+++localController,isLoadingData:"
					+ localController.isLoadingData());
			if (localController.isLoadingData()) {
				mDownloadedView.showLoadingView(false);
			}
		} else {
			if (status.equals(Environment.MEDIA_REMOVED)
					|| status.equals(Environment.MEDIA_BAD_REMOVAL)) {
				mDownloadedView.showEmpty("很抱歉，SDCARD已移除");
				mDownloadingView.showEmpty("很抱歉，SDCARD已移除");
			} else {
				mDownloadedView.showEmpty("很抱歉，SDCARD不可用");
				mDownloadingView.showEmpty("很抱歉，SDCARD不可用");
			}
			refreshTabCount();
			if (mDeleteDialog != null) {
				mDeleteDialog.dismiss();
			}
		}
	}

	/**
	 * Undoes everything onCreateView and onStartLoadData set up.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LogUtil.d(TAG, "onDestroyView");
		mDownloadController.removeProgressListener(mProgressListener);
		mDownloadController.removeErrorListener(mDownloadErrorListener);
		mDownloadController.removeStatusListener(mDownloadStatusListener);
		mDownloadController.setDownloadRefreshCallBack(null);
		
		PreferencesController pc = PreferencesController.getPreferences(getActivity());
		pc.removeListener(mPreferenceListener);
		
		unregisterProviderObserver();
		mContext.unregisterReceiver(mUnmountReceiver);
		mContext.unregisterReceiver(mStatusListener);
		mLocalListAdapter.clear();
		mLocalListAdapter = null;
		mDownloadInfos.clear();
		if (mDownloadAdapter != null) {
			mDownloadAdapter.clear();
		}
		mDownloadAdapter = null;
		// Clearing the weak reference turns messages still in the queue into no-ops, because
		// handleMessage returns when the fragment is null.
		mHandler.clear();
		mHandler = null;
		if (mLocalCursor != null) {
			mLocalCursor.close();
		}
		mLocalCursor = null;
		mLocalController = null;
		mDownloadedView.relase();
		mDownloadingView.relase();
		mDownloadedView = null;
		mDownloadingView = null;
		mDeleteDialog = null;
		mContext = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshTabCount();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mBackLayout = (ViewGroup) view.findViewById(R.id.title_bar);
		mBackLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		mTitleTextView = (TextView) view.findViewById(R.id.title_bar_title);
		mTitleTextView.setText(R.string.music_home_download_music_title);

		downloadContainer = (ViewGroup) view
				.findViewById(R.id.downloadContainer);
		// Both child views fill the container, stacked in the same space; onClick shows one and
		// hides the other.
		downloadContainer.addView(mDownloadedView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		downloadContainer.addView(mDownloadingView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		tab_downloaed.setOnClickListener(this);
		tab_downloaing.setOnClickListener(this);
		// The downloaded tab is selected by default, and onStartLoadData may switch to the
		// downloading tab.
		boolean originalSoundEffect = tab_downloaed.isSoundEffectsEnabled();
		tab_downloaed.setSoundEffectsEnabled(false);
		tab_downloaed.performClick();
		tab_downloaed.setSoundEffectsEnabled(originalSoundEffect);
	}

	@Override
	public void onStorageChange(boolean mount, Bundle data) {
		checkSDcardStatus();
	}

	/**
	 * Receives a query result: it swaps the adapter's cursor, records that data has arrived, and
	 * shows the empty view for a null or zero-row cursor. It then rechecks storage so an unmounted
	 * card replaces the list with the message.
	 */
	public void init(Cursor cursor) {
		if (mLocalListAdapter != null) {
			mLocalListAdapter.changeCursor(cursor);
			isLocalDataGetted = true;
			if(cursor == null || cursor.getCount() == 0){
				mDownloadedView.showEmptyView(true);
				if(mDownloadInfos != null){
					if(mDownloadInfos.size() <= 0){
					}
				}
			}else{
				LogUtil.e(TAG, "init >>>");
				mDownloadedView.showEmptyView(false);
			}
			checkSDcardStatus();
		}
	}

	@Override
	public void onClick(View v) {
		// After onDestroyView these fields are null, so late clicks are ignored.
		if (tab_downloaed == null || tab_downloaing == null
				|| mDownloadingView == null || mDownloadedView == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.tab_downloaed:
			// Selection state and visibility change together, so exactly one tab is selected and
			// only its view is visible.
			tab_downloaed.setSelected(true);
			tab_downloaing.setSelected(false);
			mDownloadingView.setVisibility(View.GONE);
			mDownloadedView.setVisibility(View.VISIBLE);
			break;
		case R.id.tab_downloaing:
			tab_downloaed.setSelected(false);
			tab_downloaing.setSelected(true);
			mDownloadingView.setVisibility(View.VISIBLE);
			mDownloadedView.setVisibility(View.GONE);
			break;
		case R.id.refreash_btn:
			SongWebPushController.getInstance(mContext).getSongsFromWeb();
			break;
		default:
			break;
		}
	}

	/**
	 * Repaints the current adapter rows and the control buttons; the adapter's data list itself is
	 * not replaced.
	 */
	private void refreshDownlading(List<DownloadInfo> list) {
		if (mDownloadAdapter != null) {
			mDownloadAdapter.notifyDataSetChanged();
		}
		mDownloadingView.refreshControlBtn();
	}

	private void refreshDownloadList() {
		reloadData();
	}
	
	/**
	 * Makes the tab bar visible, then re-reads the download list only when external storage is
	 * mounted. The downloading adapter is created the first time the list is non-empty. The
	 * downloaded tab's state is set from the local adapter, and both tab counts are refreshed.
	 */
	public void reloadData(){
		tablayout.setVisibility(View.VISIBLE);
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			if (status.equals(Environment.MEDIA_MOUNTED)) {
			}
			if (mDownloadingView != null) {
				if (mDownloadInfos != null) {

					mDownloadInfos.clear();
				}
				mDownloadInfos.addAll(mDownloadController.getDownloadList());
				isDownloadDataGetted = true;
				if (mDownloadInfos != null && mDownloadInfos.size() > 0) {
					mDownloadingView.showContent();
					if (mDownloadAdapter == null) {
						mDownloadAdapter = new DownloadAdapter();
						mDownloadAdapter.setActivity(this);
						mDownloadingView.listview.setAdapter(mDownloadAdapter);
					}
					// Clearing before adding makes the adapter mirror the current snapshot; for
					// example, five old rows and three current tasks leave three rows.
					mDownloadAdapter.getData().clear();
					mDownloadAdapter.getData().addAll(mDownloadInfos);
					mDownloadAdapter.notifyDataSetChanged();
				} else {
					// An empty list empties any existing adapter too, so finished tasks do not
					// linger as rows.
					mDownloadingView.showEmptyView(true);
					if (mDownloadAdapter != null) {
						mDownloadAdapter.getData().clear();
						mDownloadAdapter.notifyDataSetChanged();
					}
				}
			}
		}
		if (mDownloadedView != null) {
			// The empty view needs both a finished query and zero rows; before the first result
			// arrives, the content view is shown.
			if (mLocalListAdapter != null && mLocalListAdapter.getCount() <= 0
					&& isLocalDataGetted) {
				LogUtil.e(TAG, "reloadData");
				mDownloadedView.showEmptyView(true);
			} else {
				mDownloadedView.showContent();
			}
			refreshTabCount();
			mDownloadingView.refreshControlBtn();
		}
	}

	private void refreshLocalList() {
	}

	/**
	 * With a null filter, the where clause is just the two data_from conditions and the selection
	 * arguments are null. Rows are sorted newest date_added first, with ties ordered by title_key.
	 * Given a query handler, it starts the query and returns null; otherwise it queries
	 * synchronously through LocalController and returns the cursor.
	 */
	public Cursor getTracksCursor(AsyncQueryHandler async, String filter) {
		StringBuilder where = new StringBuilder();
		String sortOrder = "date_added DESC ,title_key ASC ";
		Uri uri = TingMp3DB.MusicInfoColumns.getContentUri();
		String[] keywords = null;
		if (filter != null) {
			String[] searchWords = filter.split(" ");
			keywords = new String[searchWords.length];
			Collator col = Collator.getInstance();
			col.setStrength(Collator.PRIMARY);
			for (int i = 0; i < searchWords.length; i++) {
				// Each word is turned into the same key form as the title_key column and wrapped
				// in % so it matches anywhere in the key.
				keywords[i] = '%' + MediaStore.Audio.keyFor(searchWords[i])
						+ '%';
			}

			for (int i = 0; i < searchWords.length; i++) {
				where.append(" AND ");
				where.append("title_key LIKE ?");
			}
		}
		if (where.length() > 0) {
			where.append(" AND ");
		}
		where.append("data_from!=0 AND data_from!=6");
		String whereclause = where.toString();
		Cursor ret = null;
		// The loading view is shown only when no cursor is held yet, so a re-query keeps the old
		// rows on screen.
		if (async != null) {
			if (mLocalCursor == null || mLocalCursor.getCount() < 0) {
				LogUtil.e(TAG, ">>>>");
				if (mDownloadedView != null) {
					mDownloadedView.showLoadingView(true);
				}
			}
			async.startQuery(0, null, uri, cols, whereclause, keywords,
					sortOrder);
		} else {
			ret = mLocalController.query(uri, cols, whereclause, keywords,
					sortOrder);
		}
		return ret;
	}

	/**
	 * Returns null for a null or empty cursor, or if reading any row throws; otherwise one Song
	 * per row in cursor order. The shared cursor is left positioned past its last row.
	 */
	private ArrayList<Song> getSongListForCursor(Cursor cursor) {
		ArrayList<Song> songList;
		if ((cursor == null) || (cursor.getCount() == 0)) {
			songList = null;
			return songList;
		}
		songList = new ArrayList<Song>();
		try {
			if (cursor.moveToFirst()) {

				do {
					Song song = new Song();
					song.updateSongInfoFromLoaclCursor(cursor);
					songList.add(song);
				} while (cursor.moveToNext());
			} else {
				songList = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			songList = null;
		}

		return songList;
	}

	boolean isPlaying(final long localId) {
		return MusicPlayServiceController.isLocalPlaying(localId);
	}

	boolean isPaused(final long localId) {
		return MusicPlayServiceController.isLocalPaused(localId);
	}

	/**
	 * Builds the play queue from every row of mLocalCursor, so position is a row index into that
	 * cursor; for example, position 2 starts at the third row. localId is only used by the
	 * callers' own checks and the log. After play starts, a check_player broadcast is sent.
	 */
	void playMusic(final long localId, int position, boolean randomPlay) {
		LogUtil.d(TAG, "+++playMusic,,pos:" + position);
		ArrayList<Song> list = getSongListForCursor(mLocalCursor);
		LogUtil.d(TAG, "+++playMusic,list length;" + (list == null ? 0 : list.size()) + ",pos:"
				+ position);
		if (list == null || list.size() == 0) {
			showToast(mContext, "播放列表为空");
		} else {
			MusicPlayServiceController.playAllLocal(mContext, list, position,
					randomPlay);

			Intent i = new Intent("com.ixderex.mp3.check_player");
			mContext.sendBroadcast(i);
		}
	}

	/**
	 * Logs the click, then plays the whole list from index 0 with random play on; any exception is
	 * printed and swallowed.
	 */
	protected void randomPlay() {
		LogController logController =
			    LogController.createInstance(mContext.getApplicationContext());
		logController.pvListClicked("sf");
		try {
			playMusic(0, 0, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showToast(Context context, String string) {
		ToastUtils.showShortToast(context, string);
	}

	/**
	 * Shows a confirmation dialog naming the track. Confirming deletes the row by
	 * mLocalSelectedId, and on success re-queries the list and updates the widget; either way, a
	 * toast reports the result. The dialog is kept in mDeleteDialog so that a storage removal can
	 * close it.
	 */
	void delete(final long localId, final String mLocalTrackName,
			final String mLocalArtistName, final long mLocalSelectedId) {
		LogUtil.d(TAG, "+++delete,localId;" + localId);
		StringBuilder sb = new StringBuilder();
		sb.append("确定要删除");
		sb.append("'");
		sb.append(mLocalTrackName).append("'吗?");
		mDeleteDialog = DialogUtils.getDeleteMessageDialog(mContext, "删除",
				sb.toString(), new OnClickListener() {
					public void onClick(View v) {
						if (mDeleteDialog != null) {
							mDeleteDialog.dismiss();
						}
						StringBuilder msg = new StringBuilder();
						if (mLocalController != null) {
							if (mLocalController.delete(mLocalSelectedId)) {
								msg.append("已经成功删除");
								msg.append("'");
								msg.append(mLocalArtistName)
										.append("-");
								msg.append(mLocalTrackName).append("'");
								refreshLocalCursor();
								MusicUtils.notifyWidgetUpdate();
							} else {
								msg.append("'");
								msg.append(mLocalArtistName)
										.append("-");
								msg.append(mLocalTrackName).append("'");
								msg.append("删除失败");
							}
							ToastUtils.showShortToast(mContext,
									msg.toString());
						}
					}
				}, new OnClickListener() {
					public void onClick(View v) {
						if (mDeleteDialog != null) {
							mDeleteDialog.dismiss();
						}
					}
				});
		mDeleteDialog.show();
	}

	protected void refreshLocalCursor() {
		if (mLocalListAdapter != null) {
			getTracksCursor(mLocalListAdapter.getQueryHandler(), null);
		}
	}

	/**
	 * The cast means only a LocalListAdapter may be passed here. The list view is set only if the
	 * downloaded view and its list exist.
	 */
	private void setListAdapter(ListAdapter adapter) {
		synchronized (this) {
			mLocalListAdapter = (LocalListAdapter) adapter;
			if (mDownloadedView != null && mDownloadedView.listview != null) {
				mDownloadedView.listview.setAdapter(adapter);
			}

		}
	}

	/**
	 * Counts are zero when storage is not mounted; for example, four downloading rows give the
	 * label 正在下载(4首).
	 */
	public void refreshTabCount() {
		int downloadingCount = 0;
		if (mDownloadAdapter != null && EnvironmentUtilities.isMount()) {
			downloadingCount = mDownloadAdapter.getCount();
		}
		tab_downloaing.setText("正在下载(" + downloadingCount + "首)");
		int downloadedCount = 0;
		// mLocalCursor is set by the synchronous query, by reusing the adapter's cursor, or by the
		// asynchronous load, which then refreshes this count.
		if (mLocalCursor != null && EnvironmentUtilities.isMount()) {
			downloadedCount = mLocalCursor.getCount();
		}
		tab_downloaed.setText("已下载(" + downloadedCount + "首)");
	}

	/**
	 * With notifyForDescendants false, only changes reported on exactly this URI reach the
	 * observer.
	 */
	private void registerProviderObserver() {
		mContext.getContentResolver().registerContentObserver(
				TingMp3DB.MusicInfoColumns.getContentUri(), false,
				mProviderStatusObserver);
	}

	private void unregisterProviderObserver() {
		mContext.getContentResolver().unregisterContentObserver(
				mProviderStatusObserver);
	}
	public DownloadingView getDownloadingView() {
		return mDownloadingView;
	}

	/**
	 * Re-queries only after the base class has set mInited, so play changes before the first load
	 * start no query.
	 */
	@Override
	public void onPlayStateChange(String what, Bundle data) {
		if (mInited) {
			if (what.equals("com.ixderex.mp3.playinfo_changed")
					|| what.equals("com.ixderex.mp3.playing_state_changed")) {
				refreshLocalCursor();
			}
		}
	}

	/**
	 * Static and holding only a weak reference, so queued messages do not keep a destroyed
	 * fragment alive. It is created in onCreateView, so it handles messages on that thread's
	 * looper.
	 */
	static class RefreshHandler extends Handler {
		WeakReference<DownloadFragment> mWeakReference;

		public RefreshHandler(DownloadFragment downloadFragment) {
			this.mWeakReference = new WeakReference<DownloadFragment>(
					downloadFragment);
		}

		public void clear() {
			mWeakReference.clear();
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			DownloadFragment fragment = mWeakReference.get();
			if (fragment == null) {
				return;
			}
			List<DownloadInfo> list;
			switch (msg.what) {
			case REFRESH_DOWNLOADING_UI:
				// Null when the message was sent with sendEmptyMessage.
				list = (List<DownloadInfo>) msg.obj;
				fragment.refreshDownlading(list);
				break;
			case REFRESH_DOWNLOAD:
				fragment.refreshDownloadList();
				break;
			default:
				break;
			}
		}
	}

}
