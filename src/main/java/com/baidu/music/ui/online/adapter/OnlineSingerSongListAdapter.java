/*
 * Binds one song per row for an artist's online song list, reading each row from the same list
 * that was handed to the ArrayAdapter superclass. getView reuses a ViewHolder kept as the row's
 * tag and sets the title, falling back when the name is empty or a placeholder. It also shows the
 * artist name, marks the song that MusicPlayServiceController reports as playing or paused, and
 * shows an HQ icon for super-high-quality songs. Tapping the name area passes the row position to
 * the registered OnSongClickListener. An arrow tap or a long press on the name area hands the row
 * to ArrowClickListener.
 */
package com.baidu.music.ui.online.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.ui.online.BaseOnlineFragment;
import com.baidu.music.ui.online.popupwindow.ArrowClickListener;
import com.ixderex.mp3.oemc.android.R;

import java.util.List;

/**
 * 歌手页面中的在线歌曲列表
 * **/
public class OnlineSingerSongListAdapter extends ArrayAdapter<BaiduMp3MusicFile> {
	
	private static final String TAG =  OnlineSingerSongListAdapter.class.getSimpleName();

    /**
     * Placeholder name that is treated the same as an empty one when choosing the title and
     * second-line text.
     */
    public static final String UNKNOWN_STRING = "<unknown>";

    private Context mContext = null;
    private BaseOnlineFragment mFragment = null;    
    private int mLayoutID;
    private LayoutInflater inflater;
    
    /**
     * The same list object passed to the superclass; getView reads it directly by position.
     */
    private List<BaiduMp3MusicFile> baiduMp3MusicFiles;
    
