/*
 * Binds a list of online songs to rows, treating any song whose mId_1 is -2 as a section row that
 * hides the song body and shows a title header when mTrackName is non-empty, or else a separator
 * line at position 0 only. The constructor keeps the song list, numbers ordinary songs from 1 in
 * mIndexArray and loads the default text colors. getView reuses rows through a ViewHolder kept in
 * the view tag and resets visibility, text, colors and listeners on every bind. Row taps go to the
 * OnSongClickListener, while arrow taps and long presses go to a new ArrowClickListener.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.ui.online.BaseOnlineFragment;
import com.baidu.music.ui.online.popupwindow.ArrowClickListener;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;
import java.util.List;

public class OnlineTopicSongListAdapter extends ArrayAdapter<BaiduMp3MusicFile> {

    /**
     * Placeholder name that getView treats like an empty name, showing the fixed fallback label
     * instead.
     */
    public static final String UNKNOWN_STRING = "<unknown>";
    /**
     * One entry per song in list order: a running 1-based number for an ordinary song, or -2 for a
     * section row; for example, mId_1 values [5, -2, 7] give [1, -2, 2].
     */
    private ArrayList<Integer> mIndexArray = new ArrayList<Integer>();
    Drawable mFavDrawable = null;
    Drawable mCancelFavDrawable = null;

    /**
     * A single instance shared by every ArrowClickListener created in getView.
     */
    private ArrowClickListener.AdapterCallback mOnlineAdapterCallBack = new ArrowClickListener.AdapterCallback() {

        @Override
        public void viewCallback(int pos, View popView) {

        }
    };

    /**
     * Stays null until setOnItemClickListener is called, and row taps do nothing while it is null.
     */
    private OnSongClickListener mSongClickListener = null;

    public interface OnSongClickListener {
        void onSongClicked(int position);
    }


    private List<BaiduMp3MusicFile> baiduMp3MusicFiles;
    int mLayoutID;
    LayoutInflater inflater;
    private Context mContext;
    private BaseOnlineFragment mFragment;
    ColorStateList mTextColor1;
    ColorStateList mTextColor2;
    /**
     * The super call gets the application context, while mContext keeps the activity for the
     * inflater and color lookups; the fragment must be attached so that getActivity returns an
     * activity.
     */
    public OnlineTopicSongListAdapter(BaseOnlineFragment aFragment, int layoutId, int txtID, List<BaiduMp3MusicFile> songs) {
        super(aFragment.getActivity().getApplicationContext(), layoutId, txtID, songs);
        this.mContext = aFragment.getActivity();
        this.mFragment = aFragment;
        this.mLayoutID = layoutId;
        // The caller's list object is held as is, so getView reads whatever that list contains
        // when a row is drawn.
        this.baiduMp3MusicFiles = songs;
        this.inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initIndexArray(songs);
        Resources res = mContext.getResources();
        this.mTextColor1 = res.getColorStateList(R.color.list_item_title_color);
        this.mTextColor2 = res.getColorStateList(R.color.list_item_tip_color);

    }


    public void setOnItemClickListener(OnSongClickListener aListener) {
        this.mSongClickListener = aListener;
    }


    /**
     * Runs only from the constructor, so the numbering reflects the list as it was at
     * construction.
     */
    private void initIndexArray(List<BaiduMp3MusicFile> songs) {
        int index = 1;
        for (BaiduMp3MusicFile song : songs) {
            long id = song.mId_1;
            if (id != -2) {
                mIndexArray.add(index++);
            } else {
                mIndexArray.add(-2);
            }
        }

    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final BaiduMp3MusicFile item = baiduMp3MusicFiles.get(position);
        // The player's playing and paused checks below use this id, not mId_1.
        long id = item.mIdInMusicInfo; //IdInMusicInfo, 在线歌曲的id
        ViewHolder holder = null;
        final View view;
        // A new row is inflated without a parent, and its child views are looked up once and
        // cached in a ViewHolder stored as the tag; a recycled row gets its holder back from that
        // tag.
        if (convertView == null) {
            convertView = inflater.inflate(mLayoutID, null);
            view = convertView;
            // else our holder is create from scratch
            holder = new ViewHolder();
            holder.mIndicator = (ImageView) view
                    .findViewById(R.id.tp_list_item_2_state);
            holder.mLine1Text = (TextView) view
                    .findViewById(R.id.tp_list_item_2_title);
            holder.mLine2Text = (TextView) view
                    .findViewById(R.id.tp_list_item_2_tips);
            holder.mArrowContainer = (RelativeLayout) view
                    .findViewById(R.id.local_list_item_arrow_container);
            holder.mMenuLayout = (LinearLayout) view
                    .findViewById(R.id.local_list_click_menu);
            holder.itemContainer = (RelativeLayout) view
                    .findViewById(R.id.local_list_item_name_container);
            holder.hint = (ImageView) view.findViewById(R.id.local_list_item_5_arrow);
            holder.mHQIcon = (ImageView) view.findViewById(R.id.hq_icon);

            holder.mImgLine = (ImageView) view.findViewById(R.id.hot_list_item_line);
            holder.mMenuFav = view.findViewById(R.id.menu_txt_fav);
            holder.mMenuDownload = view
                    .findViewById(R.id.menu_txt_download);
            holder.mMenuShare = view.findViewById(R.id.menu_txt_share);

            holder.mNameContainer = (ViewGroup) view
                    .findViewById(R.id.name_container);
            holder.mNameItemLine = (ImageView) view.findViewById(R.id.name_item_line);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        // Section row: the divider and song body are hidden, an empty mTrackName leaves only the
        // separator line and only at position 0, and otherwise the header container shows
        // mTrackName as its title.
        if (item.mId_1 == -2) {
            holder.mImgLine.setVisibility(View.GONE);
            holder.itemContainer.setVisibility(View.GONE);
            if(StringUtils.isEmpty(item.mTrackName)) {
                holder.mNameContainer.setVisibility(View.GONE);
                if(position == 0) {
                   holder.mNameItemLine.setVisibility(View.VISIBLE);
                } else {
                    holder.mNameItemLine.setVisibility(View.GONE);
                }
            } else {
                holder.mNameContainer.setVisibility(View.VISIBLE);
                holder.mNameItemLine.setVisibility(View.GONE);
                TextView title = (TextView) holder.mNameContainer.findViewById(R.id.myting_head_album_title);
                title.setText(item.mTrackName);
            }
        } else {
            // Every visibility flag is set here too, because a recycled row may last have been a
            // section row.
            holder.itemContainer.setVisibility(View.VISIBLE);
            holder.mNameContainer.setVisibility(View.GONE);
            holder.mNameItemLine.setVisibility(View.GONE);
        }
        // The listener captures position, so it is replaced on each bind to match the row's
        // current position.
        holder.itemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSongClickListener != null) {
                    mSongClickListener.onSongClicked(position);
                }
            }
        });

        // The arrow tap and the long press on the body each get their own ArrowClickListener built
        // from the fragment, row view, position and song.
        holder.mArrowContainer.setOnClickListener(new ArrowClickListener(
                mFragment, view, position, item, mOnlineAdapterCallBack));
        holder.itemContainer.setOnLongClickListener(new ArrowClickListener(mFragment,
                view, position, item, mOnlineAdapterCallBack));

        holder.hint.setImageResource(R.drawable.ic_playlist_hint);

        // Brings back the divider that a section row hid when this recycled row now shows a song.
        if (item.mId_1 != -2) {
            holder.mImgLine.setVisibility(View.VISIBLE);
        }



        // Title and subtitle are always written, falling back to fixed labels, so no text carries
        // over from a previous song.
        if(!StringUtils.isEmpty(item.mTrackName) && !UNKNOWN_STRING.equals(item.mTrackName)) {
            holder.mLine1Text.setText(item.mTrackName); // 歌曲名
        } else {
            holder.mLine1Text.setText("未知歌曲");
        }


        if(!StringUtils.isEmpty(item.mArtistName) && !UNKNOWN_STRING.equals(item.mArtistName)) {
            holder.mLine2Text.setText(item.mArtistName); // 演唱者
        } else {
            holder.mLine2Text.setText("未知歌手");
        }


        // The playing state highlights a row only when id is positive, while the paused state
        // highlights it for any id; both show the indicator with the play-status color, and every
        // other case restores the default colors and hides the indicator.
        boolean isPlaying = MusicPlayServiceController.isOnlinePlaying(id);
        boolean isPaused = MusicPlayServiceController.isOnlinePause(id);
        if (id > 0 && isPlaying) {
            holder.mIndicator.setVisibility(View.VISIBLE);
            ColorStateList csl = mContext.getResources().getColorStateList(R.color.music_play_status_text);

            holder.mLine1Text.setTextColor(csl);
            holder.mLine2Text.setTextColor(csl);
        } else if (isPaused) {
            holder.mIndicator.setVisibility(View.VISIBLE);
            ColorStateList csl = mContext.getResources().getColorStateList(R.color.music_play_status_text);

            holder.mLine1Text.setTextColor(csl);
            holder.mLine2Text.setTextColor(csl);
        } else {
            holder.mIndicator.setVisibility(View.INVISIBLE);
            holder.mLine1Text.setTextColor(mTextColor1);
            holder.mLine2Text.setTextColor(mTextColor2);
        }
        // The HQ badge is shown only for songs with super-high-quality audio and is hidden
        // otherwise, which clears it on recycled rows.
        if (item.haveSuperHighQuality()) {
            holder.mHQIcon.setVisibility(View.VISIBLE);
        } else {
            holder.mHQIcon.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * 封装组件到Holder中
     */
    static class ViewHolder {

        public ImageView mIcon, mIconTag, mImgLine, mHQIcon;

        public ImageView mIndicator;
        public TextView mLine1Text, mLine2Text, mPos, mPublishTime;
        public ImageView mNameItemLine;
        RelativeLayout mArrowContainer, itemContainer;
        LinearLayout mMenuLayout;
        ImageView hint;
        public ImageView mRank;

        View mMenuFav;

        View mMenuDownload;
        View mMenuShare;
        ViewGroup mNameContainer, mSongContainer;
    }
}
