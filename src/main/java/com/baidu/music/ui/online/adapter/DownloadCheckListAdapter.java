/*
 * Renders rows for a dialog-style choice list, such as a download option picker, from a list of
 * ItemData entries. Each entry sets the row's optional icon, title and enabled style. It can also
 * set a hint line and a selected check mark. Rows are recycled through a ViewHolder stored in each
 * view's tag.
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

import com.baidu.music.common.utils.ItemData;
import com.ixderex.mp3.oemc.android.R;

import java.util.List;

public class DownloadCheckListAdapter extends ArrayAdapter<ItemData> {

	/**
	 * A display hint may be set in the second constructor to show each item's hint text.
	 */
	int mNowPlayingPos = -1;
	LayoutInflater inflater;
	int mLayoutID;
	private List<ItemData> mDatas;
	private Context mContext;
	boolean mDisplayHint = false;

	public DownloadCheckListAdapter(Context context, int layoutResourceId,
			int textViewResourceId, List<ItemData> objects) {
		super(context, layoutResourceId, textViewResourceId, objects);
		mContext = context;
		mLayoutID = layoutResourceId;
		// The same list is handed to the ArrayAdapter superclass, so getCount and the positions in
		// getView refer to this list.
		mDatas = objects;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * 
	 * 函数描述： 构造函数
	 * @param context 上下文环境
	 * @param layoutResourceId Resource资源ID
	 * @param textViewResourceId 文本资源ID
	 * @param objects 数据源
	 * @param displayHint 是否显示提示语
	 */
	public DownloadCheckListAdapter(Context context, int layoutResourceId,
			int textViewResourceId, List<ItemData> objects,boolean displayHint) {
		super(context, layoutResourceId, textViewResourceId, objects);
		mContext = context;
		mLayoutID = layoutResourceId;
		mDatas = objects;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDisplayHint = displayHint;
	}

	static class ViewHolder {
		public RelativeLayout mItemLayout;
		public ImageView mIcon;
		public TextView mText;
		public TextView mTextHint;
		public ImageView mSelectImg;
		public ImageView mHighImg;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Reads straight from mDatas, so position must lie within the list.
		ItemData item = mDatas.get(position);

		View view = null;
		ViewHolder holder = null;
		// A new row is inflated only when there is no view to recycle. A recycled row reuses the
		// holder stored in its tag, which skips the findViewById lookups.
		if (convertView == null) {

			view = inflater.inflate(mLayoutID, null);

			holder = new ViewHolder();
			holder.mItemLayout = (RelativeLayout) view
					.findViewById(R.id.dialog_list_item_layout);
			holder.mIcon = (ImageView) view.findViewById(R.id.dialog_list_item_icon);
			holder.mText = (TextView) view.findViewById(R.id.dialog_list_item_text);
			holder.mTextHint = (TextView) view.findViewById(R.id.dialog_list_item_text_hint);
			holder.mSelectImg = (ImageView) view.findViewById(R.id.dialog_item_choose);
			holder.mHighImg = (ImageView) view.findViewById(R.id.dialog_item_vip);
			view.setTag(holder);

		} else  {
			holder = (ViewHolder) convertView.getTag();
			view = convertView;
		}

		// An icon resource id of 0 means no icon, and the icon view is removed from the layout.
		if (item.mIcon != 0) {
			holder.mIcon.setImageResource(item.mIcon);
			holder.mIcon.setVisibility(View.VISIBLE);
		} else {
			holder.mIcon.setVisibility(View.GONE);
		}
		holder.mText.setText(item.mTitle);

		// Both branches set the text color and the background, so a recycled row never keeps the
		// style of the item it showed before.
		if (item.mClickable) {

			ColorStateList textColor = null;
			textColor = mContext.getResources().getColorStateList(
					R.color.dialog_list_text_color);

			holder.mText.setTextColor(textColor);
			holder.mItemLayout.setBackgroundResource(R.drawable.list_selector_dialog_background);
		} else {
			ColorStateList textColor = null;
			textColor = mContext.getResources().getColorStateList(
					R.color.dialog_dark);

			holder.mText.setTextColor(textColor);
			holder.mItemLayout.setBackgroundResource(R.color.white);
		}
		
		if(mDisplayHint){
			holder.mTextHint.setText(item.mHint);
			holder.mTextHint.setVisibility(View.VISIBLE);
		}

		if (item.mType == 2) {
			holder.mHighImg.setVisibility(View.GONE);
		} else {
			holder.mHighImg.setVisibility(View.GONE);
		}

		// The check mark follows mSelect on every bind, so recycled rows do not keep a stale
		// selection.
		if (item.mSelect) {
			holder.mSelectImg.setVisibility(View.VISIBLE);
		} else {
			holder.mSelectImg.setVisibility(View.GONE);
		}

		return view;
	}
}
