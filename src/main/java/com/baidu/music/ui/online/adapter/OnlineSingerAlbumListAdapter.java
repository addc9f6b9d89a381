/*
 * Shows album-style rows with a cover loaded through an ImageFetcher from each item's
 * mSingerImage, a title from mTrackName, and a second line from mArtistName that is hidden when
 * empty. setImageFetcher must be called before any item with a non-empty image URL is bound, since
 * getView calls the fetcher without a null check. Items whose mId_1 is negative show only the
 * title.
 */
package com.baidu.music.ui.online.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.music.common.bitmapfun.ImageFetcher;
import com.baidu.music.common.bitmapfun.ImageParam;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.ixderex.mp3.oemc.android.R;

import java.util.List;

public class OnlineSingerAlbumListAdapter extends ArrayAdapter<BaiduMp3MusicFile> {
	private List<BaiduMp3MusicFile> baiduMp3MusicFiles;
	private Context mContext;
	private ImageFetcher mImageFetcher;
	LayoutInflater inflater;
	int mLayoutID;
	
	public OnlineSingerAlbumListAdapter(Context context, int resource, int textViewResourceId,
			List<BaiduMp3MusicFile> objects) {
		super(context, resource, textViewResourceId, objects);
		mContext = context;
		mLayoutID = resource;
		// getView reads items from this reference, so it must stay aligned with the list
		// ArrayAdapter holds.
		baiduMp3MusicFiles = objects;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setImageFetcher(ImageFetcher mImageFetcher) {
		this.mImageFetcher = mImageFetcher;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder;
		if (rowView == null) {
			rowView = inflater.inflate(mLayoutID, null);
			holder = new ViewHolder();
			holder.mIcon = (ImageView) rowView.findViewById(R.id.tp_listitem_1_icon);
			holder.mLine1Text = (TextView) rowView.findViewById(R.id.tp_listitem_1_title);
			holder.mLine2Text = (TextView) rowView.findViewById(R.id.tp_listitem_1_tips);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		// Item data is read after the holder is ready, and every visible field is set again
		// because the row may be recycled.
		BaiduMp3MusicFile item = baiduMp3MusicFiles.get(position);		
		final String image_url = item.mSingerImage;
		if (!StringUtils.isEmpty(image_url)){
			ImageParam param = new ImageParam(image_url, 0);
			param.setDefaultResDrawableId(R.drawable.default_album_list);
			// Size hints come from the icon's measured size, which is 0 on a freshly inflated view
			// that has not been laid out yet.
			param.setHeight(holder.mIcon.getMeasuredHeight());
			param.setWidth(holder.mIcon.getMeasuredWidth());
			mImageFetcher.loadImage(param, holder.mIcon);
		} else {
			// Without a URL the default drawable is set directly, replacing any cover left on a
			// recycled row.
			holder.mIcon.setImageResource(R.drawable.default_album_list);
		}
		// Set visible on every bind because an earlier negative-id item may have hidden the icon
		// in this recycled row.
		holder.mIcon.setVisibility(View.VISIBLE);

		holder.mLine1Text.setText(item.mTrackName);
		if (StringUtils.isEmpty(item.mArtistName)) {
			holder.mLine2Text.setVisibility(View.GONE);
		} else {
			holder.mLine2Text.setVisibility(View.VISIBLE);
			holder.mLine2Text.setText(item.mArtistName);
		}

		// Runs after the text step, so it overrides the visibility set just above for these rows.
		if (item.mId_1 < 0) {
			holder.mIcon.setVisibility(View.GONE);
			holder.mLine2Text.setVisibility(View.GONE);
		}
		
		return rowView;
	}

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
		/** 歌曲组视图 */
		ViewGroup mSongContainer;
		ViewGroup mNameContainer;
	}
}
