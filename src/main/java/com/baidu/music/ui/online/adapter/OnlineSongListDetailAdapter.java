/*
 * Binds one song per row for an online song list in which some entries are collapsed. The
 * constructor builds mIndexArray, a running row number that skips entries whose mId_1 is -2, and
 * caches the normal title and tip colours. getView hides the name area and separator for those -2
 * entries and sets the title and tip text with fallbacks. It colours the row by play state from
 * MusicPlayServiceController and marks super-high-quality songs with an icon beside the title.
 * Taps on the name area go to the OnSongClickListener, while an arrow tap or a long press goes to
 * ArrowClickListener.
 */
package com.baidu.music.ui.online.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.ui.online.BaseOnlineFragment;
import com.baidu.music.ui.online.popupwindow.ArrowClickListener;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 在线歌曲列表适配器
 * **/
public class OnlineSongListDetailAdapter extends ArrayAdapter<BaiduMp3MusicFile> {
	
	/**
	 * Holds one entry per song, in list order: a 1-based number counting only songs whose mId_1 is
	 * not -2, or -2 for those songs. It is filled once in the constructor, so it does not follow
	 * later changes to the list.
	 */
	private ArrayList<Integer> mIndexArray = new ArrayList<Integer>();

    public static final String UNKNOWN_STRING = "<unknown>";

    private Context mContext = null;
    private BaseOnlineFragment mFragment = null;    
    int mLayoutID;
    LayoutInflater inflater;
    
    Drawable mFavDrawable = null;
    Drawable mCancelFavDrawable = null;
    
    private List<BaiduMp3MusicFile> baiduMp3MusicFiles;
    
    ColorStateList mTextColor1;
    ColorStateList mTextColor2;
    
