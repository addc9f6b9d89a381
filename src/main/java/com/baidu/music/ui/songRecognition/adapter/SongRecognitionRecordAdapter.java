/*
 * ListView adapter for the song recognition history, where each non-null record is shown by an
 * inflated row kept in a five-entry LRU cache keyed by songId, and a null record stands for the
 * in-progress recognizing row, which is inflated once and reused. Records come from
 * SongRecognitionController.query; the controller also loads album art asynchronously, and the
 * image callback finds the row in the cache by its tag and sets its background. Deleting asks for
 * confirmation, then removes the record, empties the view cache and calls controller.delete.
 * getView sets the shared newView before initHistoryView and bindOnClickDelete read it, so those
 * two must run right after inflation.
 */
package com.baidu.music.ui.songRecognition.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.loader.image.LruCache;
import com.baidu.music.logic.loader.image.MusicImageCallback;
import com.baidu.music.logic.loader.image.MusicImageLoader;
import com.baidu.music.ui.songRecognition.controller.SongRecognitionController;
import com.baidu.music.ui.songRecognition.controller.SongRecognitionUiListener;
import com.baidu.music.ui.songRecognition.po.SongRecognitionRecordPo;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 识别历史记录 data adapter
 */
public class SongRecognitionRecordAdapter extends BaseAdapter {
    public static final String TAG = SongRecognitionRecordAdapter.class.getSimpleName();
    private List<SongRecognitionRecordPo> mItems = new ArrayList<SongRecognitionRecordPo>();
    private Context mContext;

    // 列表中缓存view
    private LruCache<Long, View> recordCache = new LruCache<Long, View>(5);

    /**
     * Scratch references to the widgets of whichever row was initialized last; they say nothing
     * about other rows.
     */
    private ImageView mAlbumImage;
    private View mNewRecognizingLayout;
    private TextView mSongTitle;
    private TextView mSongArtist;
    private ImageButton mClose;
    private Dialog mDeleteDialog;
    private LayoutInflater factory;
    private SongRecognitionController controller;
    /**
     * Row most recently produced by getView; the init and bind helpers work on this view.
     */
    private View newView;

    public SongRecognitionRecordAdapter(Context context,SongRecognitionUiListener mUiListener) {
        mContext = context;
        factory = LayoutInflater.from(context);
        // The image callback passed here is how album art loaded by the controller reaches the
        // cached rows.
        controller = new SongRecognitionController(mContext, mMusicImageLoadCallback,null);
        controller.setListener(mUiListener);
    }

    /**
     * Only replaces the list; the list view redraws once notifyDataSetChanged is called on this
     * adapter.
     */
    public void refreshData() {
        mItems = controller.query();
    }

    /**
     * 更新缓存
     *
     * @param songId
     * @param view
     */
    public void putCache(Long songId, View view) {
        LogUtil.d(TAG, "setCache, songId=" + songId);
        recordCache.put(songId, view);
    }

    /**
     * 获取缓存view
     *
     * @param songId
     * @return
     */
    public View getCache(Long songId) {
        View v =recordCache.get(songId);
        LogUtil.d(TAG, "getCache, songId=" + songId+", view="+v);
        return v;
    }

    /**
     * 删除缓存view
     *
     * @param songId
     */
    public void remove(Long songId) {
        LogUtil.d(TAG, "remove, songId=" + songId);
        recordCache.remove(songId);
    }

    /**
     * 清空缓存空间
     */
    public void clearAll() {
        recordCache.evictAll();
    }

    public void addItem(SongRecognitionRecordPo it) {
        mItems.add(it);
    }

    public void addItem(SongRecognitionRecordPo it, int position) {
        mItems.add(position, it);
    }

    public void removeItem(SongRecognitionRecordPo it) {
        // The cached view is dropped by songId first, then the record is removed from the list by
        // equals.
        remove(it.songId);
        mItems.remove(it);
    }

    /**
     * Stores the caller's list itself, so later changes through either reference affect the other;
     * getListItems returns the same live list.
     */
    public void setListItems(List<SongRecognitionRecordPo> lit) {
        mItems = lit;
    }

    public List<SongRecognitionRecordPo> getListItems() {
        return mItems;
    }

