/*
 * Feeds a list of image URL strings to an adapter view, drawing each cell as a picture with a
 * selection frame, a check mark and a hint text. setImages must be called before the view asks for
 * a count or a cell. setImageFetcher must be called before any cell past position 0 with a
 * non-empty URL is drawn. Position 0 is always a placeholder showing a default drawable and the
 * hint. setSelectPos records the highlighted cell and forces a redraw so the frame moves to it.
 */
package com.baidu.music.ui.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.common.bitmapfun.ImageFetcher;
import com.baidu.music.common.bitmapfun.ImageParam;
import com.ixderex.mp3.oemc.android.R;

import java.util.List;

public class AlbumImageAdapter extends BaseAdapter {

    private Context mContext;

    private SearchLyricPicActivity activity;

    private List<String> image_urls;
    
    private LayoutInflater inflater;

    // 选择状态，默认选centent的第二个，相当于没选择
    private int mSelectPos = 1;
    
    private ImageFetcher mImageFetcher;

    public AlbumImageAdapter(Context c) {
        mContext = c;
        // The cast requires the constructor's context to be a SearchLyricPicActivity; any other
        // context throws ClassCastException here.
        activity = (SearchLyricPicActivity) c;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public List<String> getImages() {
        return image_urls;
    }

    public void setImages(List<String> imges) {
        image_urls = imges;
    }

    public int getCount() {
        return image_urls.size();
    }

    public Object getItem(int position) {
        return image_urls.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public void setSelectPos(int pos) {
        this.mSelectPos = pos;
        notifyDataSetChanged();
    }

    public int getSelectPos() {
        return mSelectPos;
    }

    public void setImageFetcher(ImageFetcher mImageFetcher) {
        this.mImageFetcher = mImageFetcher;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Only a fresh cell looks up its child views; a recycled cell reuses the holder stored
            // in its tag, which saves the findViewById calls.
            convertView = inflater.inflate(R.layout.layout_search_pic_item, null);
            holder = new ViewHolder();
            holder.mAlbumPic = (ImageView)convertView.findViewById(R.id.album_pic);
            holder.mAlbumFrame = (ImageView)convertView.findViewById(R.id.album_pic_frame);
            holder.mAlbumSelect = (ImageView)convertView.findViewById(R.id.album_pic_select);
            holder.mText = (TextView)convertView.findViewById(R.id.tv);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        
        
        String url = image_urls.get(position);
        // The default drawable is set explicitly because a recycled cell may still show an earlier
        // picture. This covers the placeholder slot and a null or empty URL.
        if ( position == 0 || url == null || url.length() == 0){
            holder.mAlbumPic.setImageResource(R.drawable.default_playlist_list);
        }else{
            ImageParam iparam = new ImageParam(url, 0);
            // The fetch size comes from the view's measured size. A freshly inflated cell that has
            // not been laid out yet reports 0 here.
            iparam.setHeight(holder.mAlbumPic.getMeasuredHeight());
            iparam.setWidth(holder.mAlbumPic.getMeasuredWidth());
            mImageFetcher.loadImage(iparam,
                    holder.mAlbumPic);
        }
        
        // 如果是当前选中的，显示选中状态
        if (position == mSelectPos) {
            // Both branches set visibility so that a recycled cell never keeps the highlight of
            // the position it showed before.
            holder.mAlbumFrame.setVisibility(View.VISIBLE);
            holder.mAlbumSelect.setVisibility(View.VISIBLE);
        } else {
            holder.mAlbumFrame.setVisibility(View.INVISIBLE);
            holder.mAlbumSelect.setVisibility(View.INVISIBLE);
        }
        
        //提示语句
        if(position == 0){
            // The hint text belongs only to the placeholder cell at position 0; every other cell
            // hides it, again resetting recycled cells.
            holder.mText.setVisibility(View.VISIBLE);
        }else{
            holder.mText.setVisibility(View.INVISIBLE);
        }
        
        return convertView;
    }
   

    class ViewHolder {
        public ImageView mAlbumPic;

        public ImageView mAlbumFrame;

        public ImageView mAlbumSelect;

        public TextView mText;
    }
}
