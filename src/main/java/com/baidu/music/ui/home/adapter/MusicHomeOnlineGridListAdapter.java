/*
 * Shows home-page description items as grid cells with a title and a description, reusing recycled
 * cells through a ViewHolder stored in each view's tag. Cell height is set to a third of the
 * parent's width once the parent has been measured.
 */
package com.baidu.music.ui.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.baidu.music.logic.model.HomeDescriptionItem;
import com.ixderex.mp3.oemc.android.R;

import java.util.List;

/**
 * 在线热门列表适配器
 */
public class MusicHomeOnlineGridListAdapter extends ArrayAdapter<HomeDescriptionItem> {
	
    /**
     * 在线热门列表的数据
     */
	private List<HomeDescriptionItem>  homeDescriptionItem;
	private Context mContext;
	
	LayoutInflater inflater;
	
	class ViewHolder {
		public TextView mLine1Text;
		public TextView mLine2Text; 
		public View mItemView;
	}

	public MusicHomeOnlineGridListAdapter(Context context, 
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
		// Items are read by position from the list passed to the constructor, so changes to that
		// list show on the next getView.
		final HomeDescriptionItem item = homeDescriptionItem.get(position);
		ViewHolder holder;
		
		if(convertView == null) {
			view = inflater.inflate(R.layout.ui_online_homeview_grid_item,null);
			
			holder = new ViewHolder();
			
			holder.mLine1Text = (TextView)view.findViewById(R.id.item_title);
			holder.mLine2Text = (TextView)view.findViewById(R.id.item_desc);
			holder.mItemView = view.findViewById(R.id.online_grid_item);
			
			view.setTag(holder);
		} else {
			view = convertView;
			// A recycled view already carries the holder set in the branch above, so no view
			// lookups repeat.
			holder = (ViewHolder)view.getTag();
		}
		
		// The parent reports width 0 before its first layout, so sizing is skipped then; with a
		// 720 px wide parent each cell becomes 240 px tall while its width fills the parent.
		if (parent.getWidth() > 0){
		    AbsListView.LayoutParams param = new AbsListView.LayoutParams(
		            AbsListView.LayoutParams.MATCH_PARENT, 
		            AbsListView.LayoutParams.MATCH_PARENT); 
		    param.height = parent.getWidth() / 3;
		    holder.mItemView.setLayoutParams(param);
		}
		
		holder.mLine1Text.setText(item.mTitle);
		holder.mLine2Text.setText(item.mDes);
		
		return view;
	}
	
}
