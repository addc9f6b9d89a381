/*
 * Lists music charts: each row shows a chart's name, its cover image and up to four leading songs,
 * and offers two actions. Tapping the row opens a detail fragment for that chart through the
 * hosting UIMain. Tapping the play icon first checks the network, and asks for confirmation when
 * the wifi-only preference is on and a mobile network is in use. Playing then runs in two steps.
 * getDataBeforePlayAll asks the shared OnlineRankListDataController for the chart's songs.
 * mDataGetListner turns the returned list into BaiduMp3MusicFile objects and hands them to the
 * play service through playAllWithoutCheck.
 */
package com.baidu.music.ui.online.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.common.bitmapfun.ImageFetcher;
import com.baidu.music.common.bitmapfun.ImageParam;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.logic.image.ImageFileNameGenerator;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.RankDetailList;
import com.baidu.music.logic.model.RankList;
import com.baidu.music.logic.online.OnlineRankListDataController;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.online.OnlineRankListDetailFragment;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;
import java.util.List;

public class OnlineRankListAdapter extends BaseAdapter {
    
	private static final String TAG = OnlineRankListAdapter.class.getSimpleName();

	private Context mContext;
	private LayoutInflater factory;
	/**
	 * Starts empty, so the list shows no rows until addItem or setListItems supplies charts.
	 */
	private List<RankList.RankListItem> mItems = new ArrayList<RankList.RankListItem>();
    private ImageFetcher mImageFetcher;
    
    /**
     * Obtained once through getInstance and used by getDataBeforePlayAll for every play-all
     * request.
     */
    private OnlineRankListDataController controller;

    public OnlineRankListAdapter(Context context) {
    	mContext = context;
        factory = LayoutInflater.from(mContext);
        controller = OnlineRankListDataController.getInstance(mContext);
    }
    
    /**
     * Must be called before the first row is bound, because getView loads every cover through this
     * fetcher.
     */
    public void setImageFetcher(ImageFetcher imageFetcher){
    	mImageFetcher = imageFetcher;
    }
    
    /**
     * Appends without notifying the list; callers call notifyDataSetChanged to show the new row.
     */
    public void addItem(RankList.RankListItem it) {
    	mItems.add(it);
    }
    
