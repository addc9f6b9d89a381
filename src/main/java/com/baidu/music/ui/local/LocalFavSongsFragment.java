/*
 * Shows the songs whose is_faved column is 1 as a list tab. onAttach installs a
 * SongListViewFactory, the saved "favsongs_sort" order and INDEX_FAV. The factory builds an
 * adapter whose taps play and whose menu sets a ringtone, deletes or adds to a playlist. It also
 * builds a header with scan, sort, edit and random-play controls. SongLoaderCallbacks queries the
 * music info table and swaps each cursor into mAdapter. An empty result replaces the list with
 * mNullContainer, which onDataChanged hides again. Playback builds its queue from the adapter's
 * current cursor, so only the listed favourites are queued.
 */
package com.baidu.music.ui.local;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.music.common.player.Song;
import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.service.MusicPlayService;
import com.baidu.music.ui.home.view.LocalMainView;
import com.baidu.music.ui.local.adapter.LocalAllSongsCursorAdapter;
import com.baidu.music.ui.local.adapter.LocalAllSongsCursorAdapter.OnItemClickListener;
import com.baidu.music.ui.local.adapter.LocalAllSongsCursorAdapter.OnMenuClickListener;
import com.baidu.music.ui.local.list.AbstractLoaderCallbacks;
import com.baidu.music.ui.local.list.LocalListViewAbstractFactory;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;

public class LocalFavSongsFragment extends LocalTabBaseFragment {
	
	/**
	 * Columns read from the music info table; the trailing comments give each column's index in a
	 * loaded cursor row.
	 */
	static final String[] SONG_PROJECTION = new String[] { 
		    "_id", //0			
			"title",	//1
			"title_key",		//2	
			"duration",	//3		
			"artist",	//4
			"album",	//5
			"_size",		//6
			"data_from",	//7
			
			"is_played",//8
			"title_letter",//9
			"date_added",//10
			"have_high",//11 有高品质
			"song_id",//12
			"all_rates",//13
			"_data",//14
	};
	
	/**
	 * View shown in place of the list when there are no favourites. It is looked up in
	 * onCreateView, so showEmptyText depends on that having run.
	 */
	private View mNullContainer;


	private static final String TAG = "LocalSongsFragment";
	private boolean mInitFragment = true;
	
	public LocalFavSongsFragment(LocalMainView mainView) {
		super(mainView);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mFactory = new SongListViewFactory();	
		mSortType = getSortType("favsongs_sort");
		mIndex = INDEX_FAV;
	}
	
