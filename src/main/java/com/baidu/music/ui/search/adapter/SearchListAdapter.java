/*
 * Binds search results to list rows. Each item is drawn as one of two kinds: a singer row, where
 * mId_2 is negative, with an image and a title only, or a song row with highlighted track, album
 * and artist text, an HD marker and a "more" arrow. Rows are recycled through a ViewHolder2 stored
 * as the view tag, so every bind resets the subviews it uses. Play state from
 * MusicPlayServiceController sets the indicator and the text colors. The arrow tap, and a long
 * press on song rows, create an ArrowClickListener that reports the row position back through
 * OnlineAdapterCallback into mShowMenuId. hideMenu() clears that value and redraws the list. A
 * plain tap goes to the SearchItemClickListener.
 */
package com.baidu.music.ui.search.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.music.common.bitmapfun.ImageFetcher;
import com.baidu.music.common.bitmapfun.ImageParam;
import com.baidu.music.common.utils.AsyncImageLoader;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.ui.online.BaseOnlineFragment;
import com.baidu.music.ui.online.popupwindow.ArrowClickListener;
import com.baidu.music.ui.search.listener.SearchItemClickListener;
import com.ixderex.mp3.oemc.android.R;

import java.util.List;

/**
 * 搜索结果adapter.
 */
public class SearchListAdapter extends ArrayAdapter<BaiduMp3MusicFile> {

    AsyncImageLoader mAsyncImageLoader = null;
    int mLayoutID;

    LayoutInflater inflater;
    private Context mContext;
    BaseOnlineFragment mFragment;

    private ImageFetcher mImageFetcher;

    int mNowPlayingPos = -1;
    /**
     * This is the list getView reads by position. It is the same list handed to the ArrayAdapter
     * constructor.
     */
    private List<BaiduMp3MusicFile> baiduMp3MusicFiles;
    private ListView listView;
    /**
     * The search keyword that is highlighted in the track, artist and album text of song rows.
     */
    String mQuery;
    /**
     * Position of the row whose quick menu is open, or -1 when none is open. It is set by
     * OnlineAdapterCallback and reset by hideMenu().
     */
    public long mShowMenuId = -1;

    // 主要用户点击后的其他操作。
    SearchItemClickListener mListener;

    /**
     * Caches each row's subviews, so findViewById runs only once per inflated row and not on every
     * bind.
     */
    public class ViewHolder2 {
        public ImageView mIcon;// 小图标

        public ImageView mIndicator;// 播放图标

        public TextView mLine1Text;// 第一排文字
        public ImageView mImgResOrigin;// 标识
        public TextView mLine2Text1; // 第二排文字
        public TextView mLine2Text2; // 第二排文字
        public TextView mLine2Sep; // 第二排分隔符

        public ImageView hint;
        public ImageView mImgLine; // 分割线
        View mLineView;

        RelativeLayout mArrowContainer;// 右边快速加入菜单
        RelativeLayout itemContainer;
    }

    public SearchListAdapter(Context context, BaseOnlineFragment fragment, int layoutResourceId, int textViewResourceId,
            List<BaiduMp3MusicFile> baiduMp3MusicFiles, ListView listView, String query,
            SearchItemClickListener listener) {
        super(context, layoutResourceId, textViewResourceId, baiduMp3MusicFiles);
        mContext = context;
        mFragment = fragment;
        // 当前面板的ID
        mLayoutID = layoutResourceId;
        this.baiduMp3MusicFiles = baiduMp3MusicFiles;
        // The inflater is fetched once here and reused for every new row in getView.
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.listView = listView;

        mQuery = query;
        mListener = listener;
    }

    public void setImageFetcher(ImageFetcher imageFetcher) {
        this.mImageFetcher = imageFetcher;
    }

    /**
     * Redraws only when a menu position is recorded, so calling this with no menu open causes no
     * refresh.
     */
    public void hideMenu() {
        if (mShowMenuId != -1) {
            mShowMenuId = -1;
            notifyDataSetChanged();
        }
    }

