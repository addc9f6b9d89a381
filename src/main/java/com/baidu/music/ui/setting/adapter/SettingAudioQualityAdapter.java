/*
 * Renders the rows of a dialog-style choice list from ItemData. Each row shows a title, an
 * optional hint and a check image for the selected entry, and its colours depend on whether the
 * item is clickable. Rows are recycled through a ViewHolder kept in the view's tag, so getView
 * must set every visual state it controls on each call.
 */
package com.baidu.music.ui.setting.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.music.common.utils.ItemData;
import com.ixderex.mp3.oemc.android.R;

import java.util.List;

public class SettingAudioQualityAdapter extends ArrayAdapter<ItemData> {

	int mLayoutID;

	private List<ItemData> mDatas;
	private Context mContext;
	int mNowPlayingPos = -1;

	/**
	 * Only the five-argument constructor can set this to true. When it is false, getView never
	 * touches the tip view, which keeps whatever the inflated layout gave it.
	 */
	boolean mDisplayHint = false;
	
	LayoutInflater inflater;

	public SettingAudioQualityAdapter(Context context, int layoutID,
			int mLayoutItemID, List<ItemData> data) {
		super(context, layoutID, mLayoutItemID, data);

		this.mContext = context;
		this.mLayoutID = layoutID;
		this.mDatas = data;
		// The inflater is fetched once here and reused by every getView call.
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}
	
	public SettingAudioQualityAdapter(Context context, int layoutID,
			int mLayoutItemID, List<ItemData> data, boolean displayHint) {
		super(context, layoutID, mLayoutItemID, data);

		this.mContext = context;
		this.mLayoutID = layoutID;
		this.mDatas = data;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mDisplayHint = displayHint;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The position indexes mDatas, the same list handed to the superclass, so the adapter's
		// count and this list must stay in step.
		ItemData itemdata = mDatas.get(position);
		ViewHolder holder;

		if (convertView == null) {
			// Inflating with a null parent means the row root's own layout params from XML are not
			// applied.
			convertView = inflater.inflate(mLayoutID, null);
			holder = new ViewHolder();
			holder.mItemLayout = (RelativeLayout) convertView.findViewById(R.id.dialog_list_item_layout);
			holder.mText = (TextView) convertView
					.findViewById(R.id.dialog_list_item_text);
			holder.mTextTip = (TextView) convertView
					.findViewById(R.id.dialog_list_item_tip);
			holder.mSelectImg = (ImageView) convertView
					.findViewById(R.id.dialog_item_choose);
			// The holder is stored on the view so that a recycled row can skip the findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.mText.setText(itemdata.mTitle);
		
		// Both branches set the text colour and the background, because a recycled row may still
		// carry the other item's style.
		if(itemdata.mClickable) {
			ColorStateList colorStateList = mContext.getResources().getColorStateList(R.color.dialog_list_text_color);
			holder.mText.setTextColor(colorStateList);
			
			holder.mItemLayout.setBackgroundResource(R.drawable.list_selector_dialog_background);
		} else {
			ColorStateList colorStateList = mContext.getResources().getColorStateList(R.color.dialog_dark);
			holder.mText.setTextColor(colorStateList);
			
			holder.mItemLayout.setBackgroundResource(R.color.white);
		}
		
		// The tip is made visible here but never hidden, so it only works when every row in this
		// adapter shares the same mode.
		if(mDisplayHint) {
			holder.mTextTip.setText(itemdata.mHint);
			holder.mTextTip.setVisibility(View.VISIBLE);
		}

		// The check image is set in both directions for the same reason as the colours: a reused
		// row may have been selected before.
		if (itemdata.mSelect) {
			holder.mSelectImg.setVisibility(View.VISIBLE);
		} else {
			holder.mSelectImg.setVisibility(View.GONE);
		}

		return convertView;
	}

	static class ViewHolder {
		public RelativeLayout mItemLayout;
		public TextView mText;
		public TextView mTextTip;
		public ImageView mSelectImg;
	}

}
