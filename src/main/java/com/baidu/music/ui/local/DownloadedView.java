/*
 * Shows the downloaded songs of the downloads page, or a message panel in their place. After
 * inflation it looks up its child views, then switches between the list content and the message
 * panel through showContent and showEmpty. The nested adapter binds cursor rows with the columns
 * _id, title and artist, and asks the fragment which song to mark as playing. Its QueryHandler
 * passes each finished query to the fragment. Row taps, menu choices and query results all go
 * through the adapter's mFragment, which clear() sets to null, so any of them arriving after
 * clear() is dropped.
 */
package com.baidu.music.ui.local;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.baidu.music.common.widget.popup.PopupMenuController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.local.popupwindow.LocalPopWindow;
import com.baidu.music.ui.local.popupwindow.LocalPopwindowListener;
import com.ixderex.mp3.oemc.android.R;

/**
 * The downloaded tab of the downloads page: the downloaded songs with a random play entry, or a
 * message (loading, empty with a link to online music, storage gone). setFragment must be called
 * before the view is used.
 */
public class DownloadedView extends LinearLayout implements View.OnClickListener {

    ListView listview;
    DownloadFragment mFragment;
    /**
     * Every message is written here, not only the storage one: showEmpty sets plain text and
     * showEmptyView sets linked text.
     */
    TextView mNoSdcardView;
    /**
     * mEmptyView and mContent are switched together, so after showEmpty or showContent exactly one
     * of them is visible.
     */
    View mEmptyView;
    View mContent;
    TextView mRandomPlay;