    /**
     * A single callback instance is shared by every ArrowClickListener this adapter creates, so
     * all rows write the same mShowMenuId.
     */
    OnlineAdapterCallback OnlineAdapterCallBack = new OnlineAdapterCallback();
    class OnlineAdapterCallback implements ArrowClickListener.AdapterCallback {
        /**
         * Only records the position. Nothing is redrawn until notifyDataSetChanged() is called
         * elsewhere.
         */
        public void viewCallback(int position, View contentView) {
            mShowMenuId = position;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        final ViewHolder2 holder;
        // A new row is inflated only when there is no recycled view. A recycled view keeps the
        // state of the item it last showed, so each branch below sets or clears every subview it
        // touches.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.ui_search_result_list, null);
            holder = new ViewHolder2();
            holder.mIcon = (ImageView) rowView.findViewById(R.id.tp_list_item_4_icon);
            holder.mLine1Text = (TextView) rowView.findViewById(R.id.tp_listitem_4_title);
            holder.mImgResOrigin = (ImageView) rowView.findViewById(R.id.tp_listitem_4_res_origin);
            holder.mLine2Text1 = (TextView) rowView.findViewById(R.id.tp_listitem_4_tips1);
            holder.mLine2Text2 = (TextView) rowView.findViewById(R.id.tp_listitem_4_tips2);
            holder.mLine2Sep = (TextView) rowView.findViewById(R.id.tp_listitem_4_sep);
            holder.mIndicator = (ImageView) rowView.findViewById(R.id.tp_list_item_2_state);
            holder.mArrowContainer = (RelativeLayout) rowView.findViewById(R.id.local_list_item_arrow_container);
            holder.itemContainer = (RelativeLayout) rowView.findViewById(R.id.local_list_item_name_container);
            holder.hint = (ImageView) rowView.findViewById(R.id.local_list_item_5_arrow);
            holder.mImgLine = (ImageView) rowView.findViewById(R.id.hot_list_item_line);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder2) rowView.getTag();
        }
        BaiduMp3MusicFile currentFile = baiduMp3MusicFiles.get(position);

