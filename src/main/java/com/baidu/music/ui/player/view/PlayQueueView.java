/*
 * Shows the current play queue as a list that highlights the playing song and scrolls it to the
 * center. refreshQueue copies the playlist from PlayingListManager into PlaylistHelper, which
 * QueueAdapter reads for its count and rows. The playing row gets the playing style and the
 * current track's cover. Centering runs through two handlers: locateToCurrent does one delayed
 * jump, and scrolling restarts a timer that recenters once the list stays idle. mCurrentPosition
 * records the last centered position, so repeated locate requests do nothing.
 */
package com.baidu.music.ui.player.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.baidu.music.common.player.Song;
import com.baidu.music.common.utils.TextUtil;
import com.baidu.music.logic.loader.image.MusicImageHelper;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.playlist.PlayingListManager;
import com.baidu.music.ui.player.PlaylistHelper;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;

public class PlayQueueView extends BaseFrameLayout implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	
	/**
	 * Track info of the playing song, used for the playing row's cover. key is its image tag and
	 * lets rebinding be skipped when nothing changed.
	 */
	private String album;
	private String artist;
	private String songName;
	private String key;
	
	public PlayQueueView(Context context) {
		super(context);
		// ListView
		mList.setFadingEdgeLength(0);
		mList.setDividerHeight(0);
		mList.setVerticalScrollBarEnabled(false);
		mList.setHorizontalScrollBarEnabled(false);
		mList.setSelector(new ColorDrawable(0));
		// 增加这一行是为了滑动的时候不出现背景色
		mList.setCacheColorHint(0);
		mList.setBackgroundColor(0x00000000);
		mList.setOnItemClickListener(this);
		mList.setOnScrollListener(this);
		this.addView(mList);

		mAdapter = new QueueAdapter();
		mList.setAdapter(mAdapter);

		refreshQueue();

	}

	/**
	 * Cell that currently shows the playing row. It is cleared when that view is recycled for
	 * another row, so setCurrentImage only paints the playing row.
	 */
	private CellPlayQueue mCurrentCellPlayQueue;

	ListView mList = new ListView(getContext());

	/**
	 * -1 means nothing has been centered yet, so the next doLocate always scrolls.
	 */
	int mCurrentPosition = -1;

	public void setCurrentImage(Bitmap bitmap) {
		Log.e("cpq","setCurrentImage\t>>>  "+bitmap+">>"+mCurrentCellPlayQueue);
		if (null != mCurrentCellPlayQueue) {
			mCurrentCellPlayQueue.setImageBitmap(bitmap);			
		}
	}
	

	public void setCurrentTrackInfo(String artist, String album, String songName) {
		this.artist = artist;
		this.album = album;
		this.songName = songName;
		
		String tempkey = MusicImageHelper.createImageTag(artist, album, songName);
		
		// Rows are rebound only when artist, album and song give a new tag.
		if (!tempkey.equals(key)) {
			key = tempkey;
			mAdapter.notifyDataSetChanged();
		}
	}

	public Song getCurrentSong() {
		return PlayingListManager.getInstance(getContext()).getCurrentSongSource();
	}

	@SuppressLint("HandlerLeak")
	private Handler mLocateHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				mAdapter.notifyDataSetChanged();
				doLocate();
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	private void doLocate() {
		// Runs 200 ms later so the list has laid out its rows after the data change. It skips an
		// empty adapter and a position that is already centered.
		postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mList == null || mAdapter == null) {
					return;
				}
				if (mAdapter.getCount() == 0) {
					return;
				}
				int position = PlayingListManager.getInstance(getContext()).getCurrentPosition();

				if (position == mCurrentPosition) {
					return;
				}
				
				mCurrentPosition = position;
				try {
					// Centers the row: with a 600 px list and 60 px rows the margin is 270, which
					// puts the row's top at 270. When the list has no children, getChildAt(0) is
					// null, and the resulting exception is caught.
					int margin = (mList.getHeight() - mList.getChildAt(0)
							.getHeight()) / 2;
					mList.setSelectionFromTop(position, margin);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}, 200);
	}

	public void locateToCurrent() {
		// Dropping the pending message first makes rapid calls collapse into one locate 50 ms
		// after the last call.
		mLocateHandler.removeMessages(0);
		mLocateHandler.sendEmptyMessageDelayed(0, 50);
	}

	QueueAdapter mAdapter;

	class QueueAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return PlaylistHelper.getCount();
		}

		@Override
		public Song getItem(int position) {
			return PlaylistHelper.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.player_queue_cell, null);
			}

			CellPlayQueue cell = (CellPlayQueue) convertView;
			Song song = getItem(position);

			// A row counts as playing if it is the same Song object as the current source or if it
			// sits at the current position.
			boolean isPlaying = (song == getCurrentSong())
					|| (position == PlayingListManager.getInstance(getContext())
							.getCurrentPosition());

			String title = getTrackText(song.songName, "未知歌曲");
			String subtitle = getTrackText(song.artistName, "未知歌手");

			Bitmap bitmap = null;

			cell.setData(title, subtitle, isPlaying, bitmap);
			
			// Only the playing row requests the current track's cover. Other rows request it with
			// empty artist, album and song names.
			if (isPlaying) {
				cell.setImage(artist, album, songName);
				mCurrentCellPlayQueue = cell;
			} else {
				if (mCurrentCellPlayQueue == cell) {
					mCurrentCellPlayQueue = null;
				}
				cell.setImage("", "", "");
			}

			return convertView;
		}

		private String getTrackText(String text, String defaultTxt) {
			// Empty names and the literal "<unknown>" both show the placeholder text instead.
			if (TextUtil.isEmpty(text)
					|| UNKNOWN_STRING.equals(text)) {
				return defaultTxt;
			}
			return text;
		}
	}

	private static final String UNKNOWN_STRING = "<unknown>";

	public void refreshQueue() {
		ArrayList<Song> list = PlayingListManager.getInstance(getContext()).getPlayList();
		PlaylistHelper.setList(list);
		// Resetting the marker lets the next locate recenter even when the playing position is
		// unchanged.
		mCurrentPosition = -1;
		onTrackChanged();
	}

	public void onTrackChanged() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Each scroll state change restarts a 2.5 s timer, so the list snaps back to the playing
		// song only after scrolling has stopped for that long.
		mHandler.removeMessages(0);
		mHandler.sendEmptyMessageDelayed(0, 2500);
	}

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			autoLocateToCenter();
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// Recording the tapped position first keeps a later doLocate from scrolling to it
			// again.
			mCurrentPosition = position;
			MusicPlayServiceController.playAtPosition(position);
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void autoLocateToCenter() {
		// Unlike doLocate, this always scrolls, even when the position is unchanged.
		int position = PlayingListManager.getInstance(getContext()).getCurrentPosition();
		mCurrentPosition = position;

		try {
			int margin = (mList.getHeight() - mList.getChildAt(0).getHeight()) / 2;
			mList.setSelectionFromTop(position, margin);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		final int w = this.getWidth();
		final int h = this.getHeight();
		// The list fills the whole view.
		mList.layout(0, 0, w, h);
	}
}
