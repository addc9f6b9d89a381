/*
 * Adapts the play list held in PlaylistHelper to a ListView, highlighting the row whose Song is
 * the current song source and keeping that row near the list's vertical middle. Each row's
 * ImageView is tagged with its Song, so locate and loadImage can find the highlighted row with
 * findViewWithTag. loadImage reads cover art from the image cache on a background thread and posts
 * the result back to the list. Touch and scroll callbacks track dragging; when a drag ends, a
 * message five seconds later re-centres the list, and it is postponed again while scrolling
 * continues.
 */
package com.baidu.music.ui.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.music.common.bitmapfun.ImageUtils;
import com.baidu.music.common.player.Song;
import com.baidu.music.common.utils.AnimationUtil;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.TextUtil;
import com.baidu.music.logic.loader.image.MusicImageLoader;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.playlist.PlayingListManager;
import com.ixderex.mp3.oemc.android.R;

import java.util.HashSet;
import java.util.Set;

@SuppressLint("NewApi")
public class PlaylistAdapter extends BaseAdapter implements View.OnTouchListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {
    private static final String TAG = "PlaylistAdapter";
    /**
     * Message codes handled by handle: MSG_LOCATE re-centres as soon as it is delivered, while
     * MSG_LOCATE_DELAYED re-centres only if no scroll is in progress.
     */
    private static final int MSG_LOCATE = 0;
    private static final int MSG_LOCATE_DELAYED = 1;
    private static final long DEFAULT_AVATAR_TAG = -1;
    /**
     * showText treats this literal like an empty value and replaces it with the fallback text.
     */
    private static final String UNKNOWN_STRING = "<unknown>";

    private Context mContext;

    /**
     * Set by any ACTION_MOVE and cleared on the next ACTION_UP or ACTION_CANCEL, so only a touch
     * that moved schedules a delayed re-centre.
     */
    private boolean mMoved = false;
    /**
     * The song treated as playing; rows and PlaylistHelper compare against it by reference, not
     * equals, so it must be the same instance the play list holds.
     */
    private Song mCenterSong;
    /**
     * Cached image view of the highlighted row; loadImage looks it up again when its tag no longer
     * matches mCenterSong, because ListView recycles rows.
     */
    private ImageView mCenterView;

    /**
     * Every holder created by create is added here and none is removed.
     */
    private Set<ViewHolder> mHolderSet = new HashSet<ViewHolder>();

    /**
     * Bound to the looper of the thread that builds the adapter; every message goes to handle.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            handle(msg);
        }
    };

    /**
     * Fixed row height from the dimension resource, used for the centred top offset and for
     * checking whether all visible rows fit.
     */
    private int mItemHeight;

    private ListView mListView;

    private LayoutInflater mInflater;

    /**
     * True whenever the last reported scroll state was not idle.
     */
    private boolean mScrolling;
    /**
     * Refreshed on each onScroll; scroll uses it to size the jump target and getLastItemTop uses
     * it as the index of the last child.
     */
    private int mVisibleItemCount;

    /**
     * Position last passed to setSelectionFromTop by locate.
     */
    int mDestPosition = 0;

    /**
     * Position of the row last bound as the playing row; update compares against it before
     * overwriting it.
     */
    int mCurrentPosition;

