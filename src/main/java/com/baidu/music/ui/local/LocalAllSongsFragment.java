/*
 * Lists every local song from a content provider through a CursorLoader, ordered by title letter
 * or by date added, and drives an alphabet index bar beside the list. SongLoaderCallbacks builds
 * the query, and onDataChanged swaps the cursor into a LocalAllSongsCursorAdapter, rebuilds its
 * letter sections and decides whether the bar may appear at all (mCanShowBar). List touches,
 * scrolls and bar touches show the bar, and mHandler hides it after a delay and keeps its
 * highlighted letter in step with the list. Row taps play the song, and the row menu can set a
 * ringtone, delete the song or add it to a playlist.
 */
package com.baidu.music.ui.local;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.CursorAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.music.common.player.Song;
import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.AlphabetIndexBar.OnAlphabetIndexBar;
import com.baidu.music.common.widget.AlphabetIndexView;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.service.MusicPlayService;
import com.baidu.music.ui.home.view.LocalMainView;
import com.baidu.music.ui.local.adapter.LocalAllSongsCursorAdapter;
import com.baidu.music.ui.local.list.AbstractLoaderCallbacks;
import com.baidu.music.ui.local.list.LocalListViewAbstractFactory;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;
import java.util.List;

public class LocalAllSongsFragment extends LocalTabBaseFragment implements
		OnScrollListener, OnAlphabetIndexBar {
	private static final String TAG = "LocalSongsFragment";

	/**
	 * Message codes for mHandler: hides are posted BAR_SHOW_DURATION (1500 ms) after the request,
	 * and position updates 100 ms after each scroll callback.
	 */
	private final int MSG_HIDE_ALPHABET_BAR = 1;
	private final int MSG_UPDATE_ALPHABET_BAR = 2;
	/**
	 * The bar is enabled only when the cursor has at least this many rows, there are two or more
	 * sections and the sort is by letter.
	 */
	private final int MIN_SONG_COUNT = 10;
	private final int BAR_SHOW_DURATION = 1500;
	/**
	 * Vertical travel in pixels, summed since ACTION_DOWN, that a touch in the right-edge strip
	 * must pass before it is handed to the bar.
	 */
	private final int TOUCH_MIN_LENGTH = 20;
	/**
	 * Touches right of this fraction of screen width count as bar touches, e.g. a 1080 px wide
	 * screen gives mBarWidth 945.
	 */
	private final double TOUCH_X_MIN_RATIO = 0.875;
	/**
	 * True while a finger is down on the bar, so onScroll skips queuing updates while the bar
	 * itself moves the list.
	 */
	private boolean mBarFling = false;
	private int mBarWidth = 0;
	/**
	 * Makes the bar show once after the first letter-order load following view creation or a
	 * re-sort.
	 */
	private boolean mInitFragment = true;
	private boolean mCanShowBar = false;
	/**
	 * Delayed messages are dropped while mInited is false, so a hide or update arriving after
	 * teardown touches no views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!mInited) {
				return;
			}
			switch (msg.what) {
			case MSG_HIDE_ALPHABET_BAR:
				doHideLettersBar();
				return;

			case MSG_UPDATE_ALPHABET_BAR:
				Integer firstVisibleItem = (Integer) msg.obj;
				// The list has a header view at position 0, so list position minus one is the
				// adapter position.
				setAlphabetItem(firstVisibleItem - 1);
				return;
			}
		}

	};

	public LocalAllSongsFragment(LocalMainView mainView) {
		super(mainView);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mFactory = new SongListViewFactory();
		mSortType = getSortType("allsongs_sort");
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		// mBarWidth is the x threshold for the edge strip that onTouch checks.
		mBarWidth = (int) (width * TOUCH_X_MIN_RATIO);
		mIndex = INDEX_ALLSONGS;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mListView.setOnScrollListener(this);
		mListView.setOnTouchListener(new View.OnTouchListener() {
			private int length_y = 0;
			private int last_y = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;

				int x = (int) event.getX();
				int y = (int) event.getY();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					showLettersBar();
					LogUtil.e("alphabar", "ACTION_DOWN showLettersBar");
					length_y = 0;
					last_y = y;
					break;
				case MotionEvent.ACTION_MOVE:
					// Adds absolute vertical movement between events, e.g. moves of 10 px and then
					// 15 px give 25, which passes the limit of 20.
					length_y += Math.abs(last_y - y);
					last_y = y;
					break;

				case MotionEvent.ACTION_UP:
					hideLetterView();
					hideLettersBar();
					break;

				default:
					break;
				}
				// ACTION_DOWN resets length_y to 0, so it is never forwarded. Forwarding starts
				// with the first move past the limit right of mBarWidth, and a matching ACTION_UP
				// is forwarded too. Returning true consumes the event, so the list does not handle
				// it.
				if (x > mBarWidth && length_y > TOUCH_MIN_LENGTH) {
					LogUtil.e("alphabar", "x showLettersBar");
					showLettersBar();
					showLetterView();
					mAlphabetBar.onTouch(event);
					handled = true;
				}

				return handled;
			}
		});
		mInitFragment = true;
		return mContentView;
	}

	@Override
	public void onDestroyView() {
		// Unregisters before the base class tears down the view, so the bar stops calling back
		// into this fragment.
		mAlphabetBar.unregisterCallback(this);
		super.onDestroyView();
	}

	// call back from alphabetBar.
	@Override
	public void onIndexBarTouch(AlphabetIndexView view, MotionEvent event) {
		// Pressing shows the bar and the big letter and sets mBarFling. Moving only refreshes the
		// bar. Releasing clears mBarFling and schedules the hide.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			showLettersBar();
			showLetterView();
			mBarFling = true;
			break;
		case MotionEvent.ACTION_MOVE:
			showLettersBar();
			break;
		case MotionEvent.ACTION_UP:
			mBarFling = false;
			hideLetterView();
			hideLettersBar();
			break;
		}
	}

	// call back from alphabetBar.
	@Override
	public void onIndexChange(AlphabetIndexView view) {
		// Maps the touched letter to a section number and then to that section's first adapter
		// position. The +1 skips the list header.
		String tag = view.getTagText();
		LocalAllSongsCursorAdapter adapter = (LocalAllSongsCursorAdapter) mAdapter;
		int index = adapter.getSectionNumber(tag);
		int pos = adapter.getPositionForSection(index);
		mListView.setSelection(pos + 1);
		mLetter.setText(tag);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Each scroll callback queues its own delayed update, and earlier ones are not removed, so
		// several may run in turn.
		if (!mBarFling) {
			Message msg = mHandler.obtainMessage(MSG_UPDATE_ALPHABET_BAR,
					firstVisibleItem);
			mHandler.sendMessageDelayed(msg, 100);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		try {
			switch (scrollState) {
			// On idle, the big letter hides now and the bar hides after BAR_SHOW_DURATION.
			case OnScrollListener.SCROLL_STATE_IDLE:
				hideLetterView();
				hideLettersBar();
				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				showLettersBar();
				LogUtil.e("alphabar", "SCROLL showLettersBar");
				break;
			case OnScrollListener.SCROLL_STATE_FLING:
				showLettersBar();
				LogUtil.e("alphabar", "fling showLettersBar");
				break;
			default:
				break;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// show lettersBar and cancel a pending hide
	public void showLettersBar() {
		// Clearing pending hides keeps the bar up while interaction continues. The next
		// hideLettersBar starts a fresh 1500 ms timer.
		mHandler.removeMessages(MSG_HIDE_ALPHABET_BAR);
		// The bar is shown only in letter order and only once onDataChanged has
		// allowed it through mCanShowBar.
		if (!isBarShown() && mSortType == SORT_TYPE_LETTER && mCanShowBar) {
			mAlphabetBar.setVisibility(View.VISIBLE);
		}
	}

	// hide lettersbar after BAR_SHOW_DURATION
	public void hideLettersBar() {
		LogUtil.e("alphabar", "send msg showLettersBar");
		// Pending hides are cleared only by showLettersBar, so when several are queued the
		// earliest one decides when the bar disappears.
		Message msg = mHandler.obtainMessage(MSG_HIDE_ALPHABET_BAR);
		mHandler.sendMessageDelayed(msg, BAR_SHOW_DURATION);
	}

	public void showLetterView() {
		// The big letter is shown only while the bar itself is visible.
		if (isBarShown() && mLetter != null) {
			mLetter.setVisibility(View.VISIBLE);
		}
	}

	public void hideLetterView() {
		if (isBarShown() && mLetter != null) {
			mLetter.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSortList(int sort_type) {
		// Choosing the current sort again does nothing.
		if (mSortType == sort_type) {
			return;
		}
		mSortType = sort_type;
		if (mAdapter != null) {
			LocalAllSongsCursorAdapter adapter = (LocalAllSongsCursorAdapter) mAdapter;
			adapter.setSortType(mSortType);
		}
		// Any sort other than letter order is by date added, where letter sections do not apply,
		// so the bar is hidden right away.
		if (mSortType != SORT_TYPE_LETTER) {
			mAlphabetBar.setVisibility(View.GONE);
		}
		// Sort type and adapter are updated before the base class handles the sort. The reset lets
		// the bar show once when the reloaded letter-order list arrives.
		mInitFragment = true;
		super.onSortList(sort_type);

		if (mSortType == SORT_TYPE_LETTER) {
			// Logs "sa" for letter order and "st" for any other sort.
			LogController.createInstance().pvListClicked("sa");
		} else {
			LogController.createInstance().pvListClicked("st");
		}
	}

	private void doHideLettersBar() {
		try {
			if (isBarShown()) {
				LogUtil.e("alphabar", "do_hidelettersBar1");
				LogUtil.e("alphabar", "do_hidelettersBar2");
				// Visibility is set to GONE first, then the disappear animation plays on the bar
				// and the big letter is hidden.
				mAlphabetBar.setVisibility(View.GONE);
				Animation animation = AnimationUtils.loadAnimation(mContext,
						R.anim.popup_disappear);
				mAlphabetBar.startAnimation(animation);
				mLetter.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// update the alphabet bar to the current list position
	private void setAlphabetItem(int listIndex) {
		// A section of -1 means the position belongs to no section, and the bar keeps its current
		// letter.
		if (isBarShown() && mAdapter != null) {
			LocalAllSongsCursorAdapter adapter = (LocalAllSongsCursorAdapter) mAdapter;
			int section = adapter.getSectionForPosition(listIndex);
			if (section == -1) {
				return;
			}
			String tag = adapter.getSectionText(section);
			if (!StringUtils.isEmpty(tag)) {
				mAlphabetBar.setCurrentItem(tag);
			}
		}
	}

	private boolean isBarShown() {
		return mAlphabetBar.isShown();
	}

	/**
	 * Shows a confirm dialog. Confirming deletes the row through mLocalController and then toasts
	 * success or failure, naming artist and track. Only success refreshes the widget.
	 */
	private void deleteSong(final long localId, final String tackname,
			final String artist) {
		LogUtil.d(TAG, "+++delete,localId;" + localId);
		StringBuilder sb = new StringBuilder();
		sb.append("确定要删除");
		sb.append("'");
		sb.append(tackname).append("'吗?");
		mDeleteDialog = DialogUtils.getDeleteMessageDialog(getActivity(), "删除",
				sb.toString(), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mDeleteDialog != null) {
							mDeleteDialog.dismiss();
						}
						StringBuilder msg = new StringBuilder();
						if (mLocalController.delete(localId)) {
							msg.append("已经成功删除");
							msg.append("'");
							msg.append(artist).append("-");
							msg.append(tackname).append("'");
							MusicUtils.notifyWidgetUpdate();
						} else {
							msg.append("'");
							msg.append(artist).append("-");
							msg.append(tackname).append("'");
							msg.append("删除失败");
						}
						ToastUtils
								.showShortToast(getActivity(), msg.toString());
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

	protected void randomPlay() {
		// Starts shuffled playback of the whole list at position 0, skipping the id search.
		playMusic(0, true);
	}

	private void playMusic(long localId, boolean force_shuffle) {
		LogUtil.d(TAG, "+++playMusic,localId;" + localId);
		MusicPlayService.LOCAL_FROM = "la";
		// The queue is built from the adapter's current cursor. A null or empty list gives a toast
		// and nothing plays.
		ArrayList<Song> songlist = getSongListForCursor(mAdapter.getCursor());
		int size = songlist == null ? 0 : songlist.size();
		if (songlist == null || size == 0) {
			ToastUtils.showShortToast(getActivity(), "播放列表为空");
			return;
		}

		int position = -1;

		// Linear search for the song whose dbId matches. If none matches, position stays -1 and
		// nothing is played or broadcast.
		if (!force_shuffle) {
			for (int i = 0; i < size; i++) {
				Song song = songlist.get(i);
				if (localId == song.dbId) {
					position = i;
					break;
				}
			}
		} else {
			position = 0;
		}
		if (position >= 0) {
			LogUtil.i(TAG, "+++playMusic,localId;" + localId);
			MusicPlayServiceController.playAllLocal(getActivity(), songlist, position,
					force_shuffle);
			// Sent only after playback was requested.
			Intent i = new Intent("com.ixderex.mp3.check_player");
			mContext.sendBroadcast(i);
		}
	}

	@Override
	public void onPlayStateChange(String what, Bundle data) {
		if (!mInited) {
			return;
		}
		// Only these two actions redraw rows, so other player events leave the list untouched.
		if (what.equals("com.ixderex.mp3.playinfo_changed")
				|| what.equals("com.ixderex.mp3.playing_state_changed")) {
			refreshListView();
		}
	}

	@Override
	protected void setPlayType() {
		mPlayType = "la";
	}

	/**
	 * Supplies the adapter, loader callbacks, loader id, title, footer text and header/footer
	 * views that the base list setup uses.
	 */
	class SongListViewFactory extends LocalListViewAbstractFactory {
		@Override
		public CursorAdapter createAdapter() {
			// Created without a cursor. The data arrives later through onDataChanged.
			LocalAllSongsCursorAdapter adapter = new LocalAllSongsCursorAdapter(
					mContext, null, true);
			adapter.setSortType(mSortType);
			adapter.setOnItemClickListener(new LocalAllSongsCursorAdapter.OnItemClickListener() {
				@Override
				public void onItemClicked(long id) {
					playMusic(id, false);
				}
			});
			adapter.setOnMenuClickListener(new LocalAllSongsCursorAdapter.OnMenuClickListener() {
				@Override
				public void onSetRingtoneClicked(long id) {
					mLocalController.setRingtoneFromLocal(id);
				}

				@Override
				public void onDeleteClicked(long id, String track, String artist) {
					deleteSong(id, track, artist);
				}

				@Override
				public void onAddtoClicked(long id) {
					mLocalPlaylistController.addSongIdToPlaylist(getActivity(),
							id, "");

				}
			});
			return adapter;
		}

		@Override
		public AbstractLoaderCallbacks createLoaderCallback() {
			return new SongLoaderCallbacks();
		}

		@Override
		public int getLoaderCallbackId() {
			return 4;
		}

		@Override
		public int getTitle() {
			return R.string.local_title_song;
		}

		@Override
		public String getFooterText(int count) {
			// For example, a count of 25 gives "25首歌曲".
			return new StringBuilder(String.valueOf(count)).append("首歌曲").toString();
		}

		@Override
		public View customListView(LayoutInflater layoutInflater) {
			// The header is added before the footer and occupies list position 0, which is why
			// position math elsewhere adds or subtracts one. It stays hidden until onDataChanged
			// makes it visible.
			mHeaderView = super.customListView(layoutInflater);
			mHeaderView.findViewById(R.id.head_toolbar).setVisibility(
					View.VISIBLE);
			mTitleScan = (ImageButton) mHeaderView
					.findViewById(R.id.title_bar_scan);
			mTitleSort = (ImageButton) mHeaderView
					.findViewById(R.id.title_bar_sort);
			mTitleEdit = (ImageButton) mHeaderView
					.findViewById(R.id.title_bar_edit);

			mTitleScan.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					gotoScanActivity();
				}
			});
			mTitleSort.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onSortClick();
				}
			});
			mTitleEdit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					gotoEditActivity();
				}
			});
			TextView tv = (TextView) mHeaderView
					.findViewById(R.id.header_random_play_text);
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					randomPlay();
				}
			});
			mHeaderView.setVisibility(View.GONE);
			mListView.addHeaderView(mHeaderView);

			mFootView = mInflater.inflate(R.layout.local_bottom_bar, null);
			mFootText = (TextView) mFootView.findViewById(R.id.bottom_bar_title);
			mListView.addFooterView(mFootView);
			return mHeaderView;
		}
	}

	/**
	 * Columns read for each row. The cursor adapter and getSongListForCursor depend on these
	 * names.
	 */
	static final String[] SONG_PROJECTION = new String[] { "_id",
			"title", "title_key",
			"duration", "artist",
			"album", "_size",
			"data_from", "is_played",
			"title_letter", "date_added",
			"have_high", "all_rates", "song_id",
			"_data"

	};

	class SongLoaderCallbacks extends AbstractLoaderCallbacks {
		@Override
		protected CursorLoader createCursorLoader() {
			// query local song
			String sortLetter = "UPPER(title_key) ASC ";
			// SORT_TYPE_LETTER gives upper-cased title_key ascending, so case does not split
			// letters. Any other value gives newest date_added first.
			String sortDate = "date_added DESC ";
			// SORT_TYPE_LETTER orders by upper-cased title_key ascending; any other value orders by
			// date_added, newest first.
			String sortOrder = mSortType == SORT_TYPE_LETTER ? sortLetter
					: sortDate;
			return new CursorLoader(getActivity().getApplicationContext(),
					TingMp3DB.MusicInfoColumns.getContentUri(), SONG_PROJECTION, null,
					null, sortOrder);
		}

		@Override
		protected String getEmptyText() {
			return "本地歌曲为空";
		}

		@Override
		protected void onDataChanged(Cursor data) {
			if (!mInited) {
				return;
			}
			mAdapter.swapCursor(data);
			LocalAllSongsCursorAdapter adapter = (LocalAllSongsCursorAdapter) mAdapter;
			adapter.updateSections(data);
			List<String> sections = adapter.getSectionList();
			// For example, 12 songs in letter order with sections A and B enable the bar. 9 songs,
			// one section or a date sort hide it and unregister the callback.
			if (data.getCount() >= MIN_SONG_COUNT && sections.size() >= 2
					&& mSortType == SORT_TYPE_LETTER) {
				// init alphabet bar
				mAlphabetBar.initialization(sections);
				mAlphabetBar.registerCallback(LocalAllSongsFragment.this);
				// Highlights the letter for the first visible row, minus one for the header.
				setAlphabetItem(mListView.getFirstVisiblePosition() - 1);
				// Shows the bar only on the first qualifying load after view creation or a
				// re-sort, not on every reload.
				if (mInitFragment) {
					showLettersBar();
					mInitFragment = false;
				}
				mCanShowBar = true;
			} else {
				mCanShowBar = false;
				mAlphabetBar.setVisibility(View.GONE);
				mAlphabetBar.unregisterCallback(LocalAllSongsFragment.this);
			}
			updateBottomBar(data.getCount());

			if (null != mHeaderView) {
				mHeaderView.setVisibility(View.VISIBLE);
			}

			showContentView();
		}

		@Override
		protected void onDataReseted() {
			if (!mInited) {
				return;
			}
			// Drops the adapter's hold on the cursor the loader is resetting.
			mAdapter.swapCursor(null);
		}

		@Override
		protected void onNoData() {
			if (!mInited) {
				return;
			}
			// With no data the empty text is shown and the bar stops sending callbacks.
			showEmptyText();
			mAlphabetBar.unregisterCallback(LocalAllSongsFragment.this);
		}

	}

}
