/*
 * Shows up to three cover pictures in a grid, taken from the first three favorite songs. setItems
 * fills two parallel three-slot lists, one of songs and one of drawables. It sets every drawable
 * to the default picture and asks the shared image loader to fetch art for each song that has a
 * title. The loader answers through a callback that builds a song|artist|album tag and hands a
 * drawable to saveImage. saveImage finds the slot whose song builds the same tag, replaces that
 * slot's drawable and refreshes the grid. getView then draws each slot's drawable as the
 * background of an ImageView as tall as the grid.
 */
package com.baidu.music.ui.favorites;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.loader.image.MusicImageCallback;
import com.baidu.music.logic.loader.image.MusicImageLoader;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;

public class FavTitlebarPicAdapter extends BaseAdapter {
	/**
	 * Number of slots; setItems fills both lists to exactly this size.
	 */
	private static final int PIC_NUM = 3;
	public static final String TAG = FavTitlebarPicAdapter.class.getSimpleName();
	private MusicImageLoader loader = MusicImageLoader.getInstance();
	private Context mContext;
	private GridView mGridView;
	
	/**
	 * Index i of this list and index i of top3Drawable describe the same slot, and both saveImage
	 * and getView rely on that pairing.
	 */
	private ArrayList<FavoriteSong> top3Song = new ArrayList<FavoriteSong>(PIC_NUM);
	private ArrayList<Drawable> top3Drawable = new ArrayList<Drawable>(PIC_NUM);
	private int finishedLoadCount = 0;
	
	private FavTitlebarPicAdapter (Context context) {
		mContext = context;
	}
	
	public FavTitlebarPicAdapter (Context context, GridView gridView) {
		this(context);
		mGridView = gridView;
	}
	
	/**
	 * A null or empty list returns at once and leaves the previous songs and pictures in place. A
	 * shorter list is padded with blank songs: two songs fill slots 0 and 1, and slot 2 gets a
	 * blank song whose null title skips loading, so it keeps the default picture. This method does
	 * not notify the grid itself; refreshes come from saveImage.
	 */
	public void setItems(ArrayList<FavoriteSong> list) {
		if (list == null || list.size() == 0) {
			return;
		}
		
		top3Song.clear();
		for (int i = 0; i < PIC_NUM; i++) {
			FavoriteSong song = null;
			if (i >= list.size()) {
				song = new FavoriteSong();
			} else {
				song = list.get(i);
			}
			top3Song.add(song);
		}
		
		// The defaults go in before any load starts because saveImage uses set(i, ...), which
		// needs every index to exist already.
		top3Drawable.clear();
		for (int i = 0; i < PIC_NUM; i++) {
			top3Drawable.add(mContext.getResources().getDrawable(R.drawable.default_recommend));
		}
		
		for (FavoriteSong item : top3Song) {
	        if (item.title != null) {
	            loader.loadImage(new BaiduMp3MusicFile(item), true, true, true, mMusicImageCallback);
	        }
		}
	}
	
    /**
     * Both outcomes build the tag in the same order that saveImage rebuilds from each slot's song,
     * so a result lands only in a slot whose fields match.
     */
    private MusicImageCallback mMusicImageCallback = new MusicImageCallback() {
    	
        @Override
        public void onImageLoadSuccess(final String imageTag, final String artistName, final String AlbumName,
                final String songName, String imagePath, Bundle bundle) {
            // 加载图片成功
            LogUtil.d(TAG, "onImageLoadSuccess, imageTag=" + imageTag + ", title=" + songName + ", imagePath=" + imagePath);

            MusicImageLoader loader = MusicImageLoader.getInstance();
            
            Bitmap bitmap = loader.getImageFromCache(artistName, AlbumName, songName);
            LogUtil.d(TAG, "onImageLoadSuccess, bitmap=" + bitmap);
            
            // If the cache misses after a success, nothing changes and the slot keeps its default
            // picture.
            if (bitmap != null) {
            	LogUtil.d(TAG,"onImageLoadSuccess, index=" + finishedLoadCount);
            	String tag = songName + "|" + artistName + "|" + AlbumName;
            	saveImage(tag, new BitmapDrawable(bitmap));
            	// finishedLoadCount only counts finished loads. The slot is chosen by tag, not by
            	// this counter.
            	finishedLoadCount++;
            }
        }

        @Override
        public void onImageLoadFailed(final String imageTag, final String artistName, final String AlbumName, 
        										final String songName,
                final String errorMessage, final Bundle bundle) {
            // 图片加载失败，显示默认图片
            LogUtil.d(TAG, "onImageLoadFailed, imageTag:" + imageTag + ", errorMessage=" + errorMessage);
            
        	String tag = songName + "|" + artistName + "|" + AlbumName;
        	saveImage(tag, mContext.getResources().getDrawable(R.drawable.default_recommend));
        	finishedLoadCount++;
        }
    };
    
	/**
	 * {@inheritDoc}
	 */
	public int getCount() {
		return top3Song.size();
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getItem(final int position) {
		// Returns the position itself, not the song at that position.
		return position;
	}

	/**
	 * {@inheritDoc}
	 */
	public long getItemId(final int position) {
		return position;
	}

	
	/**
	 * Every slot whose tag matches gets the drawable, so duplicate songs among the three all
	 * update. On the slot side a null album becomes "<unknown>": title A, artist B and no album
	 * build "A|B|<unknown>". The grid is refreshed even when no slot matched.
	 */
	public void saveImage(String tag, Drawable drawable) {
		try {
			for (int i = 0; i < top3Song.size(); i++) {
				FavoriteSong item = top3Song.get(i);
				String album = "<unknown>";
				if (item.album != null) {
					album = item.album;
				}
				String itemTag = item.title + "|" + item.artist + "|" + album;
				if (itemTag.equals(tag)) {
	            	LogUtil.d(TAG,"saveImage, tag=" + tag + ", i=" + i);
	            	top3Drawable.set(i, drawable);
				}
			}
		} catch (Exception e) {
		}
		super.notifyDataSetChanged();
	}
	

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		LogUtil.i(TAG,"position=" + position + ", convertView=" + convertView);
		if (convertView == null) {
			imageView = new ImageView(mContext);
			
			LogUtil.d(TAG, "getView, grid=" + mGridView.getWidth() + "|" + mGridView.getHeight());
			// The height is read from the grid only when a view is created,
			// and it is 0 if the grid has not been laid out yet. Recycled views keep their first
			// size.
			android.widget.AbsListView.LayoutParams param = new android.widget.AbsListView.LayoutParams(
					android.widget.AbsListView.LayoutParams.MATCH_PARENT, mGridView.getHeight());
			imageView.setLayoutParams(param);
		} else {
			imageView = (ImageView) convertView;
		}

		// The size check covers calls made before setItems has filled the drawables, and a null
		// entry leaves the view's earlier background in place.
		if (position < top3Drawable.size()) {
			Drawable drawable = top3Drawable.get(position);
			if (drawable != null) {
				imageView.setBackgroundDrawable(drawable);
			}
		}
		return imageView;
	}	
	
	@Deprecated
	private void init() {
		finishedLoadCount = 0;
		for (int i = 0; i < PIC_NUM; i++) {
			Drawable bitmap = mContext.getResources().getDrawable(R.drawable.default_recommend);
			top3Drawable.add(bitmap);
		}
	}
}
