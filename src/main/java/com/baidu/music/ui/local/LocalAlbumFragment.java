/*
 * Album tab of the local music list, built on LocalTabBaseFragment. onViewCreated installs
 * AlbumListViewFactory, the saved album sort type and INDEX_ALBUM before the base setup runs. The
 * factory's LocalAlbumCursorAdapter opens an album's song list on item click, and its menu adds
 * the album's songs to a playlist, plays them or deletes them. AlbumLoaderCallbacks queries album
 * rows from the TingMp3DB album URI in the current sort order, then pushes each result into the
 * adapter, the footer count and the header visibility.
 */
package com.baidu.music.ui.local;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.music.common.player.Song;
import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.home.view.LocalMainView;
import com.baidu.music.ui.local.adapter.LocalAlbumCursorAdapter;
import com.baidu.music.ui.local.list.AbstractLoaderCallbacks;
import com.baidu.music.ui.local.list.LocalListViewAbstractFactory;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;

public class LocalAlbumFragment extends LocalTabBaseFragment {
	/**
	 * Columns requested by AlbumLoaderCallbacks from the album content URI.
	 */
	static final String[] ALBUM_PROJECTION = new String[] {
			"_id", "album", "album_key",
			"number_of_tracks", "album_image", "artist" };

	private static final String TAG = "LocalAlbumFragment";