        // The online id is used below for the playing and paused checks.
        long songOnlineId = currentFile.mIdInMusicInfo;
        // 歌手item
        if (currentFile.mId_2 < 0) {
            String img_url = currentFile.mSingerImage;
            if (!StringUtils.isEmpty(img_url)) {
                holder.mIcon.setTag(StringUtils.md5s(img_url));
                if (mImageFetcher != null) {
                    ImageParam mImageParam = new ImageParam(img_url, 0);
                    mImageParam.setDefaultResDrawableId(R.drawable.default_album_list);
                    // Measured sizes are 0 until the icon has been measured, for example on a
                    // freshly inflated row, and they are passed on to the fetcher as they are.
                    mImageParam.setHeight(holder.mIcon.getMeasuredHeight());
                    mImageParam.setWidth(holder.mIcon.getMeasuredWidth());
                    mImageFetcher.loadImage(mImageParam, holder.mIcon);
                } else {
                    holder.mIcon.setImageResource(R.drawable.default_album_list);
                }
            } else {
                holder.mIcon.setImageResource(R.drawable.default_album_list);
            }

            // Singer rows hide the arrow, the second line and the origin marker, and clear any
            // text a recycled song row left behind.
            holder.mArrowContainer.setVisibility(View.GONE);

            holder.mIcon.setVisibility(View.VISIBLE);

            holder.mLine1Text.setText(currentFile.mTrackName);
            holder.mLine1Text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.mLine2Text1.setText("");
            holder.mLine2Text2.setText("");
            holder.mLine2Text1.setVisibility(View.GONE);
            holder.mLine2Text2.setVisibility(View.GONE);
            holder.mLine2Sep.setVisibility(View.GONE);
            holder.mImgResOrigin.setVisibility(View.GONE);
        } else {
            holder.mArrowContainer.setVisibility(View.VISIBLE);
            SpannableString trackName = new SpannableString(currentFile.mTrackName);
            SpannableString artistName = new SpannableString(currentFile.mArtistName);
            // An empty album name falls back to the placeholder "未知专辑" before it is highlighted.
            SpannableString AlbumName = new SpannableString(
                    StringUtils.isEmpty(currentFile.mAlbumName) ? "未知专辑" : currentFile.mAlbumName);

            final String  keyword  = mQuery;

            StringUtils.highlightHotTitle(trackName, keyword);
            StringUtils.highlightHotTitle(artistName, keyword);
            StringUtils.highlightHotTitle(AlbumName, keyword);

            holder.mIcon.setVisibility(View.GONE);
            // Super-high-quality songs get the HD drawable at the right of the title. Other songs
            // clear it, because a recycled row may still show it.
            if (!currentFile.haveSuperHighQuality()) {
                holder.mLine1Text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                holder.mLine1Text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_hd, 0);
            }
            // An empty track name is shown as the placeholder "未知歌曲" instead of blank text.
            if (StringUtils.isEmpty(trackName.toString())) {
                holder.mLine1Text.setText("未知歌曲");
            } else {
                holder.mLine1Text.setText(trackName);
            }
            if (AlbumName == null || StringUtils.isEmpty(AlbumName.toString())) {
                // Resource types "0" and "1" hide the origin marker, and any other value shows it.
                // For example, "2" makes the marker visible.
                if ("0".equals(currentFile.mResourceType) || "1".equals(currentFile.mResourceType)) {
                    holder.mImgResOrigin.setVisibility(View.GONE);
                    holder.mLine2Text1.setText("");
                } else {
                    holder.mImgResOrigin.setVisibility(View.VISIBLE);
                }
                holder.mLine2Sep.setVisibility(View.GONE);
                if (!StringUtils.isEmpty(artistName.toString())) {
                    holder.mLine2Text2.setVisibility(View.VISIBLE);
                    if (artistName == null) {
                        holder.mLine2Text2.setText("");
                    } else {
                        holder.mLine2Text2.setText(artistName);
                    }
                }

            } else {
                // With an album present, the album text is set whatever the resource type is. Only
                // the origin marker depends on the type.
                if ("0".equals(currentFile.mResourceType) || "1".equals(currentFile.mResourceType)) {
                    holder.mImgResOrigin.setVisibility(View.GONE);
                    holder.mLine2Text1.setText(AlbumName);
                } else {
                    holder.mImgResOrigin.setVisibility(View.VISIBLE);
                    holder.mLine2Text1.setText(AlbumName);
                }
                holder.mLine2Text1.setVisibility(View.VISIBLE);
                // The separator is shown only when both an album and an artist are present, so a
                // row with no artist shows "album" alone, with no trailing separator.
                if (artistName == null || StringUtils.isEmpty(artistName.toString())) {
                    holder.mLine2Sep.setVisibility(View.GONE);
                    holder.mLine2Text2.setText("");
                } else {
                    holder.mLine2Sep.setVisibility(View.VISIBLE);
                    if (artistName == null) {
                        holder.mLine2Text2.setText("");
                    } else {
                        holder.mLine2Text2.setText(artistName);
                    }
                    holder.mLine2Text2.setVisibility(View.VISIBLE);
                }
            }

        }
        ColorStateList titleColor = null;
        ColorStateList normalColor = null;
        // The playing branch also requires a positive online id, while the paused check below does
        // not. Both branches show the indicator and use the play-status color for the title and
        // first second-line text.
        boolean isCurrentPlaying = MusicPlayServiceController.isOnlinePlaying(songOnlineId);
        if (songOnlineId > 0 && isCurrentPlaying) {
            holder.mIndicator.setVisibility(View.VISIBLE);
            titleColor = mContext.getResources().getColorStateList(R.color.music_play_status_text);
            normalColor = titleColor;
            holder.mLine1Text.setTextColor(titleColor);
            holder.mLine2Text1.setTextColor(normalColor);
        } else if (MusicPlayServiceController.isOnlinePause(songOnlineId)) {
            holder.mIndicator.setVisibility(View.VISIBLE);
            titleColor = mContext.getResources().getColorStateList(R.color.music_play_status_text);
            normalColor = titleColor;
            holder.mLine1Text.setTextColor(titleColor);
            holder.mLine2Text1.setTextColor(normalColor);
        } else {
            titleColor = mContext.getResources().getColorStateList(R.color.list_item_title_color);
            holder.mLine1Text.setTextColor(titleColor);
            normalColor = mContext.getResources().getColorStateList(R.color.listitem_second_title);
            holder.mLine2Text1.setTextColor(normalColor);
            // INVISIBLE, not GONE, keeps the indicator's space in the layout, so rows line up
            // whether or not a song is playing.
            holder.mIndicator.setVisibility(View.INVISIBLE);
        }

        // 更多按钮
        holder.mArrowContainer.setOnClickListener(new ArrowClickListener(mContext, mFragment, rowView, position,
                currentFile, OnlineAdapterCallBack, true));
        // Every row gets the arrow tap listener, but only song rows get the long-press menu.
        // Singer rows clear the long-press listener so a recycled row does not keep one from a
        // song.
        if (currentFile.mId_2 >= 0) {
            holder.itemContainer
                    .setOnLongClickListener(new ArrowClickListener(mContext, mFragment, rowView, position,
                            currentFile, OnlineAdapterCallBack, true));
        } else {
            holder.itemContainer.setOnLongClickListener(null);
        }

        // These final copies are captured by the click listener, which reports the whole row view
        // and its position.
        final int rowPosition = position;
        final View itemview = rowView;

        holder.itemContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.ItemClick(itemview, rowPosition);
            }

        });
        // The hint icon and divider are reset on every bind, so recycled rows always show them.
        holder.hint.setImageResource(R.drawable.ic_playlist_hint);
        holder.mImgLine.setVisibility(View.VISIBLE);

        return rowView;
    }
}
