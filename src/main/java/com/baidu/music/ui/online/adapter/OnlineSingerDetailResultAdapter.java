/*
 * Shows a single message row saying no related songs or albums were found, picking the message
 * from the constructor's isSinger flag.
 */
package com.baidu.music.ui.online.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.music.common.utils.LogUtil;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;
import java.util.List;

public class OnlineSingerDetailResultAdapter extends BaseAdapter {
	private LayoutInflater factory;
	private List<String> mItems = new ArrayList<String>();
	private View newView;

	public OnlineSingerDetailResultAdapter(Context context, boolean isSinger) {
		factory = LayoutInflater.from(context);
		// Leaves exactly one message in mItems, so index 0 is the only valid position.
		mItems.clear();
		if(isSinger) {
			mItems.add("很抱歉，没有相关歌曲");
		} else {
			mItems.add("很抱歉，没有相关专辑");
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LogUtil.d("OnlineSingerDetailResultAdapter", "getView, pos=" + position);
		if (convertView == null) {
			newView = factory.inflate(R.layout.ui_online_result, null);
		} else {
			newView = convertView;
		}
		TextView tv = (TextView) newView.findViewById(R.id.notification);
		// Always index 0, so every row gets the same message whatever the position.
		tv.setText(mItems.get(0));
		return newView;
	}
	
	@Override
	public int getCount() {
		// Fixed at one row, which keeps getView and getItem within mItems' single entry.
		return 1;
	}
	
	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}
	
}