    public OnlineSongListDetailAdapter(BaseOnlineFragment fragment,int resource, int textViewResourceId,
            List<BaiduMp3MusicFile> list) {
        // The superclass gets the application context, while inflation and colour lookups below
        // use the activity held in mContext.
        super(fragment.getActivity().getApplicationContext(), resource, textViewResourceId, list);
        
        this.mContext = fragment.getActivity();
        mFragment = fragment;
        this.mLayoutID = resource;
        this.baiduMp3MusicFiles = list;
        
        inflater=(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initIndexArray(list);
        Resources r = mContext.getResources();
        
        // The normal-state colours are read once here; the play-state colour is still looked up on
        // each bind.
        mTextColor1 = r.getColorStateList(R.color.list_item_title_color);
        mTextColor2 = r.getColorStateList(R.color.list_item_tip_color);
    }
    
    /**
     * Passed to every ArrowClickListener; it does nothing when called.
     */
    private ArrowClickListener.AdapterCallback mOnlineAdapterCallBack = new ArrowClickListener.AdapterCallback(){

		@Override
		public void viewCallback(final int position, final View contentView) {
		}
    	
    };
    

    public interface OnSongClickListener{
    	public void onSongClicked(int pos);
    }
    
    private OnSongClickListener mSongClickListener = null;
    
    public void setOnItemClickListener(OnSongClickListener l){
    	mSongClickListener = l;
    }
    
    /**
     * Example: songs whose mId_1 values are 5, -2 and 7 give [1, -2, 2], because i advances only
     * on songs that get a number.
     */
    private void initIndexArray(final List<BaiduMp3MusicFile> arry){
    	int i=1;
    	for (BaiduMp3MusicFile item : arry) {
			if(item.mId_1!=-2){
				mIndexArray.add(i++);
			}else{
				mIndexArray.add(-2);
			}
		}
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	// The entry is used without a null check, so every list entry must be non-null.
    	BaiduMp3MusicFile musicFile = baiduMp3MusicFiles.get(position);
        long currentSongId = musicFile.mIdInMusicInfo;
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(mLayoutID, null);

            holder = new ViewHolder();
            holder.mIndicator = (ImageView) convertView.findViewById(R.id.tp_list_item_2_state);
            holder.mLine1Text = (TextView) convertView.findViewById(R.id.tp_list_item_2_title);
            holder.mLine2Text = (TextView) convertView.findViewById(R.id.tp_list_item_2_tips);
            holder.mArrowContainer = (RelativeLayout)convertView.findViewById(R.id.local_list_item_arrow_container);
            holder.mMenuLayout = (LinearLayout)convertView.findViewById(R.id.local_list_click_menu);
            holder.itemContainer = (RelativeLayout)convertView.findViewById(R.id.local_list_item_name_container);
            holder.hint = (ImageView)convertView.findViewById(R.id.local_list_item_5_arrow);
            holder.mHQIcon = (ImageView) convertView.findViewById(R.id.hq_icon);
            holder.mImgLine = (ImageView) convertView.findViewById(R.id.hot_list_item_line);
            
            holder.mMenuFav = convertView.findViewById(R.id.menu_txt_fav);
            holder.mMenuDownload = convertView.findViewById(R.id.menu_txt_download);
            holder.mMenuShare = convertView.findViewById(R.id.menu_txt_share);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
       
        final View popView = convertView;
        // Entries whose mId_1 is -2 are collapsed by hiding the name area and the separator.
        // Visibility is set in both branches on every bind, because the view may be recycled from
        // the other kind of row.
        if(musicFile.mId_1==-2){
       	 holder.mImgLine.setVisibility(View.GONE);
       	 holder.itemContainer.setVisibility(View.GONE);
        }else{
       	 holder.itemContainer.setVisibility(View.VISIBLE);
        }
        
        // Built on each bind, so the listener reports this row's current position.
        holder.itemContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(null != mSongClickListener){
					mSongClickListener.onSongClicked(position);
				}
			}
		});
        
        holder.mArrowContainer.setOnClickListener(new ArrowClickListener(mFragment, popView, position, musicFile,mOnlineAdapterCallBack));
        holder.itemContainer.setOnLongClickListener(new ArrowClickListener(mFragment, popView, position, musicFile,mOnlineAdapterCallBack));
        
        holder.hint.setImageResource(R.drawable.ic_playlist_hint);
 
        // Turns the separator back on for ordinary entries, since a recycled view may have had it
        // hidden for a -2 entry.
        if(musicFile.mId_1!=-2){
       	  holder.mImgLine.setVisibility(View.VISIBLE);
       	}
   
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
        // isOnlinePause alone.
        if (currentSongId > 0 && isPlaying) {//当前正在播放
        	holder.mIndicator.setVisibility(View.VISIBLE);
            ColorStateList states = mContext.getResources().getColorStateList(R.color.music_play_status_text);
            holder.mLine1Text.setTextColor(states);
            holder.mLine2Text.setTextColor(states);
        } else if (isPaused) {//暂停
        	holder.mIndicator.setVisibility(View.VISIBLE);
            ColorStateList states = mContext.getResources().getColorStateList(R.color.music_play_status_text);
            holder.mLine1Text.setTextColor(states);
            holder.mLine2Text.setTextColor(states);
        } else {
        	// Restores the cached normal colours, which a recycled row needs after it has shown a
        	// play state.
        	holder.mIndicator.setVisibility(View.INVISIBLE);
            holder.mLine1Text.setTextColor(mTextColor1);
            holder.mLine2Text.setTextColor(mTextColor2);
        }
        
        // 定义HQ图标
        if (musicFile.haveSuperHighQuality()) {
        	// Puts 5 pixels of padding between the title and the HD icon drawn at its right end.
        	holder.mLine1Text.setCompoundDrawablePadding(5);
        	holder.mLine1Text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_hd, 0);
        } else {
        	// Clears all compound drawables, so a recycled row does not keep the HD icon.
        	holder.mLine1Text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        
		return convertView;
       
    }
    
    

    /**
     * Cached child views kept as the row's tag, so findViewById runs only when a view is first
     * inflated.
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
        LinearLayout mMenuLayout;
        View mMenuFav,mMenuDownload,mMenuShare;
        RelativeLayout itemContainer;
        ImageView hint;
    }

}