    /**
     * Keeps the caller's list itself rather than a copy made here and does not notify; passing
     * null makes getCount throw.
     */
    public void setListItems(List<RankList.RankListItem> lit) {
        mItems = lit;
    }
    
    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    public boolean isSelectable(int position) {
        return false;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or reordered.
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LogUtil.d(TAG, "getView position = " + position);
        // A new row gets an empty holder; its view fields are looked up again below on every bind,
        // whether the row is new or recycled.
        if (convertView == null) {
        	holder = new ViewHolder();
        	convertView = factory.inflate(R.layout.online_ranklist_item, null);
        	convertView.setTag(holder);
        }
        else {
        	holder = (ViewHolder) convertView.getTag();
        }
        final RankList.RankListItem rankListItem = mItems.get(position);
        // A null item leaves the row exactly as it was inflated or last bound.
        if(rankListItem != null){
        	
        	//标题
        	holder.mTitle = (TextView) convertView.findViewById(R.id.ranklist_item_title);
        	holder.mTitle.setText(rankListItem.name);
        	
        	//左侧图片
        	holder.mLeftIcon = (ImageView) convertView.findViewById(R.id.ranklist_item_icon);
        	// The cache name is derived from the chart id converted to text, so id 7 becomes
        	// getOnlineRankImageName("7"); the default drawable is set before loading starts.
        	ImageParam imageParam = new ImageParam(rankListItem.pic, ImageFileNameGenerator.getOnlineRankImageName(rankListItem.id+""), 2);
            imageParam.setDefaultResDrawableId(R.drawable.default_album_list);
            mImageFetcher.loadImage(imageParam, holder.mLeftIcon);
            
            //播放
            holder.mPlayAll = (ImageView) convertView.findViewById(R.id.ranklist_item_play_all);
            holder.mPlayAll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LogUtil.d(TAG, "onClick.playAll, rankListItem=" + String.valueOf(rankListItem));
					
					// With no network only a toast is shown, and no request is made.
					if(!NetworkHelpers.isNetworkAvailable(mContext)){
                        ToastUtils.showLongToast(mContext, mContext.getString(R.string.error_network_fail));
                        return;
                    }
					else {
			            PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
						// Confirmation is needed only when the wifi-only preference is on and the
						// device is using a mobile network; otherwise the fetch starts at once.
						if (pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
							OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(
                                    mContext, mContext.getResources().getString(
                                            R.string.wifi_mobile_play_desc_flag_on), mContext
                                            .getResources().getString(R.string.wifi_mobile_play_yes),
                                    null);
                            connectInWifiDialog
                                    .setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
                                        @Override
                                        public void onContinue() {
                                        	getDataBeforePlayAll(rankListItem.id);
                                        }

                                        // Cancelling leaves everything as it was; nothing is
                                        // fetched or played.
                                        @Override
                                        public void onCancel() {
                                        }
                                    });
                            connectInWifiDialog.show();
						}
						else {
				        	getDataBeforePlayAll(rankListItem.id);
						}
					}
				}
			});
            
            holder.mItem = (ViewGroup) convertView.findViewById(R.id.ranklist_item_layout);
            holder.mItem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LogUtil.d(TAG, "onClick.enter, rankListItem=" + String.valueOf(rankListItem));
					
					if(!NetworkHelpers.isNetworkAvailable(mContext)){
                        ToastUtils.showLongToast(mContext, mContext.getString(R.string.error_network_fail));
                        return;
                    }
					else {
						// mContext has to be a UIMain, or this cast throws ClassCastException when
						// the row is tapped.
						Fragment f = OnlineRankListDetailFragment.newInstance(
	                                rankListItem.id, rankListItem.name, "榜单");
							((UIMain) mContext).onShow(f, true, null);
					}
				}
			});
            
            holder.mTop4Title_0 = (TextView) convertView.findViewById(R.id.ranklist_item_songlist_top4_title_0);
            holder.mTop4Title_1 = (TextView) convertView.findViewById(R.id.ranklist_item_songlist_top4_title_1);
            holder.mTop4Title_2 = (TextView) convertView.findViewById(R.id.ranklist_item_songlist_top4_title_2);
            holder.mTop4Title_3 = (TextView) convertView.findViewById(R.id.ranklist_item_songlist_top4_title_3);
            
            holder.mSeqTitle_0 = (TextView) convertView.findViewById(R.id.ranklist_seq_0);
            holder.mSeqTitle_1 = (TextView) convertView.findViewById(R.id.ranklist_seq_1);
            holder.mSeqTitle_2 = (TextView) convertView.findViewById(R.id.ranklist_seq_2);
            holder.mSeqTitle_3 = (TextView) convertView.findViewById(R.id.ranklist_seq_3);
            
            // The four slots are filled the same way; getInnerView hides any slot that has no
            // song.
            getInnerView(holder.mSeqTitle_0, holder.mTop4Title_0, rankListItem, 0);
            getInnerView(holder.mSeqTitle_1, holder.mTop4Title_1, rankListItem, 1);
            getInnerView(holder.mSeqTitle_2, holder.mTop4Title_2, rankListItem, 2);
            getInnerView(holder.mSeqTitle_3, holder.mTop4Title_3, rankListItem, 3);
        }
        return convertView;
    }
    
    /**
     * Fills one numbered slot from top4List[innerIndex] and hides both views when the title view
     * or the list is null, the index is out of range, or the entry is null. For example, with a
     * top4List of two songs, slots 2 and 3 are hidden; a song titled "A" by "B" shows "A-B", and
     * with an empty author it shows just "A".
     */
    private void getInnerView(TextView seq, TextView mTitle, RankList.RankListItem rankListItem, int innerIndex){
    	if(mTitle != null && rankListItem.top4List != null && innerIndex < rankListItem.top4List.size()){
    		RankList.RankListItem.RankListTop4 song = rankListItem.top4List.get(innerIndex);
    		if(song != null){
	        	LogUtil.d(TAG, "getInnerView, song=" + song + ", mTitle=" + mTitle);
	        	
	        	String str = song.title;
	            if(!StringUtils.isEmpty(song.author)) str = str + "-" + song.author;
	        	
	            // Both views are made visible explicitly, because a recycled row may have hidden
	            // them for a chart with fewer songs.
	            seq.setVisibility(View.VISIBLE);
	        	mTitle.setVisibility(View.VISIBLE);
	            mTitle.setText(str);
    		}
    		else{
        		seq.setVisibility(View.GONE);
        		mTitle.setVisibility(View.GONE);
    		}
    	}
    	else {
    		seq.setVisibility(View.GONE);
    		mTitle.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Attached as each row's tag; its fields are assigned again during every bind in getView.
     */
    static class ViewHolder {
    	public ImageView mLeftIcon;
    	public TextView mTitle;
    	public ImageView mPlayAll;
    	public TextView mTop4Title_0;
    	public TextView mTop4Title_1;
    	public TextView mTop4Title_2;
    	public TextView mTop4Title_3;
    	
    	public TextView mSeqTitle_0;
    	public TextView mSeqTitle_1;
    	public TextView mSeqTitle_2;
    	public TextView mSeqTitle_3;
    	
    	public ViewGroup mItem;
    }
    
    /**
     * 获取榜单详情监听器
     */
    private OnlineRankListDataController.OnGetDetailListener mDataGetListner = new OnlineRankListDataController.OnGetDetailListener() {

		@Override
		public void onGetDetail(RankDetailList data) {
			List<RankDetailList.RankSongList> mList = data.list;
			// A null or empty song list ends here, so nothing plays and no message appears.
			if(mList == null || mList.size() == 0) return;
			// 其它 (other) is used when desc is absent; otherwise the billboardType is converted to
			// text and attached to every song built below.
			String billTypeStr = "其它";
			if(data.desc != null)
				billTypeStr = data.desc.billboardType + "";
			// Index 0 makes the first song's title the one passed to the play service.
			playAllWithoutCheck(billTypeStr, mList, 0);
		}

		// Errors are ignored, so a failed fetch gives the user no feedback.
		@Override
		public void onError(int errCode) {
		}
	};
	
	private void getDataBeforePlayAll(Long id){
        // Requests the chart's details with the arguments 0 and 100; the answer arrives at
        // mDataGetListner, which starts playback.
        controller.getDetail(id, 0, 100, mDataGetListner);
	}
    
    /**
     * Converts every entry into a BaiduMp3MusicFile tagged with billtype and takes the title of
     * the entry at index. For example, three songs with index 0 yield a list of three and the
     * first song's title; an index outside the list leaves the title as an empty string.
     */
    private void playAllWithoutCheck(String billtype, List<RankDetailList.RankSongList> list, int index) {
        String title = "";
        ArrayList<BaiduMp3MusicFile> mBaiduMp3MusicFileList = new ArrayList<BaiduMp3MusicFile>(
                list.size());
        for (int i = 0; i < list.size(); i++) {
        	RankDetailList.RankSongList file = list.get(i);
        	
			BaiduMp3MusicFile mBaiduMp3MusicFile = new BaiduMp3MusicFile(billtype, file);

            mBaiduMp3MusicFileList.add(mBaiduMp3MusicFile);
            if (index == i) {
                title = file.title;
            }
        }

        LogUtil.d(TAG, "playAllWithoutCheck, canPlay num=" + mBaiduMp3MusicFileList.size());
        // Uses the four-argument playAllOnlineMusic, passing the built list, the chosen title and
        // an empty string.
        MusicPlayServiceController.playAllOnlineMusic(mContext, mBaiduMp3MusicFileList, title, "");
    }
}
