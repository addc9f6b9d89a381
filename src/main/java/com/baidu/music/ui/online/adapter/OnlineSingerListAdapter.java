/*
 * Displays artists as rows with a name and an avatar, using the first non-empty URL among the
 * middle, small, mini and big avatars. A tap opens OnlineSingerDetailFragment through the hosting
 * UIMain. The constructor calls initParam, which derives a square cell size from the screen width.
 * getView applies that size to rows with an avatar while isAutoFit is true. mItems is replaced by
 * setListItems or extended by addItem and addListItems, and none of these call
 * notifyDataSetChanged.
 */
package com.baidu.music.ui.online.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.common.bitmapfun.ImageFetcher;
import com.baidu.music.common.bitmapfun.ImageParam;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.model.Artist;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.online.OnlineSingerDetailFragment;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;
import java.util.List;

public class OnlineSingerListAdapter extends BaseAdapter {
	private Context mContext;
	private static final String TAG = OnlineSingerListAdapter.class.getSimpleName();

	private LayoutInflater factory;

	/**
	 * After setListItems this is the caller's own list, so later addItem or addListItems calls
	 * change that list too.
	 */
	private List<Artist> mItems = new ArrayList<Artist>();

	private ImageFetcher mImageFetcher;

	/** 是否自动调节adapter中的图片高度 */
	private boolean isAutoFit = true;
	/** 图片宽度 */
	public int picItemHeight = 0;
	
	private int layoutId;

	public void setImageFetcher(ImageFetcher imageFetcher) {
		this.mImageFetcher = imageFetcher;
	}

	public OnlineSingerListAdapter(Context context, int layoutId) {
		mContext = context;
		factory = LayoutInflater.from(context);
		// Runs before layoutId is set; initParam needs only mContext.
		initParam();
		this.layoutId = layoutId;
	}

	public void addItem(Artist it) {
		mItems.add(it);
	}

	public void setListItems(List<Artist> lit) {
		mItems = lit;
	}

	public void addListItems(List<Artist> lit) {
		mItems.addAll(lit);
	}

	public int getCount() {
		LogUtil.d(TAG, ">>" + mItems.size());
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	public boolean isSelectable(int position) {
		return false;
	}

	public long getItemId(int position) {
		return position;
	}

	public boolean isAutoFit() {
		return isAutoFit;
	}

	public void setIsAutoFit(boolean isAutoFit) {
		this.isAutoFit = isAutoFit;
	}

	/**
	 * 显示单个item
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		LogUtil.d(TAG, "getView position = " + position);
		ViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to reinflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = factory.inflate(layoutId, null);

			// Bind the ViewHolder to the view.
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back.
			holder = (ViewHolder) convertView.getTag();
		}

		if (holder != null) {
			final Artist item = mItems.get(position);
			if (item != null) {
				// Child views are looked up on every bind, not at inflation, so the holder only
				// carries the latest references.
				holder.mName = (TextView) convertView
						.findViewById(R.id.singer_name);
				holder.mName.setText(item.mName);
				
				holder.mImage = (ImageView) convertView
						.findViewById(R.id.singer_img);
				// For example, with empty middle and small avatars and a set mini avatar, the mini
				// URL is used; if all four are empty, the default image is shown.
				String picUrl = "";
				if ( !StringUtils.isEmpty(item.mAvatarMiddle)) {
					picUrl = item.mAvatarMiddle;
				} else if ( !StringUtils.isEmpty(item.mAvatarSmall)) {
					picUrl = item.mAvatarSmall;
				} else if ( !StringUtils.isEmpty(item.mAvatarMini)) {
					picUrl = item.mAvatarMini;
				} else if ( !StringUtils.isEmpty(item.mAvatarBig)) {
					picUrl = item.mAvatarBig;
				}
				
				// 判断图片网址是否为空
				if (!StringUtils.isEmpty(picUrl)) { 
					// Only rows with an avatar URL are resized; rows without one keep whatever
					// params an earlier bind of the same recycled view set.
					if(isAutoFit){
						AbsListView.LayoutParams lp ;
						if(convertView.getLayoutParams() == null ){
							// With no params yet, new ones are made with width and height both
							// picItemHeight, giving a square cell.
							lp = new AbsListView.LayoutParams(picItemHeight, picItemHeight);
						} else {
							lp = (AbsListView.LayoutParams)convertView.getLayoutParams();
							lp.height = picItemHeight;
							lp.width = picItemHeight;
						}
						convertView.setLayoutParams(lp);
					} 					
					// Without a fetcher the image view is left as it was, which on a recycled row
					// is the previous artist's image.
					if(mImageFetcher!=null) {
						ImageParam param = new ImageParam(picUrl, 0);
						param.setDefaultResDrawableId(R.drawable.default_artist_list);
						param.setHeight(holder.mImage.getMeasuredHeight());
						param.setWidth(holder.mImage.getMeasuredWidth());
						mImageFetcher.loadImage(param, holder.mImage);
					}
				} else { // 设置默认图片
					holder.mImage.setImageResource(R.drawable.default_artist_list);
				}

				holder.mEnter = (ViewGroup) convertView.findViewById(R.id.singer_item);
				holder.mEnter.setOnClickListener(new View.OnClickListener(){
			        @Override
			        public void onClick(View v) {
			        	LogUtil.d(TAG, "mEnter.onClick");
			        	
			        	// The Artist is wrapped into a BaiduMp3MusicFile for the fragment, and
			        	// mContext must be a UIMain for the cast on the next line to succeed.
			        	Fragment f = OnlineSingerDetailFragment.newInstance(new BaiduMp3MusicFile(item), "歌手");
			        	((UIMain)mContext).onShow(f, true, null);
			        	
			        }
			    });	
				
			}
		}
		return convertView;
	}

	private void initParam() {
		// 取得本地资源
		DisplayMetrics dm = new DisplayMetrics();
		float density  = mContext.getResources().getDisplayMetrics().density;  
		
		// 取得窗口属性
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		// 窗口的宽度
		float mWidth = wm.getDefaultDisplay().getWidth();
		// Reserves 32 dp of spacing and splits the rest into thirds, so a 1080-pixel-wide screen
		// at density 3 gives (1080 − 96) / 3 = 328 pixels.
		picItemHeight = (int) ((mWidth-32.0F*density)/3); // 图片边宽，三等分
		LogUtil.d(TAG, "initParam, pic height=" + picItemHeight);
	}

	static class ViewHolder {
		private ViewGroup mEnter;
		private TextView mName;
		private ImageView mImage;
	}

}