    public int getCount() {
        return mItems.size();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    public boolean isSelectable(int position) {
        return false;
    }

    /**
     * Ids are positions, so an item's id shifts when items before it are added or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * 去掉“识别中”项：第一条为空时替换为给定的录音历史
     * 
     * @param item
     */
    @Deprecated
    public boolean replaceFirstItem(SongRecognitionRecordPo item) {
        boolean result = false;
        LogUtil.d(TAG, "replaceFirstItem, item=" + item);
        if (mItems != null && mItems.size() > 0) {
            SongRecognitionRecordPo first = mItems.get(0);
            if (first == null) {
                // 替换第一个为录音历史
                mItems.set(0, item);
                result = true;
            }
        }
        return result;
    };

    /**
     * Rows are tied to records, not reused: a history record gets its cached row or a fresh one, a
     * null record gets the single recognizing row. Example: position 0 holding null returns the
     * recognizing layout; position 1 with songId 42 and no cache entry inflates a row, caches it
     * under 42 and initializes it.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        SongRecognitionRecordPo currItem = mItems.get(position);
        LogUtil.i(TAG, "position=" + position + ", item=" + currItem
                + ", convertView=" + convertView);
        if (convertView == null) { // 首次绘制
            if (currItem != null) { // 录音历史
                View v = getCache(currItem.songId);
                LogUtil.d(TAG, "getView, view=" + v);
                if (v == null) {//在缓存中未取到
                    // Inflated without a parent, so the row is not attached until the list view
                    // adds it.
                    newView = factory.inflate(R.layout.layout_song_recognition_row,null);
                    // The row is cached before initHistoryView asks for its album image, so the
                    // image callback can find it even if the image returns at once.
                    putCache(currItem.songId, newView);
                    // 初始化状态View
                    initHistoryView(currItem);
                } else {//在缓存中找到了缓存
                    newView = v;
                }
            } else { // 录音识别中item
                // The recognizing layout is inflated only once; initRecognizingView runs while
                // newView already points at it.
                if (mNewRecognizingLayout == null) {
                    newView = factory.inflate(R.layout.layout_song_recognition_row_new,null);
                    initRecognizingView();
                    mNewRecognizingLayout = newView;
                } else {
                    newView = mNewRecognizingLayout;
                }
            }
        } else {//非首次绘制
            // A recycled view may belong to another item, so the row for currItem is looked up as
            // on first draw.
            newView = getView(position, null, parent);
        }

        LogUtil.i(TAG, "position=" + position + ", item=" + currItem
                + ", newView=" + newView);
        return newView;
    }

    /**
     * 录音识别中
     */
    private void initRecognizingView() {

    }

    /**
     * 初始化cache view
     * 
     * @param currItem
     */
    private void initHistoryView(SongRecognitionRecordPo currItem) {
        // Binds the delete button, requests the album image and fills title and artist on newView.
        LogUtil.i(TAG, "initHistoryView, po=" + currItem);
        bindOnClickDelete(currItem);
        mAlbumImage = (ImageView) newView.findViewById(R.id.img_album);
        LogUtil.d(TAG, "initHistoryView, mAlbumImage=" + mAlbumImage);
        if (mAlbumImage != null && currItem != null) {
            // The image is not set here; it arrives later through mMusicImageLoadCallback, keyed
            // by the record.
            controller.getLyricPic(currItem);
        }
        mSongTitle = (TextView) newView.findViewById(R.id.song_title);
        if (mSongTitle != null && currItem != null) {
            mSongTitle.setText(currItem.title);
        }
        mSongArtist = (TextView) newView.findViewById(R.id.song_artist);
        if (mSongArtist != null) {
            mSongArtist.setText(currItem.artist);
        }
    }

    /**
     * 绑定delete事件
     * 
     * @param currItem
     */
    private void bindOnClickDelete(final SongRecognitionRecordPo currItem) {
        // The listener keeps currItem, so each row deletes the record it was built for; any open
        // dialog is dismissed before a new one is shown, leaving only one on screen.
        mClose = (ImageButton) newView.findViewById(R.id.icon_close);
        LogUtil.d(TAG, "bindOnClickDelete, mClose" + mClose);
        if (mClose != null && currItem != null) {
            mClose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LogUtil.d(TAG, "getView.onClick, currItem="
                            + String.valueOf(currItem));
                    if (mDeleteDialog != null) {
                        mDeleteDialog.dismiss();
                    }
                    mDeleteDialog = DialogUtils
                            .getMessageDialog(
                                    mContext,
                                    mContext.getString(R.string.song_recognition_tip_delete_title),
                                    mContext.getString(R.string.song_recognition_tip_delete_desc),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            LogUtil.d(
                                                    TAG,
                                                    "mDeleteDialog="
                                                            + String.valueOf(mDeleteDialog));
                                            if (mDeleteDialog != null) {
                                                mDeleteDialog.dismiss();
                                            }
                                            // Confirming closes the dialog before deleting; the
                                            // other button only closes it.
                                            doDelete(currItem);
                                        }
                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            LogUtil.d(
                                                    TAG,
                                                    "mDeleteDialog="
                                                            + String.valueOf(mDeleteDialog));
                                            if (mDeleteDialog != null) {
                                                mDeleteDialog.dismiss();
                                            }
                                        }
                                    });
                    mDeleteDialog.show();
                }
            });
        }
    }

    /**
     * Finds the row by parsing imageTag as a decimal songId, so a non-numeric tag throws
     * NumberFormatException. If the loader cache has no bitmap or the row has left the view cache,
     * the image is dropped until the row is built again.
     */
    private final MusicImageCallback mMusicImageLoadCallback = new MusicImageCallback() {
        @Override
        public void onImageLoadSuccess(String imageTag, String artist,
                String album, String title, final String path, Bundle imageOption) {
            LogUtil.d(TAG, "onImageLoadSuccess, imageTag=" + imageTag
                    + ", title=" + title + ", imagePath:" + path);
            MusicImageLoader imageLoader = MusicImageLoader.getInstance();
            final Bitmap bitmap = imageLoader.getImageFromCache(artist, album,
                    title);
            LogUtil.d(TAG, "onImageLoadSuccess, bitmap=" + bitmap);
            if (bitmap != null) {
                View v = getCache(Long.valueOf(imageTag));
                if (v != null) {
                    ImageView mAlbumImage = (ImageView) v
                            .findViewById(R.id.img_album);
                    LogUtil.d(TAG, "onImageLoadSuccess, mAlbumImage="
                            + mAlbumImage + ", newView" + newView);
                    if (mAlbumImage != null) {
                        // The album art is set as the view's background, not its image source.
                        mAlbumImage.setBackgroundDrawable(new BitmapDrawable(
                                bitmap));
                    }
                }
            }
        }

        @Override
        public void onImageLoadFailed(String imageTag, String artist,
                String album, String title, String message, Bundle imageOption) {
            LogUtil.d(TAG, "onImageLoadFailed, imageTag:" + imageTag
                    + ", errorMessage=" + message);
        }
    };

    /**
     * Clearing the whole cache makes every row inflate again on its next draw, refetching its
     * image; the record is then handed to controller.delete.
     */
    private void doDelete(SongRecognitionRecordPo currItem) {
        removeItem(currItem);
        clearAll();
        controller.delete(currItem);
    }
}