    public OnlineSingerSongListAdapter(BaseOnlineFragment fragment,int resource, int textViewResourceId,
            List<BaiduMp3MusicFile> list) {
        super(fragment.getActivity(), resource, textViewResourceId, list);
        this.mFragment = fragment;
        this.mContext = mFragment.getActivity();
        this.mLayoutID = resource;
        this.baiduMp3MusicFiles = list;
        inflater=(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * Callback given to every ArrowClickListener; here it only logs.
     */
    private ArrowClickListener.AdapterCallback mOnlineAdapterCallBack = new ArrowClickListener.AdapterCallback(){

		@Override
		public void viewCallback(final int position, final View contentView) {
			LogUtil.d(TAG, "mOnlineAdapterCallBack callback");
		}
    	
    };
    

    /**
     * Receives the adapter position of a tapped row; it is registered through
     * setOnItemClickListener.
     */
    public interface OnSongClickListener{
    	public void onSongClicked(int pos);
    }
    
    private OnSongClickListener mSongClickListener = null;
    
    public void setOnItemClickListener(OnSongClickListener l){
    	mSongClickListener = l;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	// A null entry skips all binding, and convertView is returned as it came in.
    	BaiduMp3MusicFile musicFile = baiduMp3MusicFiles.get(position);
    	if(null != musicFile){
	        long currentSongId = musicFile.mIdInMusicInfo;
	        ViewHolder holder = null;
	        if (convertView == null) {
	            // Inflated without a parent. The holder's lookups are done once here and reused
	            // for every later bind of this view.
	            convertView = inflater.inflate(mLayoutID, null);
	
	            holder = new ViewHolder();
	            holder.mIndicator = (ImageView) convertView.findViewById(R.id.tp_list_item_2_state);
	            holder.mPos = (TextView) convertView.findViewById(R.id.tp_list_item_2_pos);
	            holder.mLine1Text = (TextView) convertView.findViewById(R.id.tp_list_item_2_title);
	            holder.mLine2Text = (TextView) convertView.findViewById(R.id.tp_list_item_2_tips);
	            holder.mArrowContainer = (RelativeLayout)convertView.findViewById(R.id.local_list_item_arrow_container);
	            holder.itemContainer = (RelativeLayout)convertView.findViewById(R.id.local_list_item_name_container);
	            holder.hint = (ImageView)convertView.findViewById(R.id.local_list_item_5_arrow);
	            holder.mImgLine = (ImageView) convertView.findViewById(R.id.hot_list_item_line);
	            holder.mHQIcon = (ImageView) convertView.findViewById(R.id.hq_icon);
		        holder.mArtistName = (TextView) convertView.findViewById(R.id.tp_list_item_2_artist_name);
	            
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	       
	        final View popView = convertView;
	        
	        holder.hint.setImageResource(R.drawable.ic_playlist_hint);
	        // New listeners are built on each bind, so a recycled row reports its current position
	        // and song rather than the ones it showed before.
	        holder.mArrowContainer.setOnClickListener(new ArrowClickListener(mFragment, popView, position, musicFile,mOnlineAdapterCallBack));
	        holder.itemContainer.setOnLongClickListener(new ArrowClickListener(mFragment, popView, position, musicFile,mOnlineAdapterCallBack));
	        holder.itemContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(null != mSongClickListener){
						mSongClickListener.onSongClicked(position);
					}
				}
			});
	        
	        // The second line is hidden on every bind, so the text set on it below is not shown;
	        // the visible artist name comes from mArtistName at the end.
	        holder.mLine2Text.setVisibility(View.GONE);
	        //1.歌曲名名字
	        if (!StringUtils.isEmpty(musicFile.mTrackName)
	                && !UNKNOWN_STRING.equals(musicFile.mTrackName)) {
	        	holder.mLine1Text.setText(musicFile.mTrackName);
	        } else {
	        	holder.mLine1Text.setText("未知歌曲");
	        }
	        //2.歌手
	        if (!StringUtils.isEmpty(musicFile.mArtistName) 
	                && !UNKNOWN_STRING.equals(musicFile.mArtistName)) {
	            holder.mLine2Text.setText(musicFile.mArtistName);
	        } else {
	            holder.mLine2Text.setText("未知歌手");
	        }
	
	        // 根据播放状态设置指示器和文字颜色
	        boolean isPlaying = MusicPlayServiceController.isOnlinePlaying(currentSongId);
	        boolean isPaused = MusicPlayServiceController.isOnlinePause(currentSongId);
	
	        // The playing branch needs a positive song id, while the paused branch relies on
	        // isOnlinePause alone. Both branches give all three text views the play-status colour.
	        if (currentSongId > 0 && isPlaying) {//当前正在播放
	        	holder.mIndicator.setVisibility(View.VISIBLE);
	            ColorStateList states = mContext.getResources().getColorStateList(R.color.music_play_status_text);
	            holder.mLine1Text.setTextColor(states);
	            holder.mLine2Text.setTextColor(states);
	            holder.mArtistName.setTextColor(states);
	        } else if (isPaused) {//暂停
	        	holder.mIndicator.setVisibility(View.VISIBLE);
	            ColorStateList states = mContext.getResources().getColorStateList(R.color.music_play_status_text);
	            holder.mLine1Text.setTextColor(states);
	            holder.mLine2Text.setTextColor(states);
	            holder.mArtistName.setTextColor(states);
	        } else {
	        	// When the song is neither playing nor paused, the indicator keeps its space but
	        	// is hidden, and the normal title and tip colours are restored. Recycled rows need
	        	// this after they have shown a play state.
	        	holder.mIndicator.setVisibility(View.INVISIBLE);
	            ColorStateList states = mContext.getResources().getColorStateList(R.color.list_item_title_color);
	            ColorStateList states2 = mContext.getResources().getColorStateList(R.color.list_item_tip_color);
	            holder.mLine1Text.setTextColor(states);
	            holder.mLine2Text.setTextColor(states);
	            holder.mArtistName.setTextColor(states2);
	        }
	        
	        // 定义HQ图标
	        if (musicFile.haveSuperHighQuality()) {
	        	holder.mHQIcon.setVisibility(View.VISIBLE);
	        } else {
	        	// GONE frees the icon's space on rows without super-high quality.
	        	holder.mHQIcon.setVisibility(View.GONE);
	        }

	        // Shows the raw artist name, without the unknown-artist fallback used for the second
	        // line.
	        holder.mArtistName.setText(musicFile.mArtistName);
    	}
        
		return convertView;
       
    }

    /**
     * Cached child views stored as the row's tag; only the fields assigned in getView are filled.
     */
    static class ViewHolder {
        public TextView mPos;
        public TextView mLine1Text;
        public TextView mLine2Text;
        public ImageView mIndicator;
        public ImageView mIcon;
        public ImageView mImgLine;
        public ImageView mRank;
        public TextView mPublishTime;
        public ImageView mIconTag;
        public ImageView mHQIcon;
        ViewGroup mSongContainer;
        ViewGroup mNameContainer;
        RelativeLayout mArrowContainer;
        RelativeLayout itemContainer;
        ImageView hint;
        public TextView mArtistName;
    }


}
