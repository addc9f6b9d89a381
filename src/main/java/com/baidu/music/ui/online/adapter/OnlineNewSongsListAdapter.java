/*
 * Shows the new-songs list and starts playback from it. getView binds each song's name and artist,
 * highlights the row the play service reports as playing or paused, and shows an HQ icon for
 * super-high-quality files. A tap on a row logs the click, plays the whole list from that position
 * and redraws the list. The arrow container and a long press hand the row to an
 * ArrowClickListener, whose callback stores the row position in mShowMenuId. hideMenu clears that
 * marker back to -1 and refreshes the list.
 */
package com.baidu.music.ui.online.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.ui.online.BaseOnlineFragment;
import com.baidu.music.ui.online.popupwindow.ArrowClickListener;
import com.ixderex.mp3.oemc.android.R;

import java.util.List;

public class OnlineNewSongsListAdapter extends ArrayAdapter<BaiduMp3MusicFile> {
    private int mLayoutID;
    private LayoutInflater inflater;
    private Context mContext;
    private BaseOnlineFragment mFragment;

    /**
     * -1 means no row is marked; otherwise it holds a row position written by
     * mOnlineAdapterCallBack.
     */
    public long mShowMenuId = -1;
    private Resources mRes;
    private ColorStateList mPlayColor;
    private ColorStateList mTitleTextColor;
    private ColorStateList mTipTextColor;

    Drawable mFavDrawable = null;
    Drawable mCancelFavDrawable = null;
    /**
     * The same list passed to ArrayAdapter; getView reads from it by position, and the row click
     * hands all of it to the play service.
     */
    private List<BaiduMp3MusicFile> baiduMp3MusicFiles;

    /**
     * The three colour lists are resolved once here, so getView only assigns them instead of
     * reading resources on every bind.
     */
    public OnlineNewSongsListAdapter(Context context, int resourceId,
            int textViewResourceId, List<BaiduMp3MusicFile> objects,
            BaseOnlineFragment fragment) {
        super(context, resourceId, textViewResourceId, objects);
        mContext = context;
        mFragment = fragment;
        mRes = mContext.getResources();
        mLayoutID = resourceId;
        baiduMp3MusicFiles = objects;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Resources r = mContext.getResources();
        mPlayColor = r.getColorStateList(R.color.music_play_status_text);
        mTitleTextColor = r.getColorStateList(R.color.list_item_title_color);
        mTipTextColor = r.getColorStateList(R.color.list_item_tip_color);
    }

    /**
     * Does nothing when no row is marked, which avoids a needless redraw; otherwise it resets the
     * marker and rebinds every visible row.
     */
    public void hideMenu() {
        if (mShowMenuId != -1) {
            mShowMenuId = -1;
            notifyDataSetChanged();
        }
    }

    /**
     * {@inheritDoc}
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a recycled row whose tag already holds its ViewHolder.
        View v = convertView;
        final BaiduMp3MusicFile audio = baiduMp3MusicFiles.get(position);
        ViewHolder holder;
        long trackId = audio.mIdInMusicInfo;
        if (v == null) {
            // Child views are looked up only here, when a row is first inflated, and kept in the
            // holder for later binds.
            v = inflater.inflate(mLayoutID, null);
            holder = new ViewHolder();
            holder.mIndicator = (ImageView) v.findViewById(R.id.tp_list_item_2_state);
            holder.mLine1Text = (TextView) v.findViewById(R.id.tp_list_item_2_title);
            holder.mArrowContainer = (RelativeLayout) v.findViewById(R.id.local_list_item_arrow_container);
            holder.itemContainer = (RelativeLayout) v.findViewById(R.id.local_list_item_name_container);
            holder.hint = (ImageView) v.findViewById(R.id.local_list_item_5_arrow);
            holder.mLine2Text = (TextView) v.findViewById(R.id.tp_list_item_2_tips);
            holder.mHQIcon = (ImageView) v.findViewById(R.id.hq_icon);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        final View popView = v;
        // Listeners are rebuilt on every bind so that each one carries the song and position
        // currently shown in this row.
        holder.mArrowContainer.setOnClickListener(new ArrowClickListener(mFragment, popView, position, audio,
                mOnlineAdapterCallBack));
        holder.itemContainer.setOnLongClickListener(new ArrowClickListener(mFragment, popView, position, audio,
                mOnlineAdapterCallBack));

        holder.itemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 播放全部
                LogController.createInstance(mContext).pvListClicked("snew");
                // Hands over the whole list together with the tapped position, and the same text
                // as both the third and fifth arguments.
                MusicPlayServiceController.playAllOnlineMusic(mContext,
                        baiduMp3MusicFiles, "新歌速递", position, "新歌速递");
                // Rebinds the rows so that the indicator and colours are read again from the play
                // service in getView.
                notifyDataSetChanged();
            }
        });

        // An empty name or the "<unknown>" sentinel shows 未知歌曲 (unknown song) instead.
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
        // Only the playing case requires a positive id; for trackId 0 with playing reported,
        // control falls through to the paused check and then to the plain colours.
        if (trackId > 0 && isPlaying) {
            holder.mIndicator.setVisibility(View.VISIBLE);

            holder.mLine1Text.setTextColor(mPlayColor);
            holder.mLine2Text.setTextColor(mPlayColor);
        } else if (isPaused) {
            holder.mIndicator.setVisibility(View.VISIBLE);

            holder.mLine1Text.setTextColor(mPlayColor);
            holder.mLine2Text.setTextColor(mPlayColor);
        } else {
            // Each branch sets the indicator and both colours so that a recycled row drops any
            // earlier highlight; INVISIBLE keeps the indicator's space.
            holder.mIndicator.setVisibility(View.INVISIBLE);

            holder.mLine1Text.setTextColor(mTitleTextColor);
            holder.mLine2Text.setTextColor(mTipTextColor);
        }
        if(audio.haveSuperHighQuality()){
            holder.mHQIcon.setVisibility(View.VISIBLE);
        }else{
            // GONE frees the icon's space when there is no super-high-quality version.
            holder.mHQIcon.setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * Stored as each row's tag; getView fills the indicator, both text lines, the arrow and item
     * containers, the hint and the HQ icon.
     */
    static class ViewHolder {
        public ImageView mIndicator;
        public TextView mLine1Text;
        public TextView mLine2Text;
        RelativeLayout mArrowContainer; //右侧更多按钮容器
        ViewGroup mNameContainer;
        ViewGroup mSongContainer;
        ImageView hint; //右侧更多按钮指示器
        RelativeLayout itemContainer;
        public TextView mPos;
        public ImageView mIconTag;
        public ImageView mImgLine;
        public TextView mPublishTime;
        public ImageView mIcon;
        public ImageView mRank;
        public ImageView mHQIcon;
    }

    /**
     * Shared by every ArrowClickListener this adapter creates.
     */
    private ArrowClickListener.AdapterCallback mOnlineAdapterCallBack = new ArrowClickListener.AdapterCallback() {
        @Override
        public void viewCallback(int position, View popView) {
            // The int position is widened to long and stored; hideMenu is the only method here
            // that resets it.
            mShowMenuId = position;
        }

    };
    /**
     * Sentinel compared against track and artist names in getView.
     */
    public static final String UNKNOWN_STRING = "<unknown>";
}
