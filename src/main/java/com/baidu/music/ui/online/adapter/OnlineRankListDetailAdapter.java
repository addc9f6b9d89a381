/*
 * Binds songs into ranked list rows. Each row shows a 1-based rank number colored for first place,
 * second and third place, and the rest. It also shows the track and artist names with fallback
 * labels, a high-quality badge, and a playing or paused highlight that MusicPlayServiceController
 * reports for the item's mIdInMusicInfo. Taps on the name area go to the optional
 * OnDetailItemClickListener. The arrow and long press each get a new ArrowClickListener holding
 * the fragment, row view, position, item and a callback. Rows are recycled through a ViewHolder
 * kept in the view's tag, so each bind resets visibility and colors that a previous item may have
 * changed.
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

public class OnlineRankListDetailAdapter extends ArrayAdapter<BaiduMp3MusicFile> {
	/**
	 * Treated like an empty name: a track or artist equal to this text shows the fallback label
	 * instead.
	 */
	public static final String UNKNOWN_STRING = "<unknown>";
	/**
	 * The same list handed to ArrayAdapter; getView reads from it by position, so it must stay
	 * aligned with the adapter's data.
	 */
	private List<BaiduMp3MusicFile> baiduMp3MusicFiles;
	private ArrayList<Integer> mIndexArray = new ArrayList<Integer>();
	private Context mContext;
	private BaseOnlineFragment mFragment;
	LayoutInflater inflater;
	int mLayoutID;
	/**
	 * Default title and artist colors, restored whenever the item is neither playing nor paused.
	 */
	ColorStateList mTextColor1;
	ColorStateList mTextColor2;
	
	Drawable mFavDrawable = null;
	Drawable mCancelFavDrawable = null;
	/**
	 * Handed to every ArrowClickListener built in getView; its viewCallback body is empty.
	 */
	private ArrowClickListener.AdapterCallback mOnlineAdapterCallBack = new ArrowClickListener.AdapterCallback() {
		@Override
		public void viewCallback(int position, View contentView) {
		}
	};

	/**
	 * Receives the row position when a song's name area is tapped.
	 */
	public static interface OnDetailItemClickListener {
		void onItemClicked(int position);
	}
	
	private OnDetailItemClickListener mClickListener = null;

	public OnlineRankListDetailAdapter(BaseOnlineFragment fragment, int resource, int textViewResourceId,
			List<BaiduMp3MusicFile> objects) {
		// The superclass gets the application context, while inflation and color lookups below use
		// the activity itself.
		super(fragment.getActivity().getApplicationContext(), resource, textViewResourceId, objects);
		mContext = fragment.getActivity();
		mFragment = fragment;
		mLayoutID = resource;
		baiduMp3MusicFiles = objects;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Resources res = mContext.getResources();
		// Looked up once here, unlike the play-status color, which getView fetches on every bind.
		mTextColor1 = res.getColorStateList(R.color.list_item_title_color);
		mTextColor2 = res.getColorStateList(R.color.list_item_tip_color);
	}
	
	public void setOnItemClickListener(OnDetailItemClickListener listener) {
		mClickListener = listener;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The item is read before the recycling check, so position must be a valid index into
		// baiduMp3MusicFiles.
		final BaiduMp3MusicFile item = baiduMp3MusicFiles.get(position);
		long id = item.mIdInMusicInfo;
		if (convertView == null) {
			convertView = inflater.inflate(mLayoutID, null);
			holder = new ViewHolder();
			holder.mIndicator = (ImageView)convertView.findViewById(R.id.tp_list_item_2_state);
			holder.mLine1Text = (TextView) convertView.findViewById(R.id.tp_list_item_2_title);
			holder.mLine2Text = (TextView) convertView.findViewById(R.id.tp_list_item_2_tips);
			holder.mArrowContainer = (RelativeLayout) convertView.findViewById(R.id.local_list_item_arrow_container);
			holder.mMenuLayout = (LinearLayout) convertView.findViewById(R.id.local_list_click_menu);
			holder.itemContainer = (RelativeLayout) convertView.findViewById(R.id.local_list_item_name_container);
			holder.hint = (ImageView) convertView.findViewById(R.id.local_list_item_5_arrow);
			holder.mHQIcon = (ImageView) convertView.findViewById(R.id.hq_icon);
			holder.mImgLine = (ImageView) convertView.findViewById(R.id.hot_list_item_line);
			holder.mMenuFav = convertView.findViewById(R.id.menu_txt_fav);
			holder.mMenuDownload =convertView.findViewById(R.id.menu_txt_download);
			holder.mMenuShare =convertView.findViewById(R.id.menu_txt_share);

			holder.mItemSeqNo = (TextView) convertView.findViewById(R.id.item_seq_no);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final View popView = convertView;
		if (item.mId_1 == -2) {// 用于作为最后一条选项表示没有更多歌曲了
			holder.mImgLine.setVisibility(View.GONE);
			holder.itemContainer.setVisibility(View.GONE);
		}else{
			// Restores the container on a recycled row that last showed the end-of-list marker.
			holder.itemContainer.setVisibility(View.VISIBLE);
		}

		// 点击歌曲条目的事件
		holder.itemContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mClickListener != null) {
					mClickListener.onItemClicked(position);
				}
			}
		});
		
		// 点击右侧下拉箭头的事件
		holder.mArrowContainer.setOnClickListener(new ArrowClickListener(mFragment, popView, position, item, mOnlineAdapterCallBack));
		
		// 长按事件
		holder.itemContainer.setOnLongClickListener(new ArrowClickListener(
				mFragment, popView, position, item, mOnlineAdapterCallBack));
		holder.hint.setImageResource(R.drawable.ic_playlist_hint);
		// Restores the divider that a sentinel bind may have hidden on this recycled row.
		if (item.mId_1 != -2) {
			holder.mImgLine.setVisibility(View.VISIBLE);
		}
		/**
		 * 歌曲名
		 */
		if(!StringUtils.isEmpty(item.mTrackName) && !(UNKNOWN_STRING.equals(item.mTrackName)) ){		// no name	
			holder.mLine1Text.setText(item.mTrackName);
		}else{
			holder.mLine1Text.setText("未知歌曲");
		}
		
		/**
		 * 歌手名
		 */
		if(!StringUtils.isEmpty(item.mArtistName) && !(UNKNOWN_STRING.equals(item.mArtistName))){
			holder.mLine2Text.setText(item.mArtistName);
		}else{
			holder.mLine2Text.setText("未知歌手");
		}
		
		
		// Both states are queried for every row, even when id is not positive.
		boolean isPlaying = MusicPlayServiceController.isOnlinePlaying(id);
		boolean isPaused = MusicPlayServiceController.isOnlinePause(id);
		/**
		 * 在线音乐播放状态处理
		 */
		if(id>0 && isPlaying){
			holder.mIndicator.setVisibility(View.VISIBLE);
			ColorStateList textColor = mContext.getResources().getColorStateList(R.color.music_play_status_text);
			holder.mLine1Text.setTextColor(textColor);
			holder.mLine2Text.setTextColor(textColor);
		}else if(isPaused){
			holder.mIndicator.setVisibility(View.VISIBLE);
			ColorStateList textColor = mContext.getResources().getColorStateList(R.color.music_play_status_text);
			holder.mLine1Text.setTextColor(textColor);
			holder.mLine2Text.setTextColor(textColor);
		}else{
			holder.mIndicator.setVisibility(View.INVISIBLE);
			holder.mLine1Text.setTextColor(mTextColor1);
			holder.mLine2Text.setTextColor(mTextColor2);
		}
		
		if (item.haveSuperHighQuality()) {
			holder.mHQIcon.setVisibility(View.VISIBLE);
		} else {
			holder.mHQIcon.setVisibility(View.GONE);
		}
		
		// 排名顺序从1开始
		int mItemSeqNoSize = position + 1;
		int color = mContext.getResources().getColor(R.color.seq_no_color_other);
		if(mItemSeqNoSize == 1) {
			color = mContext.getResources().getColor(R.color.seq_no_color_1);
		} else if(mItemSeqNoSize <= 3) {
			color = mContext.getResources().getColor(R.color.seq_no_color_2_3);
		}
		
		holder.mItemSeqNo.setText(String.valueOf(mItemSeqNoSize));
		holder.mItemSeqNo.setBackgroundColor(color);
		
		return convertView;
	}

	/**
	 * Child views are found once when a row is inflated, then reused through the row's tag.
	 */
	static class ViewHolder {
		public ImageView mIndicator;
		RelativeLayout mArrowContainer;
		LinearLayout mMenuLayout;
		public TextView mLine1Text;
		public TextView mLine2Text;
		RelativeLayout itemContainer;
		ImageView hint;
		public ImageView mIcon;
		public TextView mPos;
		public ImageView mRank;
		public ImageView mIconTag;
		public TextView mPublishTime;
		public ImageView mImgLine;
		public ImageView mHQIcon;
		View mMenuFav;
		View mMenuDownload;
		View mMenuShare;
		
		private TextView mItemSeqNo;
	}
}
