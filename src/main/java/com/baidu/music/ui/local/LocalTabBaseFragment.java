/*
 * Base fragment for one tab of the local music list. It inflates a shared list layout, lets a list
 * factory supply the adapter and cursor loader callbacks, and shows a loading cell until content
 * is ready. onAttach builds the controllers and calls setPlayType; onCreateView finds views and
 * shows the loading cell; onViewCreated wires the adapter and starts the loader; onDestroyView
 * destroys the loader and drops view references. Storage state, checked on resume and reported
 * through onStorageChange, decides whether the loader reloads or a notice goes to the host
 * LocalMainView. A sort popup saves a per-tab sort choice in preferences and recreates the loader.
 */
package com.baidu.music.ui.local;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.music.common.player.Song;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.widget.AlphabetIndexBar;
import com.baidu.music.common.widget.cell.CellListLoading;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.local.LocalPlaylistController;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.home.view.LocalMainView;
import com.baidu.music.ui.local.list.LocalListViewAbstractFactory;
import com.baidu.music.ui.scan.ScanActivity;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;

/**
 * Subclasses supply setPlayType and must assign mFactory before onViewCreated runs, since it is
 * used there without a null check.
 */
public abstract class LocalTabBaseFragment extends BaseLocalFragment {
	private static final String TAG = "LocalTabBaseFragment";
	protected LocalController mLocalController;
	protected LocalPlaylistController mLocalPlaylistController;
	protected View mContentView;
	protected View mHeaderView, mFootView;
	protected TextView mFootText, mLetter;
	protected RelativeLayout mBarTips;
	protected ListView mListView;
	protected Dialog mDeleteDialog;
	protected Context mContext;
	public CellListLoading mLoadView;
	protected AlphabetIndexBar mAlphabetBar;
	protected LocalListViewAbstractFactory mFactory;
	protected CursorAdapter mAdapter;
	/**
	 * Tab indexes held in mIndex; they pick the preference key in getCurrentSortType and
	 * setCurrentSortType and the labels shown in the sort popup.
	 */
	protected static final int INDEX_ALLSONGS = 0;
	protected static final int INDEX_ARTIST = 1;
	protected static final int INDEX_ALBUM = 2;
	protected static final int INDEX_FOLDER = 3;
	protected static final int INDEX_FAV = 4;
	/**
	 * The popup's first option saves 0 and the second saves 1; mSortType is compared against these
	 * raw numbers.
	 */
	public static final int SORT_TYPE_LETTER = 0;
	public static final int SORT_TYPE_OTHER = 1;
	protected int mSortType = SORT_TYPE_LETTER;
	protected int mIndex = INDEX_ALLSONGS;
	protected LayoutInflater mInflater;

	protected ImageButton mTitleScan, mTitleEdit, mTitleSort;
	protected PopupWindow mSortTypeWindow;
	/**
	 * Copied into Song.from for each song built by getSongListForCursor.
	 */
	protected String mPlayType = "";
	/**
	 * Per instance and cleared in onDestroyView, so every view created shows the loading cell once.
	 */
	private boolean mInit = false;

	private LocalMainView mLocalMainView;

	/**
	 * The host view may be null; each use of it is guarded and skipped when null.
	 */
	public LocalTabBaseFragment(LocalMainView LocalMainView) {
		mLocalMainView = LocalMainView;
	}

	private LocalMainView getLocalMainView() {
		return mLocalMainView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Controllers are built here, before any view exists, so they are ready when
		// getSongsCursor or the loader needs them.
		mContext = getActivity();
		mLocalController = new LocalController(getActivity());
		mLocalPlaylistController = new LocalPlaylistController(getActivity());
		setPlayType();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mInflater = inflater;
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		mContentView = inflater.inflate(R.layout.ui_local_music_list_fragment,
				container, false);
		mListView = (ListView) findViewById(R.id.list);
		mBarTips = (RelativeLayout) findViewById(R.id.bar_layout);
		mAlphabetBar = (AlphabetIndexBar) findViewById(R.id.layout_indexbar);
		mLetter = (TextView) findViewById(R.id.letter);
		mLoadView = (CellListLoading) findViewById(R.id.loading);
		// Each newly created view reaches showLoadingDialog once.
		if (!mInit) {
			mInit = true;
			showLoadingDialog();
		}
		setFragmentCached();
		return mContentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mFactory.customListView(LayoutInflater.from(getActivity()));
		mAdapter = mFactory.createAdapter();
		mListView.setAdapter(mAdapter);
		// initLoader reuses an existing loader with this id rather than creating one, which is why
		// onDestroyView destroys it.
		getLoaderManager().initLoader(mFactory.getLoaderCallbackId(), null,
				mFactory.getLoaderCallback());
	}