    /**
     * Copies the current play list into PlaylistHelper and registers this adapter as the list's
     * scroll and touch listener; onItemClick runs only if a caller also sets the adapter as the
     * click listener.
     */
    public PlaylistAdapter(Context context, ListView listview) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PlaylistHelper.setList(PlayingListManager.getInstance(mContext).getPlayList());
        mItemHeight = (int) context.getResources().getDimension(R.dimen.playlist_item_height);
        mListView = listview;
        mListView.setOnScrollListener(this);
        mListView.setOnTouchListener(this);
    }

    public long getPlayingId() {
        return MusicPlayServiceController.getPlayingId();
    }

    /**
     * Re-copies the play list into the shared helper before notifying, so the rebound rows show
     * the latest list.
     */
    public void updateData() {
        PlaylistHelper.setList(PlayingListManager.getInstance(mContext).getPlayList());
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = holder.create();
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.update(position);
        return convertView;
    }

    @Override
    public int getCount() {
        return PlaylistHelper.getCount();
    }

    @Override
    public Song getItem(int position) {
        return PlaylistHelper.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        Song item = getItem(position);
        // Out-of-range positions give a null item and therefore the id 0.
        return item == null ? 0 : item.songId;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LogUtil.d(TAG, "updatePlayListView onItemClick position : " + position);
        // Playback is requested by list position; the id argument is not used.
        MusicPlayServiceController.playAtPosition(position);
    }

    /**
     * Holds one row's views and the Song it was last bound to; update switches the row between a
     * highlighted look with a visible, loaded image and a plain look with the image hidden.
     */
    private class ViewHolder {
        private ImageView mImgAvatar;
        private TextView mText1;
        private TextView mText2;
        private View mBackground;
        private Song mSong;
        private int mPosition;

        public View create() {
            View view = mInflater.inflate(R.layout.playlist_item, null);
            mImgAvatar = (ImageView) view.findViewById(R.id.img_playlist_item);
            // A fresh row starts with no shown-image tag, so it counts as showing the default
            // image.
            mImgAvatar.setTag(R.id.img_showing_pos, null);
            mText1 = (TextView) view.findViewById(R.id.txt_playlist_item_line_1);
            mText2 = (TextView) view.findViewById(R.id.txt_playlist_item_line_2);
            mBackground = view.findViewById(R.id.img_bg_playlist_item);
            mHolderSet.add(this);
            return view;
        }

        public void update(int position) {
            mPosition = position;
            Song item = getItem(position);
            // An out-of-range position leaves the row showing whatever it showed before.
            if (item != null) {
                mSong = item;
                showText(mText1, item.songName, "未知歌曲");
                showText(mText2, item.artistName, "未知歌手");
                // The plain tag lets findViewWithTag find this image by its Song; the holder tag
                // links the view back to this holder.
                mImgAvatar.setTag(item);

                mImgAvatar.setTag(R.id.holder, this);

                if (isPlaying()) {
                    mBackground.setBackgroundResource(R.drawable.playlist_activated_selector);
                    // The shown-image tag keeps the song only if this position was also the
                    // playing row at the previous bind, e.g. rebinding position 3 when
                    // mCurrentPosition is 3; otherwise it is cleared, so the image counts as
                    // default until loadImage sets the cover.
                    mImgAvatar.setTag(R.id.img_showing_pos, (mCurrentPosition == position ? mSong : null));
                    mImgAvatar.setVisibility(View.VISIBLE);
                    loadImage(mImgAvatar);
                    // Recorded after the comparison above, so the next bind compares against this
                    // position.
                    mCurrentPosition = position;
                } else {
                    // Clearing the tag before showDefaultImage means checkDefaultImage then sees
                    // the default as already shown and does not redraw it.
                    mImgAvatar.clearAnimation();
                    mImgAvatar.setVisibility(View.GONE);
                    mBackground.setBackgroundResource(R.drawable.playlist_selector);
                    mImgAvatar.setTag(R.id.img_showing_pos, null);
                    showDefaultImage(mImgAvatar);
                    checkDefaultImage(mImgAvatar);
                }
            }
        }

        public void updateSongInfo(Song s) {
            showText(mText1, s.songName, "未知歌曲");
            showText(mText2, s.artistName, "未知歌手");
        }

        private void showText(TextView tv, String text, String defaultTxt) {
            // Null or empty text, by TextUtil, and the literal UNKNOWN_STRING both fall back to
            // defaultTxt.
            tv.setText((TextUtil.isEmpty(text) || UNKNOWN_STRING.equals(text)) ? defaultTxt : text);
        }

        private boolean isPlaying() {
            return mSong == mCenterSong;
        }

    }

    /**
     * While scrolling, MSG_LOCATE_DELAYED re-queues itself 5000 ms later and replaces any pending
     * copy, so locating waits until a check finds the list idle.
     */
    private void handle(Message msg) {
        switch (msg.what) {
        case MSG_LOCATE:
            locate();
            break;
        case MSG_LOCATE_DELAYED:
            // postpone locating while the user is still scrolling
            if (mScrolling) {
                mHandler.removeMessages(MSG_LOCATE_DELAYED);
                mHandler.sendEmptyMessageDelayed(MSG_LOCATE_DELAYED, 5000);
            } else {
                locate();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Removing the pending message first folds a burst of calls into one locate 100 ms after the
     * last call.
     */
    public void refreshHighlightPosition() {
        mHandler.removeMessages(MSG_LOCATE);
        mHandler.sendEmptyMessageDelayed(MSG_LOCATE, 100);
    }

    /**
     * Takes the current song source as the centre song, finds its index by identity (-1 if absent)
     * and computes a top offset that puts the row's middle at the list's middle, e.g. a 600 px
     * list with 100 px rows gives y = 300 - 50 = 250. The load, rebind and selection run 10 ms
     * later on the list's message queue.
     */
    public void locate() {
        LogUtil.d(TAG, "locate");
        Song s = PlayingListManager.getInstance(mContext).getCurrentSongSource();
        if (mCenterSong != s) {
            mCenterSong = s;
        }
        final int destPosition = PlaylistHelper.getPositionBySong(mCenterSong);
        final int y = mListView.getHeight() / 2
                - (mListView.getChildCount() > 0 ? mListView.getChildAt(0).getHeight() / 2 : 0);
        LogUtil.d(TAG, "locate>>" + y + "," + destPosition);

        mListView.postDelayed(new Runnable() {

            @Override
            public void run() {
                loadImage();
                refreshList();
                mListView.setSelectionFromTop(destPosition, y);
                mDestPosition = destPosition;
            }
        }, 10);
    }

    int getCurrentPosition(int playingId) {
        return 0;
    }

    /**
     * Moves the centre song's row toward the middle and returns whether an enter animation should
     * play. It returns false at once when the list height is at least mItemHeight times the
     * visible count. A visible row is scrolled only if shouldScroll allows it. An off-screen row
     * first jumps so it lands near mid-screen, e.g. position 20 below the screen with 7 visible
     * rows selects 20 - 3 - 1 = 16, then smooth-scrolls 10 ms later. On API 10 and below a scroll
     * suppresses the animation.
     */
    public boolean scroll() {
        final int position = PlaylistHelper.getPositionBySong(mCenterSong);

        int firstPosition = mListView.getFirstVisiblePosition();
        int lastPosition = mListView.getLastVisiblePosition();

        final int height = mListView.getHeight();
        if (height >= mItemHeight * mVisibleItemCount) {
            return false;
        }

        boolean shouldPlayEnterAnimation = true;
        if (position >= firstPosition && position <= lastPosition) {
            if (!shouldScroll(position)) {
                shouldPlayEnterAnimation = false;
            } else {
                scrollTo(position);
                if (Build.VERSION.SDK_INT <= 10) {
                    shouldPlayEnterAnimation = false;
                }
            }
        } else {
            int offset = (position < firstPosition ? 1 : -1);
            int selectPosition = Math.max(position - mVisibleItemCount / 2 + offset, 0);
            mListView.setSelection(selectPosition);
            if (!shouldScroll(position)) {
                shouldPlayEnterAnimation = false;
            } else {
                mListView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        scrollTo(position);
                    }
                }, 10);
                if (Build.VERSION.SDK_INT <= 10) {
                    shouldPlayEnterAnimation = false;
                }
            }
        }
        return shouldPlayEnterAnimation;
    }

    /**
     * Returns false only for a visible row already at the centred top, e.g. (600 - 100) / 2 = 250,
     * or above it while position 0 sits flush at top 0, or below it while the last item is visible
     * with its bottom at or past the list bottom, since the list cannot scroll further that way.
     * Off-screen rows and missing child views give true.
     */
    private boolean shouldScroll(int position) {
        LogUtil.d(TAG, "shouldScroll position ：" + position);

        int firstPosition = mListView.getFirstVisiblePosition();
        int lastPosition = mListView.getLastVisiblePosition();
        if (position >= firstPosition && position <= lastPosition) {
            int middle = (mListView.getHeight() - mItemHeight) / 2;
            int index = position - firstPosition;
            View v = mListView.getChildAt(index);
            if (v != null) {
                int top = v.getTop();
                if (top == middle) {
                    return false;
                } else if (top < middle && getFirstItemTop() == 0) {
                    return false;
                } else if (top > middle && getLastItemTop() + mItemHeight >= mListView.getHeight()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Gives the first child's top only when adapter position 0 is visible, otherwise
     * Integer.MIN_VALUE, which never equals 0, so shouldScroll's top-edge test fails.
     */
    private int getFirstItemTop() {
        int firstTop = Integer.MIN_VALUE;

        int firstPosition = mListView.getFirstVisiblePosition();
        if (firstPosition == 0) {
            View firstItem = mListView.getChildAt(0);
            firstTop = (firstItem != null ? firstItem.getTop() : firstTop);
        }
        return firstTop;
    }

    /**
     * Gives the top of the child at index mVisibleItemCount - 1 only when the last adapter item is
     * visible, otherwise Integer.MAX_VALUE.
     */
    private int getLastItemTop() {
        int lastTop = Integer.MAX_VALUE;

        int lastPosition = mListView.getLastVisiblePosition();
        if (lastPosition == getCount() - 1) {
            View lastItem = mListView.getChildAt(mVisibleItemCount - 1);
            lastTop = (lastItem != null ? lastItem.getTop() : lastTop);
        }
        return lastTop;
    }

    /**
     * Scrolls by the distance between the row's top and the centred top, e.g. top 400 with middle
     * 250 gives 150 px over 200 ms on API 8 and up, or jumps the selection on older versions. A
     * row with no child view, being off screen, is left alone.
     */
    private void scrollTo(int position) {
        LogUtil.d(TAG, "scrollTo position ：" + position);

        int firstPosition = mListView.getFirstVisiblePosition();
        int middle = (mListView.getHeight() - mItemHeight) / 2;
        int index = position - firstPosition;
        View v = mListView.getChildAt(index);
        if (v != null) {
            int top = v.getTop();
            int offset = top - middle;
            LogUtil.d(TAG, "smoothScrollBy position ：" + position);

            if (Build.VERSION.SDK_INT >= 8) {
                mListView.smoothScrollBy(offset, 200);
            } else {
                mListView.setSelection(position);
            }
        }
    }

    /**
     * The centre row may have been recycled during the scroll, so its image is loaded again once
     * the list is idle.
     */
    private void onScrollEnd() {
        LogUtil.d(TAG, "onScrollEnd()");
        loadImage();
    }

    /**
     * Resets an image to the default only when it shows neither the centre song's cover nor the
     * default.
     */
    private void checkDefaultImage(ImageView iv) {
        if (iv != null && !isPlayingImageShown(iv) && !isDefaultImageShown(iv)) {
            showDefaultImage(iv);
        }
    }

    public void showDefaultImage(ImageView iv) {
        if (iv != null) {
            LogUtil.d(TAG, "showDefaultImage");
            // The default image is a fully transparent color drawable.
            iv.setImageDrawable(new ColorDrawable(0));
        }
    }

    /**
     * Judged by the shown-image tag's identity against mCenterSong, not by the bitmap itself.
     */
    private boolean isPlayingImageShown(ImageView iv) {
        if (iv != null) {
            Object tag = iv.getTag(R.id.img_showing_pos);
            if (tag != null) {
                Song shownTag = (Song) tag;
                if (shownTag == mCenterSong) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null shown-image tag counts as the default, whatever drawable is set.
     */
    private boolean isDefaultImageShown(ImageView iv) {
        if (iv != null) {
            Object tag = iv.getTag(R.id.img_showing_pos);
            if (tag == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reuses mCenterView while its tag still matches; otherwise searches the list's children by
     * tag, which finds nothing when the centre row is off screen, and then no image loads.
     */
    public void loadImage() {
        LogUtil.d(TAG, "loadImage() ");
        if (!isCenterView(mCenterView)) {
            mCenterView = (ImageView) mListView.findViewWithTag(mCenterSong);
        }
        loadImage(mCenterView);
    }

    /**
     * An image with a null tag still matches when mCenterSong is also null.
     */
    private boolean isCenterView(ImageView iv) {
        if (iv != null) {
            Song s = null;
            Object tag = iv.getTag();
            if (tag != null) {
                s = ((Song) tag);
            }
            if (s == mCenterSong) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cache lookup runs on a new thread, keyed by the centre song's artist, album and song
     * names, and the view changes are posted to the list's UI thread. A miss shows the default; a
     * hit is set only if the bitmap is not already in the view, and the view is then tagged as
     * showing the centre song. Errors in the posted step are printed and not rethrown.
     */
    public void loadImage(final ImageView iv) {
        if (iv != null) {
            new Thread() {
                @Override
                public void run() {
                    final Bitmap bitmap = MusicImageLoader.getInstance().getImageFromCache(mCenterSong.artistName,
                            mCenterSong.albumName, mCenterSong.songName);

                    if (mListView != null) {
                        mListView.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (bitmap == null) {
                                        if (!isDefaultImageShown(iv)) {
                                            LogUtil.d(TAG, "loadImage >> showDefaultImage");
                                            showDefaultImage(iv);
                                        }
                                    } else {
                                        if (!ImageUtils.isTheBitmapInImageView(bitmap, iv)) {
                                            LogUtil.d(TAG, "loadImage getImageFromCache >>" + isPlayingImageShown(iv));
                                            iv.setImageBitmap(bitmap);
                                            iv.setTag(R.id.img_showing_pos, mCenterSong);

                                            if (!isPlayingImageShown(iv)) {
                                                AnimationUtil.show(iv, null);
                                            }
                                        }
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }.start();
        }
    }

    private void refreshList() {
        LogUtil.d(TAG, "refreshList");
        notifyDataSetChanged();
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, int scrollState) {
        LogUtil.d(TAG, "onScrollStateChanged scrollState : " + scrollState);
        // Any state other than idle counts as scrolling, which defers MSG_LOCATE_DELAYED.
        mScrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            onScrollEnd();
            break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mVisibleItemCount = visibleItemCount;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mMoved) {
                mMoved = false;
                mHandler.removeMessages(MSG_LOCATE_DELAYED);
                mHandler.sendEmptyMessageDelayed(MSG_LOCATE_DELAYED, 5000);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            mMoved = true;
            break;
        default:
            break;
        }
        return false;
    }

    public void updateSongInfo(Song s) {
        LogUtil.d(TAG, "updateArtist artist : " + s.artistName);
        updateSongInfoData(s);
        updateSongInfoView(s);
    }

    private void updateSongInfoView(Song s) {
    }

    public void updateSongInfoData(Song s) {
        if (mCenterSong == null) {
        }
    }
}