    public DownloadedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // Children exist only once inflation has finished, so the lookups run here rather than in
        // the constructor. If the layout lacks header_random_play_text, setOnClickListener throws.
        super.onFinishInflate();
        listview = (ListView) findViewById(R.id.listview);
        mEmptyView = findViewById(R.id.empty_layout);
        mContent = findViewById(R.id.content);
        mNoSdcardView = (TextView) findViewById(R.id.offline_sdcard_unmount);
        mRandomPlay = (TextView) findViewById(R.id.header_random_play_text);
        mRandomPlay.setOnClickListener(this);
    }

    public void setFragment(DownloadFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // A click before setFragment is ignored because mFragment is still null.
        if (v == mRandomPlay && mFragment != null) {
            mFragment.randomPlay();
        }
    }

    /**
     * While the library is being read, the message says so in place of the list.
     */
    public void showLoadingView(boolean show) {
        if (show) {
            showEmpty("请稍等,正在同步本地数据");
        } else {
            showContent();
        }
    }

    /**
     * The message must contain the online tab label, which becomes a link to online music.
     * Passing false shows the list.
     */
    public void showEmptyView(boolean show) {
        // Returning early keeps the link span off the list; the message text is rebuilt on every
        // call with true.
        if (!show) {
            showContent();
            return;
        }
        String emptyString = getContext().getString(R.string.download_list_none_message);
        String tabOnline = getContext().getString(R.string.tab_online_music);
        SpannableStringBuilder ssb = new SpannableStringBuilder(emptyString);
        // If the message does not contain the label, start is -1, and the text is shown with no
        // link.
        int start = emptyString.indexOf(tabOnline);
        if (start >= 0) {
            ssb.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    gotoOnlineMusic();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Draws the linked label in a fixed opaque colour, bold and underlined, in
                    // place of the default link look.
                    ds.setARGB(255, 39, 156, 233);
                    ds.setFakeBoldText(true);
                    ds.setUnderlineText(true);
                }
            }, start, start + tabOnline.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mEmptyView.setVisibility(View.VISIBLE);
        mContent.setVisibility(View.GONE);
        mNoSdcardView.setText(ssb);
        // Without LinkMovementMethod the span would be drawn but taps on it would never reach
        // onClick.
        mNoSdcardView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shows text (storage gone, loading) in place of the list.
     */
    public void showEmpty(String text) {
        mEmptyView.setVisibility(View.VISIBLE);
        mContent.setVisibility(View.GONE);
        mNoSdcardView.setText(text);
    }

    public void showContent() {
        mEmptyView.setVisibility(View.GONE);
        mContent.setVisibility(View.VISIBLE);
    }

    private void gotoOnlineMusic() {
        // Nothing happens once relase has cleared mFragment, or when the fragment is not hosted by
        // UIMain.
        if (mFragment != null && mFragment.getActivity() instanceof UIMain) {
            UIMain ui = (UIMain) mFragment.getActivity();
            ui.setCurrentHomeView();
            ui.onBackPressed();
        }
    }

    /**
     * After this every field is null, so the view must not be shown or clicked again.
     */
    public void relase() {
        mFragment = null;
        listview = null;
        mEmptyView = null;
        mNoSdcardView = null;
        mContent = null;
        mRandomPlay = null;
    }

    /**
     * Rows of the downloaded songs: title, artist and a mark on the song that is playing. A tap
     * plays the list from the row; the arrow or a long press opens the song menu (favourite, add
     * to, ringtone, delete). The fragment queries through getQueryHandler(), and the result goes to
     * its init.
     */
    public static class LocalListAdapter extends SimpleCursorAdapter {

        /**
         * mFragment may be null after clear() or setActivity(null); every use of it in this
         * adapter checks for that first.
         */
        private Context mContext;
        private DownloadFragment mFragment;
        private QueryHandler mQueryHandler;
        private LocalPopwindowListener mPopListener;

        static class ViewHolder {
            RelativeLayout itemContainer;
            RelativeLayout arrowContainer;
            TextView line1;
            TextView line2;
            ImageView playIndicator;
        }

        @SuppressWarnings("deprecation")
        public LocalListAdapter(Context context, DownloadFragment fragment, int layout,
                Cursor cursor, String[] from, int[] to) {
            super(context, layout, cursor, from, to);
            mContext = context;
            mFragment = fragment;
            // Each adapter owns one handler on the context's content resolver, so query results
            // come back to this adapter's current fragment.
            mQueryHandler = new QueryHandler(context.getContentResolver());
            mPopListener = new LocalPopwindowListener(context);
        }

        /**
         * Swaps the fragment that receives taps and query results; passing null has the same
         * effect on them as clear().
         */
        public void setActivity(DownloadFragment fragment) {
            mFragment = fragment;
        }

        public AsyncQueryHandler getQueryHandler() {
            return mQueryHandler;
        }

        /**
         * Lets go of the fragment and the cursor; no query result is delivered afterwards.
         */
        public void clear() {
            mFragment = null;
            // changeCursor closes the cursor it replaces, so that cursor must not be used after
            // this call.
            changeCursor(null);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Child lookups happen once for each row view and are kept in the tag. Recycled views
            // then skip findViewById in bindView.
            View v = super.newView(context, cursor, parent);
            ViewHolder vh = new ViewHolder();
            vh.itemContainer = (RelativeLayout) v.findViewById(R.id.local_list_item_name_container);
            vh.arrowContainer = (RelativeLayout) v.findViewById(R.id.local_list_item_arrow_container);
            vh.line1 = (TextView) v.findViewById(R.id.local_line1);
            vh.line2 = (TextView) v.findViewById(R.id.local_line2);
            vh.playIndicator = (ImageView) v.findViewById(R.id.local_play_indicator);
            v.setTag(vh);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ViewHolder vh = (ViewHolder) view.getTag();
            // Rows are recycled, so the position and id are captured at each bind, and every
            // listener below is rebuilt to match the row now shown.
            final int position = cursor.getPosition();
            final long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            // Null, empty and "<unknown>" titles all get the same fixed label; artists are handled
            // the same way below.
            if (title == null || title.length() == 0 || "<unknown>".equals(title)) {
                title = "未知歌曲";
            }
            String artist = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
            if (artist == null || artist.length() == 0 || "<unknown>".equals(artist)) {
                artist = "未知歌手";
            }
            final String trackName = title;
            final String artistName = artist;
            vh.line1.setText(trackName);
            vh.line2.setText(artistName);

            ColorStateList color1;
            ColorStateList color2;
            // A paused song is marked just like a playing one. Without a fragment, no row is
            // marked.
            if (mFragment != null && (mFragment.isPlaying(id) || mFragment.isPaused(id))) {
                vh.playIndicator.setVisibility(View.VISIBLE);
                // The marked row uses one colour for both lines; other rows use separate title and
                // tip colours.
                color1 = color2 = mContext.getResources().getColorStateList(
                        R.color.music_play_status_text);
            } else {
                // INVISIBLE rather than GONE keeps the indicator's space, so the text does not
                // move when the mark changes.
                vh.playIndicator.setVisibility(View.INVISIBLE);
                color1 = mContext.getResources().getColorStateList(R.color.list_item_title_color);
                color2 = mContext.getResources().getColorStateList(R.color.list_item_tip_color);
            }
            vh.line1.setTextColor(color1);
            vh.line2.setTextColor(color2);

            vh.itemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFragment != null) {
                        mFragment.playMusic(id, position, false);
                    }
                }
            });
            // One callback is built for each bind and captures this row's id, names and holder.
            // The arrow and the long press share it, so both open the same menu for the same song.
            final PopupMenuController.Callback callback = new PopupMenuController.Callback() {
                @Override
                public void onPopupMenuItemSelected(PopupMenuController popupController,
                        int index, int menuId) {
                    switch (menuId) {
                        // Favourite, add-to and ringtone go to the popup listener and need no
                        // fragment; only delete goes through the fragment.
                        case LocalPopWindow.MENU_ID_LIST_FAV:
                            mPopListener.itemFavClicked(mContext, id, vh.itemContainer);
                            break;
                        case LocalPopWindow.MENU_ID_LIST_ADDTO:
                            mPopListener.itemAddToClicked(mContext, id, vh.itemContainer);
                            break;
                        case LocalPopWindow.MENU_ID_LIST_SETRING:
                            mPopListener.itemRingToneClicked(mContext, id, vh.itemContainer);
                            break;
                        case LocalPopWindow.MENU_ID_LIST_DELETE:
                            if (mFragment != null) {
                                mFragment.delete(id, trackName, artistName, id);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            vh.arrowContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LocalPopWindow.showLocalDownloadListPopupMenu(mContext, callback,
                            vh.itemContainer, 0, id);
                }
            });
            vh.itemContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    LocalPopWindow.showLocalDownloadListPopupMenu(mContext, callback,
                            vh.itemContainer, 0, id);
                    // Returning true consumes the long press, so the click listener above does not
                    // also start playback.
                    return true;
                }
            });
        }

        /**
         * Hands the tracks query to the fragment's init and counts its rows on the tab; a result
         * arriving after clear() is closed.
         */
        class QueryHandler extends AsyncQueryHandler {

            QueryHandler(ContentResolver res) {
                super(res);
            }

            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                // After clear() no fragment will take ownership of the cursor, so it is closed
                // here to avoid leaking it.
                if (mFragment == null) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
                // playMusic builds the play list from mLocalCursor, as the other local lists do
                mFragment.mLocalCursor = cursor;
                // The cursor is passed on as given, null included; the token and cookie are
                // ignored, so every query started through this handler ends here.
                mFragment.init(cursor);
                // Runs after init, once the fragment has the new cursor.
                mFragment.refreshTabCount();
            }
        }
    }
}
