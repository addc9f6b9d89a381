/*
 * Shows artists as a grid of rows, where each list row holds a fixed set of cell views filled from
 * consecutive artists. The constructor computes a square picture size from the screen width and
 * density. getView slices the artist list for each row, fills each cell's name and picture through
 * the ImageFetcher, hides cells that have no artist, and opens the artist detail screen on tap.
 * setImageFetcher must be called before rows with artists are bound, and the Context must be a
 * UIMain for taps to work.
 */
package com.baidu.music.ui.online.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.common.bitmapfun.ImageFetcher;
import com.baidu.music.common.bitmapfun.ImageParam;
import com.baidu.music.common.config.Constants;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.model.Artist;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.online.OnlineSingerDetailFragment;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;
import java.util.List;

public class OnlineSingerPer3ListAdapter extends BaseAdapter {
    private static final String TAG = OnlineSingerPer3ListAdapter.class.getSimpleName();
    
    /**
     * Flat list of artists; rows are formed by slicing it in order, so its order is the on-screen
     * reading order.
     */
    private List<Artist> mItems = new ArrayList<Artist>();
    private Context mContext;    
    private ImageFetcher mImageFetcher;
    
    
    private LayoutInflater factory;    
    private boolean isAutoFit = true;
    private int textHeight = 0;
    /**
     * Side length in pixels of every artist picture, computed once in initParam from the screen
     * width at construction.
     */
    private int picItemHeight;
    
    public OnlineSingerPer3ListAdapter(Context context) {
    	mContext =context;
    	factory = LayoutInflater.from(context);
    	//初始化尺寸参数
    	initParam();
    }

    static class ViewHolder {
        private GridView gridView;
    }
    
    public void addItem(Artist item){
    	mItems.add(item);
    }
    
    /**
     * Keeps the given list itself rather than a copy, so later addItem or addListItems calls
     * change the caller's list too. None of these mutators notify the view, so callers must
     * refresh it.
     */
    public void setListItems(List<Artist> list) {
        mItems = list;
    }
    
    public void addListItems(List<Artist> list) {
    	mItems.addAll(list);
    }

    @Override
    public int getCount() {//每行3个，总数/3向上取整
		// Ceiling division: 7 artists give (7+2)/3 = 3 rows, 6 give 2, and an empty list gives 0.
		return (mItems.size()+2)/3;
    }