	public LocalAlbumFragment(LocalMainView mainView) {
		super(mainView);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mFactory = new AlbumListViewFactory();
		// The sort type is read under the "album_sort" key, and all three fields are set before
		// the super call.
		mSortType = getSortType("album_sort");
		mIndex = INDEX_ALBUM;
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onSortList(int sort_type) {
		// Choosing the current sort again returns without calling super. A new type is stored and
		// passed to the adapter before the base class handles it.
		if (mSortType != sort_type) {
			mSortType = sort_type;
			if (mAdapter != null) {
				LocalAlbumCursorAdapter adapter = (LocalAlbumCursorAdapter) mAdapter;
				adapter.setSortType(mSortType);
			}
		} else {
			return;
		}
		super.onSortList(sort_type);
	}

	private void addSongOfAlbumTo(String album) {
		// The display name "未知专辑" is mapped to the stored value "<unknown>" before the song ids
		// are fetched.
		album = "未知专辑".equals(album) ? "<unknown>" : album;
		long[] ids = mLocalController.getSongIDs(album, LocalController.ADD_FROM_ALBUM);
		mLocalPlaylistController.addSongIdToPlaylist(getActivity(), ids, "");
	}

	/**
	 * Asks for confirmation, then deletes by album name using the same "未知专辑" to "<unknown>"
	 * mapping. On success it refreshes the list and widgets; either way it shows a toast naming
	 * the album.
	 */
	private void deleteAllSongOfAlbum(final String album) {
		LogUtil.d(TAG, "+++delete,album;" + album);
		StringBuilder sb = new StringBuilder();
		sb.append("确定删除该专辑所有歌曲吗");
		mDeleteDialog = DialogUtils.getDeleteMessageDialog(
				getActivity(), "删除", sb.toString(),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mDeleteDialog != null) {
							mDeleteDialog.dismiss();
						}
						StringBuilder msg = new StringBuilder();
						if (mLocalController.delete("未知专辑".equals(album) ? "<unknown>" : album,
								LocalController.DELETE_ALBUM)) {
							msg.append("已经成功删除");
							msg.append("'").append(album).append("'");
							refreshListView();
							MusicUtils.notifyWidgetUpdate();
						} else {
							msg.append("'").append(album).append("删除失败");
						}
						ToastUtils.showShortToast(getActivity(),
								msg.toString());
					}
				},
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mDeleteDialog != null) {
							mDeleteDialog.dismiss();
						}
					}
				});
		mDeleteDialog.show();
	}

	private void playMusicFromALbum(String album) {
		// The cursor is read into a Song list and closed before playback starts at index 0, then
		// the "com.ixderex.mp3.check_player" broadcast is sent.
		Cursor cursor = getSongsCursorOfAlbum(album);
		ArrayList<Song> list = getSongListForCursor(cursor);
		closeCursor(cursor);
		MusicPlayServiceController.playAllLocal(getActivity(),
				list, 0, false);
		Intent intent = new Intent("com.ixderex.mp3.check_player");
		mContext.sendBroadcast(intent);
	}

	private Cursor getSongsCursorOfAlbum(String album) {
		return getSongsCursor("album", album);
	}

	class AlbumListViewFactory extends LocalListViewAbstractFactory {
		@Override
		public CursorAdapter createAdapter() {
			LocalAlbumCursorAdapter adapter = new LocalAlbumCursorAdapter(
					mContext, null, true);
			adapter.setImageFetcher(mImageFetcher);
			adapter.setSortType(mSortType);
			// Tapping an album opens LocalSongListFragment of TYPE_ALBUM for that name through
			// UIMain.onShow.
			adapter.setOnItemClickListener(new LocalAlbumCursorAdapter.OnItemClickListener() {
				@Override
				public void onItemClicked(String albumName) {
					Fragment fragment = LocalSongListFragment.newInstance(
							LocalSongListFragment.TYPE_ALBUM, albumName);
					((UIMain) getActivity()).onShow(fragment, true, null);
				}
			});
			adapter.setOnMenuClickListener(new LocalAlbumCursorAdapter.OnMenuClickListener() {

				@Override
				public void onAddtoClicked(String albumName) {
					addSongOfAlbumTo(albumName);
				}

				@Override
				public void onPlayClicked(String albumName) {
					playMusicFromALbum(albumName);
				}

				@Override
				public void onDeleteClicked(String albumName) {
					deleteAllSongOfAlbum(albumName);
				}
			});
			return adapter;
		}

		@Override
		public AbstractLoaderCallbacks createLoaderCallback() {
			return new AlbumLoaderCallbacks();
		}

		@Override
		public int getLoaderCallbackId() {
			// Fixed loader id used for the album list.
			return 1;
		}

		@Override
		public View customListView(LayoutInflater inflater) {
			// The header shows the scan and sort buttons but hides edit and random-play. It stays
			// hidden until onDataChanged receives data, and a footer is added to hold the album
			// count.
			mHeaderView = super.customListView(inflater);
			mHeaderView.findViewById(R.id.head_toolbar).setVisibility(View.VISIBLE);
			mTitleScan = (ImageButton) mHeaderView
					.findViewById(R.id.title_bar_scan);
			mTitleSort = (ImageButton) mHeaderView
					.findViewById(R.id.title_bar_sort);
			mTitleEdit = (ImageButton) mHeaderView
					.findViewById(R.id.title_bar_edit);
			mTitleScan.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					gotoScanActivity();
				}
			});
			mTitleSort.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onSortClick();

				}
			});
			mTitleEdit.setVisibility(View.GONE);
			TextView randomPlayText = (TextView) mHeaderView
					.findViewById(R.id.header_random_play_text);
			randomPlayText.setVisibility(View.GONE);
			mHeaderView.setVisibility(View.GONE);
			mListView.addHeaderView(mHeaderView);

			mFootView = mInflater.inflate(R.layout.local_bottom_bar, null);
			mFootText = (TextView) mFootView
					.findViewById(R.id.bottom_bar_title);
			mListView.addFooterView(mFootView);
			return null;
		}

		@Override
		public String getFooterText(int count) {
			// A count of 12 gives "12张专辑".
			return new StringBuilder(String.valueOf(count)).append(
					"张专辑").toString();
		}

		@Override
		public int getTitle() {
			return R.string.local_title_album;
		}
	}

	class AlbumLoaderCallbacks extends AbstractLoaderCallbacks {

		@Override
		protected CursorLoader createCursorLoader() {
			String sortLetter = "album_key ASC ";
			String sortCount = "number_of_tracks DESC ";
			// SORT_TYPE_LETTER orders by album key, ascending. Any other value orders by track
			// count, descending.
			String sortOrder = (mSortType == SORT_TYPE_LETTER ? sortLetter : sortCount);
			return new CursorLoader(getActivity().getApplicationContext(),
					TingMp3DB.AlbumColumns.getContentUri(), ALBUM_PROJECTION, null,
					null, sortOrder);
		}

		@Override
		protected String getEmptyText() {
			return "本地专辑为空";
		}

		@Override
		protected void onDataChanged(Cursor data) {
			// Results that arrive before mInited is set are ignored. Otherwise the cursor is
			// swapped in, the footer count is updated and the header is revealed.
			if (mInited) {
				mAdapter.swapCursor(data);
				updateBottomBar(data.getCount());
				if (mHeaderView != null) {
					mHeaderView.setVisibility(View.VISIBLE);
				}
				showContentView();
			}
		}

		@Override
		protected void onDataReseted() {
			// Drops the adapter's cursor when the loader resets, if an adapter exists.
			if (mAdapter != null) {
				mAdapter.swapCursor(null);
			}
		}

		@Override
		protected void onNoData() {
			// The empty text is shown only once the fragment is initialised.
			if (mInited) {
				showEmptyText();
			}
		}

	}
	
	@Override
	protected void setPlayType() {
		this.mPlayType = "lalm";
	}
}
