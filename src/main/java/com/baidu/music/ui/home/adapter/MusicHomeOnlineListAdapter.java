/*
 * Shows home-page description items as list rows with a left icon, a title and a tip line,
 * recycling rows through a ViewHolder kept in the view tag.
 */
package com.baidu.music.ui.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.logic.model.HomeDescriptionItem;
import com.ixderex.mp3.oemc.android.R;

import java.util.List;

/**
 * 在线热门列表适配器
 */

public class MusicHomeOnlineListAdapter extends ArrayAdapter<HomeDescriptionItem>{
	/** Cfg for "unknown" string */
	public final static String UNKNOWN_STRING = "<unknown>";
    /**
     * 标识播放（播放指示器）
     */
	int mNowPlayingPos = -1;
    /**
     * 在线热门列表的数据
     */
	private List<HomeDescriptionItem>  homeDescriptionItem;
	private Context mContext;
	
	LayoutInflater inflater;
	
	class ViewHolder {
		public TextView mLine1Text;
		public TextView mLine2Text; 
		public TextView mPos;
		public ImageView mIndicator;
		public ImageView mIconLeft;
		public ImageView mIconRight;
	}

	public MusicHomeOnlineListAdapter(Context context, 
			int resource, 
			int textViewResourceId, 
			List<HomeDescriptionItem> objects) {
		super(context, resource, textViewResourceId, objects);
		mContext = context;
		
		homeDescriptionItem = objects;
		
		inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView,ViewGroup parent) {
		View view;
		// Rows read by position from the list given to the constructor, so changes to that list
		// appear on the next getView.
		final HomeDescriptionItem item = homeDescriptionItem.get(position);

		ViewHolder holder;
		if(convertView == null){
			view = inflater.inflate(R.layout.ui_online_homeview_item,null);
			
			holder = new ViewHolder();
			
			// Only the title, tips and two icon views are looked up; mPos and mIndicator stay
			// null, and mIconRight is found but never set, so it keeps whatever the layout
			// defines.
			holder.mLine1Text = (TextView)view.findViewById(R.id.tp_home_item_title);
			holder.mLine2Text = (TextView)view.findViewById(R.id.tp_home_item_tips);
			holder.mIconLeft = (ImageView)view.findViewById(R.id.online_home_left_icon);
			holder.mIconRight = (ImageView)view.findViewById(R.id.online_home_right_icon);
			
			view.setTag(holder);
		} else{
			view = convertView;
			holder = (ViewHolder)view.getTag();
		}
		
		// All three bound fields are reset on each call, so a recycled row never keeps the
		// previous item's icon or text; a null mIcon clears the left icon.
		holder.mIconLeft.setImageDrawable(item.mIcon);
		holder.mLine1Text.setText(item.mTitle);
		holder.mLine2Text.setText(item.mDes);

		return view;
	}
	
}
