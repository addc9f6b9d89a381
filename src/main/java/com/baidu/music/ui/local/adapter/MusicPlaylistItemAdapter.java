/*
 * Shows a list of BaiduMp3MusicFile entries as numbered playlist rows, each with a 1-based
 * position, the track name and the artist, substituting placeholder labels for empty or unknown
 * values. getView builds or reuses a row and fills it from the list. getCount, getItem and
 * getItemId tolerate a null list, with getItem returning an empty file object for positions past
 * the end.
 */
package com.baidu.music.ui.local.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.ixderex.mp3.oemc.android.R;

import java.util.List;

/*
 * 播放列表歌曲的Adapter
 */
public class MusicPlaylistItemAdapter extends BaseAdapter
{
    private static final String TAG = "MusicPlaylistItemAdapter";
    private Context mContext;
    private List<BaiduMp3MusicFile> mBaiduMp3MusicFiles;
    int mLayoutID, mNowPlayingPos = -1;
    LayoutInflater mInflater;
    /**
     * Track or artist names equal to this marker are shown with placeholders, the same as empty
     * ones.
     */
    public static final String UNKNOWN_STRING = "<unknown>";

    public MusicPlaylistItemAdapter(Context context, List<BaiduMp3MusicFile> objects)
    {
        mContext = context;
        // The list is kept by reference, so later changes to it appear after notifyDataSetChanged.
        mBaiduMp3MusicFiles = objects;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Reuses convertView and its tagged ViewHolder when given, so child lookups happen only when a
     * row is first inflated.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        ViewHolder vh;
        BaiduMp3MusicFile item = mBaiduMp3MusicFiles.get(position);

        if (v == null)
        {
            v = mInflater.inflate(R.layout.music_playlist_item, null);
            vh = new ViewHolder();
            vh.mIndicator = (ImageView) v.findViewById(R.id.music_playlist_item_indicator);
            vh.mPos = (TextView) v.findViewById(R.id.music_playlist_item_pos);
            vh.mText1 = (TextView) v.findViewById(R.id.music_playlist_item_text1);
            vh.mText2 = (TextView) v.findViewById(R.id.music_playlist_item_text2);
            v.setTag(vh);
        } else
        {
            vh = (ViewHolder) v.getTag();
        }

        // Numbers are 1-based: position 0 shows "1." and position 9 shows "10.".
        int mPos = position + 1;
        String mPosStr = String.valueOf(mPos);

        vh.mPos.setText(mPosStr + ".");

        if (StringUtils.isEmpty(item.mTrackName) || UNKNOWN_STRING.equals(item.mTrackName))
        {
            vh.mText1.setText("未知歌曲");
        } else
        {
            vh.mText1.setText(item.mTrackName);
        }

        if (StringUtils.isEmpty(item.mArtistName) || UNKNOWN_STRING.equals(item.mArtistName))
        {
            vh.mText2.setText("未知歌手");
        } else
        {
            vh.mText2.setText(item.mArtistName);
        }

        long mIdInMusicInfo = item.mIdInMusicInfo;


        return  v;
    }

    private class ViewHolder
    {
        public TextView mPos;
        public TextView mText1;
        public TextView mText2;
        public ImageView mIndicator;
    }

    @Override
    public int getCount()
    {
        return (mBaiduMp3MusicFiles != null) ? mBaiduMp3MusicFiles.size() : 0;
    }

    /*
     * 列表为空或越界时返回一个新的空对象
     * @see android.widget.ListAdapter#getItem(int)
     */
    @Override
    public Object getItem(int position)
    {
        // A null or empty list and any position at or past the end yield a fresh empty
        // BaiduMp3MusicFile instead of throwing.
        if (mBaiduMp3MusicFiles == null || mBaiduMp3MusicFiles.size() == 0 || position >= mBaiduMp3MusicFiles.size())
        {
            return new BaiduMp3MusicFile();
        }
        return mBaiduMp3MusicFiles.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // For a position past the end this reads mId_1 of the fresh empty file from getItem.
        BaiduMp3MusicFile bmmf = (BaiduMp3MusicFile) getItem(position);
        return bmmf.mId_1;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // 所有item可点击
        return true;
    }

}