    @Override
    public Object getItem(int position) {
        // Returns a view of this row's artists, clamped at the list end so the last, shorter row
        // does not overrun.
        int pos = position * Constants.ONLINE_SINGER.HOT_PAGE_SIZE;
        return mItems.subList(pos, Math.min(pos + Constants.ONLINE_SINGER.HOT_PAGE_SIZE, mItems.size()));
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    public boolean isSelectable(int position) {
        return false;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    public boolean isAutoFit(){
    	return isAutoFit;
    }
    
    public void setIsAutoFit(boolean isAutoFit){
    	this.isAutoFit = isAutoFit;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
    	if (convertView == null) {
        	holder = new ViewHolder();
        	convertView = factory.inflate(R.layout.online_singer_hot_list_page,
            null);
        	
        	convertView.setTag(holder);
    	}else{
        	holder = (ViewHolder) convertView.getTag();
    	}
    	//pos=0: 0-2, pos=1:3-5
    	int pos = position * Constants.ONLINE_SINGER.HOT_PAGE_SIZE;
    	// end is exclusive and is clamped below, so the final row takes only the artists that
    	// remain.
    	int end = (position+1) * Constants.ONLINE_SINGER.HOT_PAGE_SIZE;
    	// Rows that start past the end of the list are returned without touching their cells.
    	if(pos < mItems.size()){
	    	if(end > mItems.size()) end=mItems.size(); 
	    	List<Artist> lineList = mItems.subList(pos, end);
	    	convertView.setFocusable(false);    	
			ViewGroup mContent =  ((ViewGroup)
					convertView.findViewById(R.id.content));
			int childcount = mContent.getChildCount();
		   LogUtil.d(TAG, "getView position = " 
		    			+ position + ", pos=" + pos + "|" + end + ">>>" 
		    			+ childcount);
			for(int i=0; i < childcount; i++){
				 View mEachChild = ((ViewGroup)convertView.findViewById(R.id.content)).getChildAt(i);  
				//取回每一个Item -- Artist，最后一行可能不足
				 final Artist item = i < lineList.size() ? lineList.get(i) : null;
				
				 LogUtil.d(TAG, ">>" + item + ">" + mImageFetcher);
				if (item == null) {
					// INVISIBLE rather than GONE keeps the empty cells' space, so the filled cells
					// of a short last row stay in their columns.
					mEachChild.setVisibility(View.INVISIBLE);
				} else {
					mEachChild.setVisibility(View.VISIBLE);
					TextView mName = (TextView) mEachChild.findViewById(R.id.singer_name);
					mName.setText(item.mName);
					ImageView mImage = (ImageView) mEachChild.findViewById(R.id.singer_img);
					ViewGroup.LayoutParams layoutParams = mImage.getLayoutParams();
					// Forces the picture to a picItemHeight square on each bind, because recycled
					// rows reuse these layout params.
					layoutParams.height = picItemHeight;
					layoutParams.width = picItemHeight;
					mImage.setLayoutParams(layoutParams);
					String picUrl = "";
					
					// Takes the first non-empty avatar in the order middle, small, mini, big. If
					// all are empty the URL stays empty and the loader falls back to the default
					// artist drawable.
					if(!StringUtils.isEmpty(item.mAvatarMiddle)) picUrl = item.mAvatarMiddle;
					else if(!StringUtils.isEmpty(item.mAvatarSmall)) picUrl = item.mAvatarSmall;
					else if(!StringUtils.isEmpty(item.mAvatarMini)) picUrl = item.mAvatarMini;
					else if(!StringUtils.isEmpty(item.mAvatarBig)) picUrl = item.mAvatarBig;
						
					ImageParam imageParam = new ImageParam(picUrl, 0);
					imageParam.setDefaultResDrawableId(R.drawable.default_artist_list);
					imageParam.setHeight(mImage.getMeasuredHeight());
					imageParam.setWidth(mImage.getMeasuredWidth());
					// mImageFetcher is assigned only in setImageFetcher, so it must have been
					// called before any artist is bound.
					mImageFetcher.loadImage(imageParam, mImage);
					
					ViewGroup mEnter = (ViewGroup)mEachChild.findViewById(R.id.singer_item);
					// The listener captures this cell's artist, so it is replaced on every bind to
					// follow recycled rows. It casts mContext to UIMain to show the detail
					// fragment.
					mEnter.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							LogUtil.d(TAG, "mEnter.onClick");
							Fragment f = OnlineSingerDetailFragment
									.newInstance(new BaiduMp3MusicFile(item), "歌手");
							((UIMain)mContext).onShow(f, true, null);
						}
					});
				}

			}    	
	    	
    	}
    	return convertView;
    }
    
    public void setImageFetcher(ImageFetcher fetcher) {
        mImageFetcher = fetcher;
    }
    
    private void initParam(){
        DisplayMetrics dm = new DisplayMetrics();
        dm = mContext.getResources().getDisplayMetrics();
        float density = dm.density;
        
        textHeight = (int)(36 * density);
        LogUtil.d(TAG, "getView, textHeight=" + textHeight);
        
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE); 
        float  mWidth   = wm.getDefaultDisplay().getWidth(); 
        // Takes the width less 32 dp of spacing and splits it three ways: a 1080 px wide screen at
        // density 3 gives (1080 - 96) / 3 = 328 px.
        picItemHeight = (int)((mWidth-32*density)/3);
        LogUtil.d(TAG, "initParam, pic height=" + picItemHeight);
    }

}
