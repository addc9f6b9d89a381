/*
 * Lists the radio channels held by RadioPlayingListManager, highlights one row and lets a tap
 * start playing a channel. On construction the channel list is copied into the adapter, and the
 * currently playing channel is found by name and scrolled to the middle of the list.
 * currentPosition is the shared state: locate and onItemClick set it, and getView compares each
 * row against it to pass the highlight flag to CellFmChannel.
 */
package com.baidu.music.ui.radio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.BDListView;
import com.baidu.music.common.widget.cell.CellFmChannel;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.playlist.RadioPlayingListManager;
import com.baidu.music.logic.service.IMusicPlayService;
import com.baidu.music.logic.service.RadioChannel;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;

public class FMListView extends FrameLayout implements AdapterView.OnItemClickListener {
	
	private static final String TAG = "FMListView";

	private FMChannelAdapter adapter;
	private BDListView listView;
	private IMusicPlayService mPlayService;
	private RadioPlayingListManager mRadioPlayingListManager;
	
	public static final String RADIO_LISTENED_CHANGE_ACTION = "com.baidu.mp3.radio_recently_change";
    
    public static final String RADIO_RECENTLY_CHANGE = "radio_listen_change_name";
    public static final String RADIO_RECENTLY_CHANGE_ID = "radio_listen_change_id";
    /**
     * Index of the highlighted row; it starts at 0, so the first row is highlighted until a
     * channel is located or clicked.
     */
    int currentPosition = 0;
	
	public FMListView(Context context) {
		super(context, null);
		init();
	}
	
	void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.list, this, true);
		mRadioPlayingListManager = RadioPlayingListManager.getInstance(getContext());
		adapter = new FMChannelAdapter();
		listView = (BDListView) findViewById(R.id.listview);
		listView.setNeedFoot(false);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		// The loading indicator is hidden at once, since the channels are read directly from the
		// manager.
		findViewById(R.id.loading).setVisibility(View.GONE);
		refreshData();
	}
	
	/**实时通知 与播放器交互*/
	public void setMusicService(IMusicPlayService service) {
		mPlayService = service;
	}

	
	void refreshData() {
		try {
			// Does nothing unless both a current station and a channel list exist; any throwable
			// while copying is printed and ignored.
			if(adapter!=null 
					&& adapter.data!=null 
					&& mRadioPlayingListManager!=null
					&& mRadioPlayingListManager.getCurrentPlayingRadio()!=null
					&& mRadioPlayingListManager.getRadioChannels()!=null){
				// Replaces rather than appends, so calling this again does not duplicate rows.
				adapter.data.clear();
		    	adapter.data.addAll(mRadioPlayingListManager.getRadioChannels());
				adapter.notifyDataSetChanged();
				String title = mRadioPlayingListManager.getCurrentPlayingRadio().getName();
				locate(title);
			}
    	} catch (Throwable e) {
    	    e.printStackTrace();
    	}
	}
	
	public void locate(final String title) {
		
		if (listView != null) {
			// Posted to the list's queue so the work runs later on the UI thread, after pending
			// layout, when heights can be read.
			listView.post(new Runnable() {
				@Override
				public void run() {
					int cachedHeight = 0;
					int position = 0;
					if (adapter != null) {
						int count = adapter.getCount();
						// An empty title or no matching name leaves position at 0 and
						// currentPosition unchanged, so the list scrolls to the first row.
						if (!StringUtils.isEmpty(title)) {
							for (int i = 0; i < count; i++) {
								if (adapter.getItem(i) != null
										&& title.equals(adapter.getItem(i)
												.getName())) {
									position = i;
									currentPosition = i;
									adapter.notifyDataSetChanged();
									break;
								}
							}
						}
						try {
							int listHeight = listView.getHeight();
							// The first visible child's height stands for every row's height; with
							// a 100 px row in an 800 px list, the row's top is placed 350 px down.
							if (adapter.getCount() > 0) {
								cachedHeight = listView.getChildAt(0)
										.getHeight();
							}
							// While the list is empty, cachedHeight stays 0, so the row's top is
							// placed half the list height down: an 800 px list puts it 400 px from
							// the top.
							int centerPosition = (listHeight - cachedHeight)/2;
							listView.setSelectionFromTop(position, centerPosition);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	/**
	 * Holds its own list of channels, filled only by refreshData.
	 */
	class FMChannelAdapter extends BaseAdapter {

		//初始化
		ArrayList<RadioChannel> data = new ArrayList<RadioChannel>();
		
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public RadioChannel getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Recycled cells are only re-bound, not re-inflated; the cast relies on the layout's
			// root being a CellFmChannel.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_fm_channel, null);
			}
			
			CellFmChannel cell = (CellFmChannel)convertView;
			cell.setData(getItem(position),position,position==currentPosition);
			
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		RadioChannel rc = (RadioChannel)((Adapter)parent.getAdapter()).getItem(position);
		// Null items are ignored.
		if (rc != null) {
			// channel types 2 and 4 require login
			if (rc.getChannelType() != 2 && rc.getChannelType() != 4
					|| LoginHelper.isLogin()) {
				// Starts playing all radio from this channel, then moves the highlight to the
				// clicked row; login-gated channels leave the highlight where it was.
				MusicPlayServiceController.playAllRadio(getContext(), rc);
				currentPosition = position;
				adapter.notifyDataSetChanged();
			} else {
				ToastUtils.showLongToast(getContext(),"该电台需要登录才能收听");
			}
		}
	}
	
}
