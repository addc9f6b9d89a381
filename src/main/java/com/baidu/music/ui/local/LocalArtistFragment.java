/*
 * Shows the device's local artists as a list tab. onViewCreated installs an ArtistListViewFactory,
 * the saved "artist_sort" order and INDEX_ARTIST before the base setup runs. The factory supplies
 * the adapter with its click and menu handlers, the header and footer, the title and an
 * ArtistLoaderCallbacks that queries the artist table. Those callbacks push each loaded cursor
 * into the shared mAdapter. Row taps open a song list for the artist, and the row menu plays,
 * deletes or adds to a playlist every song of that artist.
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
import android.view.View.OnClickListener;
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
import com.baidu.music.ui.local.adapter.LocalArtistCursorAdapter;
import com.baidu.music.ui.local.adapter.LocalArtistCursorAdapter.OnItemClickListener;
import com.baidu.music.ui.local.adapter.LocalArtistCursorAdapter.OnMenuClickListener;
import com.baidu.music.ui.local.list.AbstractLoaderCallbacks;
import com.baidu.music.ui.local.list.LocalListViewAbstractFactory;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;

public class LocalArtistFragment extends LocalTabBaseFragment {

	/**
	 * Columns read from the artist table; the trailing index comments give each column's position
	 * in a loaded cursor row.
	 */
	static final String[] ARTIST_PROJECTION = new String[] {
		   "_id", //0					
		   "artist", // 1			
		   "artist_key", // 2		   				
		   "number_of_tracks", // 3						
	};

	public LocalArtistFragment(LocalMainView mainView) {
		super(mainView);
	}

	private static final String TAG = "LocalArtistFragment";
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// These fields are set ahead of the super call, so anything the base setup reads from them
		// already holds the artist-tab values.
		mFactory = new ArtistListViewFactory();	
		mSortType = getSortType("artist_sort");
		mIndex = INDEX_ARTIST;
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onSortList(int sort_type){
		// A repeat of the current sort type does nothing; a new one goes to the adapter first and
		// is also what createCursorLoader reads when choosing the query order.
		if(mSortType != sort_type) {
			mSortType = sort_type;
			
			if (mAdapter != null) {
				LocalArtistCursorAdapter adapter = (LocalArtistCursorAdapter) mAdapter;
				adapter.setSortType(mSortType);
			}
			super.onSortList(sort_type);
		}
	}

	/**
	 * The cursor is copied into a Song list and closed before playback starts at index 0 with
	 * shuffle off; the broadcast goes out after the play request.
	 */
	private void playMusicFromArtist(String artist) {
		Cursor c = getSongsCursorOfArtist(artist);
		ArrayList<Song> list = getSongListForCursor(c);
		closeCursor(c);
		MusicPlayServiceController.playAllLocal(getActivity(), list, 0, false);
		
		//发送广播，通知前进播放已经更换
		Intent i = new Intent("com.ixderex.mp3.check_player");
		mContext.sendBroadcast(i);
	}

	private Cursor getSongsCursorOfArtist(String artist) {
		
		return getSongsCursor("artist", artist);
	}

	private void deleteAllSongOfArtist(final String artistName) {
		LogUtil.d(TAG, "+++delete,artist;"+artistName);
		final StringBuilder msg = new StringBuilder();
		msg.append("确定删除该歌手所有歌曲吗");
		
		// The same StringBuilder first holds the confirmation prompt, then is cleared to hold the
		// result toast. The label "未知歌手" is mapped to "<unknown>" only for the delete call, so the
		// toast still shows the label, e.g. "已经成功删除'未知歌手'".
		mDeleteDialog= DialogUtils.getDeleteMessageDialog(getActivity(), "删除", msg.toString(), new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mDeleteDialog != null){
					mDeleteDialog.dismiss();
				}
				//删除赋值StringBuilder
				msg.setLength(0);

				// 执行删除动作
				if (mLocalController.delete("未知歌手".equals(artistName) ? "<unknown>" : artistName,
						LocalController.DELETE_ARTIEST)) {
					// Only on success is the list refreshed and the widget notified; a failure
					// leaves the list untouched and just shows the toast.
					msg.append("已经成功删除");
					msg.append("'");
					msg.append(artistName);
					msg.append("'");
					// 通知刷新
					refreshListView();
					MusicUtils.notifyWidgetUpdate();
				} else {
					msg.append("'");
					msg.append(artistName);
					msg.append("删除失败");
				}
				
				ToastUtils.showShortToast(getActivity(), msg.toString());
			}
		},new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(mDeleteDialog != null){
					mDeleteDialog.dismiss();
				}
				
			}
			
		});
		// mDeleteDialog is a shared field, and both button listeners dismiss through it, so it
		// must be assigned before show is called.
		mDeleteDialog.show();

	}

	private void addSongOfArtistTo(String artist) {
		long songIDs[] ;
		String artistName =artist;
		// The adapter shows "未知歌手" as a label, but the ID lookup needs "<unknown>", so the label
		// is mapped first, as delete does. Play passes the label on to getSongsCursor, which maps it.
		if("未知歌手".equals(artist))
			artistName = "<unknown>";
		
		songIDs = mLocalController.getSongIDs(artistName,LocalController.ADD_FROM_ARTIST);
		mLocalPlaylistController.addSongIdToPlaylist(getActivity(), songIDs, "");

	}
	
	/**
	 * Hands the base list setup everything specific to the artist tab: adapter, header and footer,
	 * title, footer text and loader callbacks.
	 */
	class ArtistListViewFactory extends LocalListViewAbstractFactory {

		@Override
		public CursorAdapter createAdapter() {
			
			final LocalArtistCursorAdapter adapter = new LocalArtistCursorAdapter(
					mContext, null, true);

			adapter.setImageFetcher(mImageFetcher);
			adapter.setSortType(mSortType);
			adapter.setOnItemClickListener(new OnItemClickListener() {
				
				@Override
				public void onItemClicked(String artist) {
					
					Fragment f;
					// Both branches pass the string unchanged, so the unknown-artist label reaches
					// LocalSongListFragment as "未知歌手" itself.
					if("未知歌手".equals(artist))
						f = LocalSongListFragment.newInstance(
							LocalSongListFragment.TYPE_ARTIST, "未知歌手");
					else
						f = LocalSongListFragment.newInstance(
								LocalSongListFragment.TYPE_ARTIST, artist);
					((UIMain)getActivity()).onShow(f, true, null);

				}
			});
			
			adapter.setOnMenuClickListener(new OnMenuClickListener() {
				
				@Override
				public void onPlayClicked(String artist) {
					playMusicFromArtist(artist);
					
				}
				
				@Override
				public void onDeleteClicked(String artist) {
					deleteAllSongOfArtist(artist);	
				}
				
				@Override
				public void onAddtoClicked(String artist) {
					addSongOfArtistTo(artist);
					
				}
			});

			return adapter;
		}

		@Override
		public View customListView(LayoutInflater inflater) {
			// The header shows scan and sort only; edit and the random-play text are hidden. It
			// starts GONE and becomes visible in onDataChanged once data arrives.
			mHeaderView = super.customListView(inflater);
			mHeaderView.findViewById(R.id.head_toolbar).setVisibility(View.VISIBLE);
			mTitleScan = (ImageButton) mHeaderView.findViewById(R.id.title_bar_scan);
			mTitleSort = (ImageButton) mHeaderView.findViewById(R.id.title_bar_sort);
			mTitleEdit = (ImageButton) mHeaderView.findViewById(R.id.title_bar_edit);
			
			
			//设置各项事件监听
			mTitleScan.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					gotoScanActivity();
					
				}
			});
			mTitleSort.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onSortClick();
				}
			});
			mTitleEdit.setVisibility(View.GONE);
			
			TextView randomPlayText = (TextView) mHeaderView.findViewById(R.id.header_random_play_text);
			randomPlayText.setVisibility(View.GONE);
			
			mHeaderView.setVisibility(View.GONE);
			mListView.addHeaderView(mHeaderView);
			
			
			mFootView = mInflater.inflate(R.layout.local_bottom_bar, null);
			mFootText = (TextView) mFootView.findViewById(R.id.bottom_bar_title);
			mListView.addFooterView(mFootView); 
			// Header and footer are added to mListView here, and null is returned instead of the
			// header.
			return null;
		}

		@Override
		public String getFooterText(int size) {
			// For example, a size of 12 gives "12位歌手".
			return new StringBuilder().append(size).append("位歌手").toString();
		}

		@Override
		public int getTitle() {
			return R.string.local_title_artist;
		}

		@Override
		public AbstractLoaderCallbacks createLoaderCallback() {
			return new ArtistLoaderCallbacks();
		}

		@Override
		public int getLoaderCallbackId() {
			// Loader id 2 keeps this tab's loader apart from other tabs', such as the favourites
			// tab's id 4.
			return 2;
		}
		
	}

	/**
	 * Each callback acts only once mInited is true; results that arrive earlier are dropped.
	 */
	class ArtistLoaderCallbacks extends AbstractLoaderCallbacks {

		@Override
		protected CursorLoader createCursorLoader() {
			
			String sortOrder ;
			String sortLetter = "artist_key ASC ";
			String sortCount = "number_of_tracks DESC ";
			// SORT_TYPE_LETTER sorts alphabetically by artist_key; any other value puts artists
			// with the most tracks first.
			sortOrder = (mSortType == SORT_TYPE_LETTER) ? sortLetter : sortCount;
			return new CursorLoader(getActivity().getApplicationContext(),
					TingMp3DB.ArtistColumns.getContentUri(), ARTIST_PROJECTION, null, null, sortOrder);
		}

		@Override
		protected String getEmptyText() {
			return "本地歌手为空";
		}

		@Override
		protected void onDataChanged(Cursor cursor) {
			
			if(mInited){
				mAdapter.swapCursor(cursor);
				// The footer count comes from the cursor's row count, i.e. the number of artists.
				updateBottomBar(cursor.getCount());
				if(mHeaderView != null)
					mHeaderView.setVisibility(View.VISIBLE);
				showContentView();
			}
		}

		@Override
		protected void onDataReseted() {
			if(mInited){
				mAdapter.swapCursor(null);
			}
		}

		@Override
		protected void onNoData() {
			if(mInited){
				showEmptyText();
			}
		}
		
	}

	@Override
	protected void setPlayType() {
		// "lart" is the play-type tag this tab sets.
		mPlayType= "lart";
		
	}

}