	private View findViewById(int Resid) {
		return mContentView.findViewById(Resid);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only when storage is mounted; otherwise checkSdcard has already shown the notice
		// and closed the delete dialog.
		if (checkSdcard()) {
			refreshListView();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (mFactory != null) {
			// Pairs with the initLoader in onViewCreated, so a recreated view starts a fresh
			// loader instead of being handed the old one.
			this.getLoaderManager().destroyLoader(mFactory.getLoaderCallbackId());
		}
		mAdapter = null;
		mContentView = null;
		mHeaderView = null;
		mFootView = null;
		mListView = null;
		mFootText = null;
		mDeleteDialog = null;
		mLoadView = null;
		mAlphabetBar = null;
		mBarTips = null;
		mInit = false;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStorageChange(boolean mounted, Bundle exdata) {
		if (mounted) {
			refreshListView();
		} else {
			showNotificationView(mContext.getString(R.string.sdcard_unmounted));
		}
	}

	/**
	 * Footer text comes from the factory for the given count, or is blanked when no factory is
	 * set.
	 */
	protected void updateBottomBar(final int number) {
		if (mFactory != null) {
			mFootText.setText(mFactory.getFooterText(number));
		}else {
			mFootText.setText("");
		}
	}

	/**
	 * Called from onSortTypeSelected after the new type is saved; the loader is destroyed and
	 * recreated so it queries again, and the loading cell stays up until results arrive.
	 */
	public void onSortList(int sort_type) {
		if (mFactory != null) {
			this.getLoaderManager().destroyLoader(mFactory.getLoaderCallbackId());
		}
		this.getLoaderManager().initLoader(mFactory.getLoaderCallbackId(), null,
				mFactory.getLoaderCallback());
		showLoadingDialog();
	}

	/**
	 * Accepts null; any exception from close is printed and swallowed, so callers never see it.
	 */
	protected void closeCursor(Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike onSortList, this recreates the loader with a new callback from createLoaderCallback
	 * and leaves the loading cell hidden.
	 */
	protected void restartCursorLoader() {
		this.getLoaderManager().destroyLoader(mFactory.getLoaderCallbackId());
		this.getLoaderManager().initLoader(mFactory.getLoaderCallbackId(), null,
				mFactory.createLoaderCallback());

	}

	/**
	 * Forces the existing loader to reload instead of recreating it; does nothing when the
	 * fragment is detached or no loader with the factory's id exists.
	 */
	protected void refreshListView() {
		if (!isDetached()) {
			Loader loader = getLoaderManager().getLoader(mFactory.getLoaderCallbackId());
			if (loader != null) {
				Log.i("hugo_local",this+">>refreshListView ");
				getLoaderManager().getLoader(mFactory.getLoaderCallbackId()).forceLoad();
			}
		}
	}

	/**
	 * Returns whether storage is mounted; when it is not, it shows the notice and closes any open
	 * delete dialog as a side effect.
	 */
	private boolean checkSdcard() {
		boolean isSDCardMounted = EnvironmentUtilities.isSdcardMounted();
		if (!isSDCardMounted) {
			showNotificationView(mContext.getString(R.string.sdcard_unmounted));
			if (mDeleteDialog != null) {
				mDeleteDialog.dismiss();
			}
		}
		return isSDCardMounted;
	}

	/**
	 * The no-data tips are hidden only while storage is mounted, but the list is shown and the
	 * loading cell hidden either way.
	 */
	protected void showContentView() {
		boolean isSDCardMounted = EnvironmentUtilities.isSdcardMounted();
		if (isSDCardMounted) {

			if (getLocalMainView() != null) {
				getLocalMainView().hideNoDataTips();
			}

		}

		mListView.setVisibility(View.VISIBLE);
		dismissLoadingDialog();
	}

	/**
	 * Hides the alphabet bar and letter and lets the host show its empty text;
	 * dismissLoadingDialog then makes the list visible.
	 */
	protected void showEmptyText() {
		mAlphabetBar.setVisibility(View.GONE);
		mLetter.setVisibility(View.GONE);

		if (getLocalMainView() != null) {
			getLocalMainView().showEmptyText();
		}

		dismissLoadingDialog();
	}

	private void showNotificationView(final String text) {
		if ((getLocalMainView() != null)) {
			getLocalMainView().showNotificationView(text);
		}
		if (mDeleteDialog != null) {
			mDeleteDialog.dismiss();
		}
	}

	/**
	 * Returns null for a null cursor or any exception while reading, and an empty list for a
	 * cursor with zero rows, so null and empty mean different things here.
	 */
	protected ArrayList<Song> getSongListForCursor(Cursor c) {
		if ((c == null)) {
			return null;
		}

		try {
			ArrayList<Song> list = new ArrayList<Song>();
			int len = c.getCount();
			if ((c.getCount() > 0)) {
				for (int i = 0; i < len; i++) {
					// moveToPosition makes the starting cursor position irrelevant; the cursor is
					// left on the last row afterwards.
					c.moveToPosition(i);
					Song mSong = new Song();
					mSong.from = mPlayType;
					mSong.updateSongInfoFromLoaclCursor(c);
					list.add(mSong);
				}
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Selects rows whose columnname equals key, sorted by title_key ascending. The key travels as
	 * a selection argument, while columnname is concatenated into the clause, so it must be a real
	 * column name.
	 */
	protected Cursor getSongsCursor(final String columnname, final String key) {
		final StringBuilder where = new StringBuilder();
		final String[] cols = new String[] { "_id", "title", "title_key",
				"album", "duration", "artist", "have_high",
				"song_id", "all_rates", "_data" };
		final String sortOrder = "title_key" + " ASC ";
		String key_name = key;
		// "unknown album" / "unknown artist" display names map to the stored placeholder
		if ("\u672a\u77e5\u4e13\u8f91".equals(key_name)
				|| "\u672a\u77e5\u6b4c\u624b".equals(key_name)) {
			key_name = "<unknown>";
		}

		where.append(columnname + "=?");
		LogUtil.d(TAG, "+++getTracksCursor," + "where:" + where.toString());
		final String whereclause = where.toString();
		return mLocalController.query(TingMp3DB.MusicInfoColumns.getContentUri(), cols, whereclause, new String[] { key_name },
				sortOrder);
	}

	/**
	 * Reads the sort type for a raw preference key, whereas getCurrentSortType first maps a tab
	 * index to its key.
	 */
	public int getSortType(String key) {
		return PreferencesController.getPreferences(mContext).getLocalSortType(key);
	}

	/**
	 * Needs the views found in onCreateView, so it cannot run after onDestroyView has cleared
	 * them.
	 */
	protected void showLoadingDialog() {
		mLoadView.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		mLoadView.showLoading();
	}

	protected void dismissLoadingDialog() {
		mLoadView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs from onAttach, before any view exists; mPlayType is read later by getSongListForCursor.
	 */
	protected abstract void setPlayType();

	protected void gotoEditActivity() {
		LogController.createInstance(getActivity()).pvListClicked("edt");
		final Intent intent = new Intent();
		intent.setClass(getActivity(), EditActivity.class);
		// Opens EditActivity at the list-editing level after logging the click.
		intent.putExtra("local_edit_level", EditActivity.EDIT_EDIT_LIST);
		startActivity(intent);
	}

	protected void gotoScanActivity() {
		Intent scanIntent = new Intent(getActivity(), ScanActivity.class);
		startActivity(scanIntent);
	}

	protected void onSortClick() {
		// Closes any open popup first, because showSortTypeWindow replaces mSortTypeWindow and the
		// old window would otherwise stay on screen.
		dismissPopupWindow();
		showSortTypeWindow();
	}

	/************************ start sort **************************/
	private void showSortTypeWindow() {
		// Check mark drawn to the right of whichever option matches the saved sort type.
		Drawable d = mContext.getResources().getDrawable(R.drawable.localmusic_icon_sort_currentle);
		mSortTypeWindow = new PopupWindow(mInflater.inflate(R.layout.select_sort_type_popup_window, null),
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mSortTypeWindow.setAnimationStyle(R.style.AnimationFade);
		mSortTypeWindow.setOutsideTouchable(true);
		// With a background set, the outside-touch setting takes effect and a tap outside
		// dismisses the popup.
		mSortTypeWindow.setBackgroundDrawable(new ColorDrawable(0));
		mSortTypeWindow.setFocusable(true);
		View contentView = mSortTypeWindow.getContentView();
		// 0 marks the first option and 1 the second; any other stored value marks neither.
		mSortType = getCurrentSortType(mIndex);
		TextView sortOptionView = (TextView) contentView.findViewById(R.id.first_sort);
		sortOptionView.setText(getFirstSortTypeString(mIndex));
		if (mSortType == 0) {
			sortOptionView.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
			sortOptionView.setCompoundDrawablePadding(-10);
		} else {
			sortOptionView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}

		sortOptionView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSortTypeSelected(0);
			}
		});
		sortOptionView = (TextView) contentView.findViewById(R.id.second_sort);
		sortOptionView.setText(getSortTypeString(mIndex));
		if (mSortType == 1) {
			sortOptionView.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
			sortOptionView.setCompoundDrawablePadding(-10);
		} else {
			sortOptionView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}

		sortOptionView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSortTypeSelected(1);
			}
		});
		// With right gravity this is an offset from the right edge: the sort button's left for the
		// all-songs tab, otherwise 0.
		int right = 0;
		if (mIndex == INDEX_ALLSONGS) {
			right = mTitleSort.getLeft();
		}
		DisplayMetrics metrics = new DisplayMetrics();
		float density = UIMain.getUIMain().getResources().getDisplayMetrics().density;
		int barheight = mTitleSort.getHeight();
		int[] location = new int[2];
		mHeaderView.getLocationOnScreen(location);
		// y is the header's screen top plus 48dp; e.g. density 2.0 with the header at 100 px gives
		// 100 + 96 = 196. mHeaderView must be set by now.
		mSortTypeWindow.showAtLocation(mTitleSort, Gravity.TOP | Gravity.RIGHT, right, location[1] + (int) (48 * density));
	}

	/**
	 * Saves the choice for the current tab first, then closes the popup and reloads the list.
	 */
	private void onSortTypeSelected(int type) {
		setCurrentSortType(type, mIndex);
		dismissPopupWindow();
		onSortList(type);
	}

	private void dismissPopupWindow() {
		if (mSortTypeWindow != null && mSortTypeWindow.isShowing()) {
			mSortTypeWindow.dismiss();
		}
	}

	/**
	 * An unknown index falls back to the all-songs key; setCurrentSortType uses the same mapping,
	 * so reads and writes land on one key.
	 */
	private int getCurrentSortType(int postion) {
		String key = "allsongs_sort";
		switch (postion) {
		case INDEX_ALLSONGS:
			key = "allsongs_sort";
			break;
		case INDEX_ARTIST:
			key = "artist_sort";
			break;
		case INDEX_ALBUM:
			key = "album_sort";
			break;
		case INDEX_FOLDER:
			key = "folder_sort";
			break;
		case INDEX_FAV:
			key = "favsongs_sort";
			break;

		default:
			break;
		}
		return PreferencesController.getPreferences(mContext).getLocalSortType(key);
	}

	private void setCurrentSortType(int type, int positon) {
		String key = "allsongs_sort";
		switch (positon) {
		case INDEX_ALLSONGS:
			key = "allsongs_sort";
			break;
		case INDEX_ARTIST:
			key = "artist_sort";
			break;
		case INDEX_ALBUM:
			key = "album_sort";
			break;
		case INDEX_FOLDER:
			key = "folder_sort";
			break;
		case INDEX_FAV:
			key = "favsongs_sort";
			break;

		default:
			break;
		}
		PreferencesController.getPreferences(mContext).setLocalSortType(key, type);
	}

	/**
	 * Letter order for every tab except folder, which gets the folder label; an unknown index
	 * gives an empty string.
	 */
	private String getFirstSortTypeString(int postion) {
		String label = "";
		switch (postion) {
		case INDEX_ALLSONGS:
		case INDEX_ARTIST:
		case INDEX_ALBUM:
		case INDEX_FAV:
			label = getString(R.string.local_music_sort_type_letter);
			break;
		case INDEX_FOLDER:
			label = getString(R.string.local_music_sort_type_folder);
			break;

		default:
			break;
		}
		return label;
	}

	/**
	 * Date for all-songs and favourites, count for artist, album and folder; an unknown index
	 * gives an empty string.
	 */
	private String getSortTypeString(int postion) {
		String label = "";
		switch (postion) {
		case INDEX_ALLSONGS:
		case INDEX_FAV:
			label = getString(R.string.local_music_sort_type_date);
			break;
		case INDEX_ARTIST:
		case INDEX_ALBUM:
		case INDEX_FOLDER:
			label = getString(R.string.local_music_sort_type_count);
			break;

		default:
			break;
		}
		return label;
	}
	/************************ end sort **************************/

}