    private final int MSG_HIDE_ALPHABET_BAR = 1;
    private final int MSG_UPDATE_ALPHABET_BAR = 2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);
		// The base onCreateView fills mContentView, so the lookup must come after the super call.
		mNullContainer = mContentView.findViewById(R.id.fav_null_container);
		mInitFragment = true;
		
		return mContentView;
	}
	
	@Override
	public void onSortList(int sort_type){
		// Unlike the artist tab, the adapter always gets SORT_TYPE_OTHER whatever type is chosen;
		// only the loader's ORDER BY follows mSortType.
		if(mSortType != sort_type) {
			mSortType = sort_type;
			
			if (mAdapter != null) {
				LocalAllSongsCursorAdapter adapter = (LocalAllSongsCursorAdapter) mAdapter;
				adapter.setSortType(SORT_TYPE_OTHER);
			}
			
			mInitFragment = true;
			super.onSortList(sort_type);
			// The sort change is logged after the base call: "sa" for letter order, "st" otherwise.
			if(mSortType == SORT_TYPE_LETTER) {
				LogController.createInstance().pvListClicked("sa");
			}else{
				LogController.createInstance().pvListClicked("st");
			}
		}
	}
	
	/**
	 * Overrides the base empty view: the list is hidden and the favourites placeholder is shown
	 * instead.
	 */
	@Override
	protected void showEmptyText() {		
		mNullContainer.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
	}
	
	private boolean isBarShown() {
		return mAlphabetBar.isShown();
	}
	
	/**
	 * The prompt and the result toast share one StringBuilder, cleared between them. For artist
	 * "A" and track "B", success reads "已经成功删除'A-B'" and failure reads "'A-B'删除失败". Only the
	 * widget is notified on success.
	 */
	private void deleteSong(final long localId,final String trackName, final String artistName) {
		LogUtil.d(TAG, "+++delete,localId;"+localId);
		final StringBuilder msg = new StringBuilder();
		msg.append("确定要删除");
		msg.append("'");
		msg.append(trackName).append("'");
		msg.append("吗?");
		mDeleteDialog = DialogUtils.getDeleteMessageDialog(getActivity(), "删除",
				msg.toString(), new OnClickListener() {
			
						@Override
						public void onClick(View v) {
							if(mDeleteDialog != null){
								mDeleteDialog.dismiss();
							}
							// 删除赋值StringBuilder
							msg.setLength(0);

							// 执行删除动作
							if (mLocalController.delete(localId)) {
								msg.append("已经成功删除");
								msg.append("'");
								msg.append(artistName).append("-");
								msg.append(trackName).append("'");
								MusicUtils.notifyWidgetUpdate();
							} else {
								msg.append("'");
								msg.append(artistName).append("-");
								msg.append(trackName).append("'");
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
		mDeleteDialog.show();
				
	}
	
	/**
	 * Shuffled playback starting at position 0; the id 0 passed is not looked up when shuffle is
	 * forced.
	 */
	protected void randomPlay() {
		playMusic(0, true);
	}	
	
	/**
	 * Without shuffle, a linear scan finds localId among the queued songs' dbId values. For
	 * example, ids [7, 3, 9] with localId 3 give position 1. If no id matches, position stays -1
	 * and neither the broadcast nor playback happens.
	 */
	private void playMusic(long localId, boolean force_shuffle){
		LogUtil.d(TAG, "+++playMusic,localId;"+localId);
		// A static field on MusicPlayService, written on every play request from this tab before
		// the queue is built.
		MusicPlayService.LOCAL_FROM= "la";
		ArrayList<Song> list = getSongListForCursor(mAdapter.getCursor());
		
		int position = -1;
		if (!force_shuffle) {
			for(int i=0;i<list.size();i++) {
				if(localId == list.get(i).dbId) {
					position=i;
					break;
				}
			}
		} else {
			position = 0;
		}
		
		if(position >= 0){
			
			//发送广播，通知前进播放已经更换
			Intent i = new Intent("com.ixderex.mp3.check_player");
			// Here the broadcast goes out before the play request, whereas the artist tab sends it
			// afterwards.
			mContext.sendBroadcast(i);
			MusicPlayServiceController.playAllLocal(getActivity(), list, position, force_shuffle);
		}
	}
	
	//进入编辑模式
	@Override
	protected void gotoEditActivity() {
		// The "edt" click is logged first. EditActivity then opens in edit-list mode, with the
		// favourites source and search key "1" passed as extras.
		LogController.createInstance(getActivity()).pvListClicked("edt");
		Intent intent = new Intent();
		intent.setClass(getActivity(), EditActivity.class);
		intent.putExtra("edit_from", LocalController.EDIT_FROM_TYPE_FAV);
		intent.putExtra("search_key", "1");
		intent.putExtra("local_edit_level", EditActivity.EDIT_EDIT_LIST);
		startActivity(intent);

	}
	
	/**
	 * Hands the base list setup everything specific to the favourites tab, including the header it
	 * returns.
	 */
	class SongListViewFactory extends LocalListViewAbstractFactory {

		@Override
		public CursorAdapter createAdapter() {
			LocalAllSongsCursorAdapter adapter = new LocalAllSongsCursorAdapter(mContext, null, true);
			adapter.setSortType(SORT_TYPE_OTHER);
			
			adapter.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClicked(long localId) {
					playMusic(localId, false);
				}
			});
			
			adapter.setOnMenuClickListener(new OnMenuClickListener() {

				@Override
				public void onSetRingtoneClicked(long localID) {
					mLocalController.setRingtoneFromLocal(localID);
				}

				@Override
				public void onDeleteClicked(long localId, String songName, String artistName) {
					deleteSong(localId, songName, artistName);
				}

				@Override
				public void onAddtoClicked(long localId) {
					// Adds just the one song, by its local id, rather than a whole group as the
					// artist tab does.
					mLocalPlaylistController.addSongIdToPlaylist(getActivity(), localId, "");
				}
			});
			return adapter;
		}

		@Override
		public int getTitle() {
			return R.string.local_title_song;
		}

		@Override
		public String getFooterText(int size) {
			return new StringBuilder().append(size).append("首歌曲").toString();
		}

		@Override
		public View customListView(LayoutInflater inflater) {
			// Unlike the artist tab, edit and random play stay active here. The header starts GONE
			// until data arrives and is returned after being added to the list.
			mHeaderView = super.customListView(inflater);
			//添加头部头部，添加随机播放和编辑按钮
			mHeaderView.findViewById(R.id.head_toolbar).setVisibility(View.VISIBLE);
			mTitleScan = (ImageButton) mHeaderView.findViewById(R.id.title_bar_scan);
			mTitleSort = (ImageButton) mHeaderView.findViewById(R.id.title_bar_sort);
			mTitleEdit = (ImageButton) mHeaderView.findViewById(R.id.title_bar_edit);
			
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

			mTitleEdit.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					gotoEditActivity();
				}
			});
			
			TextView randomPlayText = (TextView) mHeaderView.findViewById(R.id.header_random_play_text);
			randomPlayText.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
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

		@Override
		public AbstractLoaderCallbacks createLoaderCallback() {
			return new SongLoaderCallbacks();
		}

		@Override
		public int getLoaderCallbackId() {
			// Loader id 4 keeps this tab's loader apart from the artist tab's id 2.
			return 4;
		}
		
	}	

	/**
	 * Each callback acts only once mInited is true; results that arrive earlier are dropped.
	 */
	class SongLoaderCallbacks extends AbstractLoaderCallbacks{
		@Override
		protected CursorLoader createCursorLoader() {
			
			String sortOrder;
			String sortLetter = "UPPER(title_key) ASC ";
			String sortDate = "date_added DESC ";
			// SORT_TYPE_LETTER sorts by title_key, upper-cased for a case-insensitive order; any
			// other value puts the newest date_added first.
			sortOrder = (mSortType == SORT_TYPE_LETTER) ? sortLetter : sortDate;
			
			// Restricts the query to favourited songs; no selection arguments are passed, so the
			// condition is fixed.
			String whereString = "is_faved = 1";
			
			return new CursorLoader(
					getActivity().getApplicationContext(),
					TingMp3DB.MusicInfoColumns.getContentUri(), SONG_PROJECTION, whereString, null,
					sortOrder);
		}

		@Override
		protected String getEmptyText() {
			return "收藏歌曲为空";
		}

		@Override
		protected void onDataChanged(Cursor cursor) {
			if(mInited){
				mAdapter.swapCursor(cursor);
				LocalAllSongsCursorAdapter mAdapter = (LocalAllSongsCursorAdapter) LocalFavSongsFragment.this.mAdapter;
				updateBottomBar(cursor.getCount());
				if(mHeaderView != null)
					mHeaderView.setVisibility(View.VISIBLE);
				LogUtil.d("hugo_fav", "onDataChanged");
				// Undoes showEmptyText's placeholder when data comes back, e.g. after a song is
				// favourited again; the list itself is shown by showContentView.
				mNullContainer.setVisibility(View.GONE);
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
				// An empty result also closes the loading dialog, which the data-changed path does
				// not do here.
				dismissLoadingDialog();
			}
		}
	}

	@Override
	protected void setPlayType() {
		// "lfv" is the play-type tag this tab sets.
		mPlayType= "lfv";
		
	}
	
}
