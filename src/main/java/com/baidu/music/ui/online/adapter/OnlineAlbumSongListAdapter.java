/*
 * Binds an album's song list into list rows. getView reuses a recycled row through its ViewHolder
 * tag, fills in the track and artist names with placeholders for missing values, and colours the
 * row from the play service's playing and paused state for that song's id. A tap on the row goes
 * to the registered OnSongClickListener with the row position. A tap on the option container and a
 * long press on the row both go to an ArrowClickListener, built from the fragment, the row view,
 * the position, the song and this adapter's callback.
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

import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.ui.online.BaseOnlineFragment;
import com.baidu.music.ui.online.popupwindow.ArrowClickListener;
import com.ixderex.mp3.oemc.android.R;

import java.util.List;

/**
 * 专辑详情列表Adapter
 */
public class OnlineAlbumSongListAdapter extends ArrayAdapter<BaiduMp3MusicFile> {
    /**
     * Layout inflated for each new row; it is the resourceId given to the constructor.
     */
    int mLayoutID;
    LayoutInflater inflater;
    private BaseOnlineFragment mFragment;
    private Context mContext;
    /**
     * The same list handed to ArrayAdapter; getView reads songs from it by position, so it has to
     * stay in step with the adapter's count.
     */
    private List<BaiduMp3MusicFile> baiduMp3MusicFiles;

    /**
     * Null until setOnItemClickListener is called, and while null a row tap does nothing.
     */
    private OnSongClickListener mSongClickListener = null;

    public interface OnSongClickListener {
        void onSongClicked(int position);
    }

    /**
     * Replaces any earlier listener; passing null turns row taps off again.
     */
    public void setOnItemClickListener(OnSongClickListener listener) {
        mSongClickListener = listener;
    }

    public OnlineAlbumSongListAdapter(BaseOnlineFragment fragment, int resourceId, int textViewResourceId,
            List<BaiduMp3MusicFile> objects) {
        // The fragment must already be attached, because its activity supplies both the
        // ArrayAdapter context and the inflater service used below.
        super(fragment.getActivity(), resourceId, textViewResourceId, objects);
        mContext = fragment.getActivity();
        mFragment = fragment;
        mLayoutID = resourceId;
        baiduMp3MusicFiles = objects;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * {@inheritDoc}
     */
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View v = convertView;
        final BaiduMp3MusicFile audio = baiduMp3MusicFiles.get(position);
        ViewHolder holder;
        long trackId = audio.mIdInMusicInfo;
        if (v == null) {
            v = inflater.inflate(mLayoutID, null);
            holder = new ViewHolder();
            holder.mIndicator = (ImageView) v.findViewById(R.id.play_state);
            holder.mLine1Text = (TextView) v.findViewById(R.id.song_name);
            holder.mLine2Text = (TextView) v.findViewById(R.id.artist);
            holder.mOption = (ImageView) v.findViewById(R.id.option);
            holder.mOptionContainer = (RelativeLayout) v.findViewById(R.id.arrow_container);
            holder.mHQIcon = (ImageView) v.findViewById(R.id.hq_icon);
            holder.mItemContainer = (RelativeLayout) v.findViewById(R.id.list_item_container);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        final View popView = v;
        // Listeners are set again on every bind, so a recycled row always reports the position it
        // shows now, not the one it was created for.
        holder.mItemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSongClickListener != null) {
                    mSongClickListener.onSongClicked(position);
                }
            }
        });
        holder.mOptionContainer.setOnClickListener(new ArrowClickListener(mFragment, popView, position, audio,
                mOnlineAdapterCallBack));
        holder.mItemContainer.setOnLongClickListener(new ArrowClickListener(mFragment, popView, position, audio,
                mOnlineAdapterCallBack));
        // An empty name or the "<unknown>" sentinel shows 未知歌曲 (unknown song); for example,
        // mTrackName "<unknown>" never reaches the view.
        if (!StringUtils.isEmpty(audio.mTrackName) && !UNKNOWN_STRING.equals(audio.mTrackName))
            holder.mLine1Text.setText(audio.mTrackName);
        else
            holder.mLine1Text.setText("未知歌曲");
        // Same rule for the artist, with 未知歌手 (unknown artist) as the placeholder.
        if (!StringUtils.isEmpty(audio.mArtistName) && !UNKNOWN_STRING.equals(audio.mArtistName))
            holder.mLine2Text.setText(audio.mArtistName);
        else
            holder.mLine2Text.setText("未知歌手");

        boolean isPlaying = MusicPlayServiceController.isOnlinePlaying(trackId);
        boolean isPaused = MusicPlayServiceController.isOnlinePause(trackId);
        // Playing needs a positive id, but paused does not: with trackId 0 and the service
        // reporting playing, this branch is skipped, and only a paused report turns the highlight
        // on.
        if (trackId > 0 && isPlaying) {
            holder.mIndicator.setVisibility(View.VISIBLE);

            ColorStateList csl1 = mContext.getResources().getColorStateList(R.color.music_play_status_text);
            holder.mLine1Text.setTextColor(csl1);
            holder.mLine2Text.setTextColor(csl1);
        } else if (isPaused) {
            holder.mIndicator.setVisibility(View.VISIBLE);

            ColorStateList csl1 = mContext.getResources().getColorStateList(R.color.music_play_status_text);
            holder.mLine1Text.setTextColor(csl1);
            holder.mLine2Text.setTextColor(csl1);
        } else {
            // Every branch sets the indicator and both colours, so a recycled row never keeps the
            // highlight of the song it showed before; INVISIBLE keeps the indicator's space, so
            // the text does not shift.
            holder.mIndicator.setVisibility(View.INVISIBLE);

            ColorStateList csl1 = mContext.getResources().getColorStateList(R.color.list_item_title_color);
            holder.mLine1Text.setTextColor(csl1);
            csl1 = mContext.getResources().getColorStateList(R.color.list_item_tip_color);
            holder.mLine2Text.setTextColor(csl1);
        }
        if (audio.haveSuperHighQuality()) {
            holder.mHQIcon.setVisibility(View.VISIBLE);
        } else {
            // GONE, unlike INVISIBLE, frees the icon's space when the file has no
            // super-high-quality version.
            holder.mHQIcon.setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * Holds the row's child views, looked up once when the row is inflated and stored as the
     * view's tag.
     */
    static class ViewHolder {
        RelativeLayout mItemContainer;
        public ImageView mIndicator;
        public TextView mLine1Text;
        public TextView mLine2Text;
        public ImageView mOption;
        public ImageView mHQIcon;
        RelativeLayout mOptionContainer;
    }

    /**
     * Passed to every ArrowClickListener this adapter creates; its viewCallback body is empty, so
     * the adapter keeps no state from it.
     */
    private ArrowClickListener.AdapterCallback mOnlineAdapterCallBack = new ArrowClickListener.AdapterCallback() {
        @Override
        public void viewCallback(int position, View popView) {
        }

    };

    /**
     * Sentinel compared against track and artist names in getView.
     */
    public static final String UNKNOWN_STRING = "<unknown>";
}
