/*
 * Feeds a list of favorite songs. Each row shows the title, the artist, an HD mark, a cloud mark,
 * a now-playing marker and an offline-cache icon, and the text is grayed when the song cannot be
 * played offline. A per-row popup toggles favorite, starts a download or asks to delete.
 * Unfavorite and delete go through FavoriteController listeners that store the returned list in
 * mNewItems and post DELETE_SUCEESS, so mHandler swaps the list, redraws and calls
 * FavUiListener.notifyRefreshUi. Cache state lives in mStatusMap, keyed by songId and filled by
 * updateStatus; the row icons, isCanPlay and the to-cache selections all read it.
 */
package com.baidu.music.ui.favorites;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.common.config.Constants;
import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.common.widget.popup.PopupMenu;
import com.baidu.music.common.widget.popup.PopupMenuController;
import com.baidu.music.logic.download.DownloadHighQualityStrategy;
import com.baidu.music.logic.favorites.FavoriteController;
import com.baidu.music.logic.loader.image.MusicImageHelper;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.offlinecaching.OfflineCachingController;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.cloud.controller.CloudCacheController;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class FavSongAdapter extends BaseAdapter {
    private static final String TAG = FavSongAdapter.class.getSimpleName();
    
    /**
     * Message.what of the only message mHandler acts on; both delete-success listeners post it.
     */
    private static final int DELETE_SUCEESS = 1;
    
    private LayoutInflater mInflater; // 加载布局
    private Context mContext;
    private FavUiListener mUiListener;
  
    /**
     * Holds the list given to setItems by reference, so getCount and getItem read the caller's
     * list directly.
     */
    private ArrayList<FavoriteSong> mItems = new ArrayList<FavoriteSong>();
    /**
     * Offline cache status per songId; a missing entry is read as not cached by every reader in
     * this class.
     */
    private HashMap<Long, OfflineCachingController.OfflineCacheStatus> mStatusMap = new HashMap<Long, OfflineCachingController.OfflineCacheStatus>();

    /**
     * The animation is loaded once, and the same Animation object is started on every row whose
     * cache status is running.
     */
    public FavSongAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        
        mAnim = AnimationUtils.loadAnimation(mContext, R.anim.loading_cache);
    }
    
    public void setListener(FavUiListener uiListener) {
        mUiListener = uiListener;
    }

    /**
     * Swaps the list without notifyDataSetChanged, so the caller must trigger a redraw; mHandler
     * does this after a delete.
     */
    public void setItems(ArrayList<FavoriteSong> items) {
        mItems = items;
    }
    
    public ArrayList<FavoriteSong> getItems() {
        return mItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public FavoriteSong getItem(int position) {
        return mItems.get(position);
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    public boolean isSelectable(int position) {
        return false;
    }

    /**
     * Row ids are positions, so a row's id changes when an earlier item is removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Returns null for a null list and an empty array for an empty one; otherwise songIds in list
     * order, e.g. songIds 7 and 9 give {7, 9}.
     */
    public long[] getItemsArray() {
        long songIdArray[] = null;
        if(mItems == null){
            return songIdArray;
        }
        songIdArray = new long[mItems.size()];
        for (int i = 0; i < mItems.size(); i++) {
            FavoriteSong song = mItems.get(i);
            songIdArray[i] = song.songId;
        }
        return songIdArray;
    }

    /**
     * Caches a row's child views and the song last bound by update, which the popup and its
     * callback act on; getView rebinds a recycled holder to a new song.
     */
    public class ViewHolder {
        private View mConvertView;
     
        private TextView mTitleText;

        private TextView mDescText;

        private ImageView mCloud;

        private ImageView mIndicatorImage;

        private View mClickContainer;

        private FavoriteSong file;

        private boolean mIsFav;
        
        /**
         * Popup opened from this row, kept so a second tap can dismiss it before a new one is
         * shown.
         */
        private PopupMenu mPopupMenu = null;

        private ImageView cacheStatusImage;
        
        public ViewHolder(View view) {
            mConvertView = view;
            mTitleText = (TextView) view.findViewById(R.id.item_title);
            mDescText = (TextView) view.findViewById(R.id.item_tips);
            mCloud = (ImageView) view.findViewById(R.id.img_cloud); // 云图标
            mIndicatorImage = (ImageView) view.findViewById(R.id.item_state);
            
            // 添加Popwindow弹出菜单
            mClickContainer = view.findViewById(R.id.action_container);
            // Tapping the action container opens the popup, which reads file, so update must
            // already have bound a song to this holder.
            mClickContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showPopupMenu();
                }
            });
            cacheStatusImage =(ImageView)view.findViewById(R.id.img_cache_status);

        }

        /**
         * Binds the song at position; each visual branch sets both states explicitly because the
         * row view may be recycled from another song.
         */
        private void update(int position) {
            file = FavSongAdapter.this.getItem(position);
            if (file == null) {
                return;
            }
            Resources res = FavSongAdapter.this.mContext.getResources();
            // 标题
            mTitleText.setText(file.title);
            // 演唱者名字
            if (MusicImageHelper.isArtistEmpty(file.artist)) {
                String text = Constants.SONGINFO.UNKNOWN_SINGER;
                mDescText.setText(text);
            } else {
                mDescText.setText(file.artist);
            }
            
            // 无损
            if (file.havahigh == 2) {
                // A havahigh of 2 puts the HD mark after the title; any other value clears the
                // right drawable so a recycled row loses it.
                mTitleText.setCompoundDrawablePadding(5);
                mTitleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_hd, 0);
            } else {
                mTitleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            // Only type 1 lists can show the cloud mark, and only for songs with inCloud set;
            // every other type hides it.
            if (1 == type) {
                if (file.inCloud) {
                    mCloud.setVisibility(View.VISIBLE); // 显示云图标
                } else {
                    mCloud.setVisibility(View.GONE); // 隐藏云图标
                }
            } else {
                mCloud.setVisibility(View.GONE); //影藏云图标
            }
            
            // 显示/影藏播放指示器
            long dbOrSongId = file.getDbOrSongId();
            LogUtil.d(TAG, "update, dbOrSongId=" + dbOrSongId);
            // The playing check uses getDbOrSongId; the playing row gets the status color and the
            // indicator, while other rows use INVISIBLE so the indicator keeps its space.
            if (MusicPlayServiceController.isCurrentMusic(dbOrSongId)) {
                mIndicatorImage.setVisibility(View.VISIBLE);
                mTitleText.setTextColor(res.getColorStateList(R.color.music_play_status_text));
                mDescText.setTextColor(res.getColorStateList(R.color.music_play_status_text));
            } else {
                mIndicatorImage.setVisibility(View.INVISIBLE);
                // Non-playing rows that cannot be played (no network, not cached, not downloaded)
                // get the same fixed color for both texts instead of the list colors.
                boolean canPlay = isCanPlay(position);
                if(canPlay){
                	mTitleText.setTextColor(res.getColorStateList(R.color.ui_list_item_title_color));
                    mDescText.setTextColor(res.getColorStateList(R.color.list_item_tip_color));
                }else{
               	 mTitleText.setTextColor(0xFFBBBBBB);
                 mDescText.setTextColor(0xFFBBBBBB);
                }
            }

            updateCacheIcon(file, cacheStatusImage);
        }

        public void showPopupMenu() {
            // Type 1 treats the song as favorited without a lookup; other types ask
            // FavoriteController by songId. mIsFav is kept so the click callback toggles from the
            // state the menu showed.
            if (1 == type) {
                mIsFav = true;
            } else {
                mIsFav = FavoriteController.isFavedBySongId(mContext, file.songId);
            }
            // The delete item appears for every type except 1.
            boolean deleteVisiable;
            if (1 == type) {
                // 收藏列表中，没有法添加删除按钮
                deleteVisiable =false;
            } else {
                deleteVisiable =true;
            }
            // Download state is looked up by artist, album and title, and only chooses the
            // download label.
            boolean isDownloaded = LocalController.isDownloaded(mContext, file.artist, file.album, file.title);
            
            // 先关闭已显示的弹出菜单
            if (mPopupMenu != null) {
				// A failing dismiss is only logged, so a stale popup cannot stop the new one from
				// opening.
				try {
					mPopupMenu.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
            mPopupMenu = FavItemPopupWindow.showPopupMenu(mContext, clickCallback,
                    mConvertView, deleteVisiable, mIsFav, isDownloaded);
        }
        
        /**
         * Acts on file and mIsFav as they stood at the last update and showPopupMenu of this
         * holder.
         */
        private PopupMenuController.Callback clickCallback = new PopupMenuController.Callback() {
            @Override
            public void onPopupMenuItemSelected(
                    PopupMenuController popupController, int position,
                    final int menuId) {
                LogUtil.d(TAG, "onPopupMenuItemSelected, menuId=" + menuId + ", position=" + position);
                if (file == null) {
                    return;
                }
                switch (menuId) {
                    // 收藏
                    case FavItemPopupWindow.MENU_ID_FAV: {
                        doFav(file, mIsFav);
                        break;
                    }
                    case FavItemPopupWindow.MENU_ID_DOWNLOAD: {
                        doDownload(file);
                        break;
                    }
                    // 删除
                    case FavItemPopupWindow.MENU_ID_DELETE: {
                        onDeleteClick(file);
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }
    // 加载动画
    private Animation mAnim;
    
    /**
     * Returns true at once when a network is available; offline, the song must be cached or
     * downloaded. Example: offline, no status entry, musicinfoId 0 and no local match gives false,
     * and update grays the row.
     */
    public boolean isCanPlay(int position){
    	boolean isCanPlay = false;
    	boolean hasnetwork = NetworkHelpers.isNetworkAvailable(mContext);
    	if(hasnetwork){
    		isCanPlay=true;
    	}else{
    		boolean isCache = isItemCached(position);
    		if(isCache){
    			isCanPlay = true;
    		}else{
    			boolean isDown = isItemDownloaded(position);
    			if(isDown){
    			 isCanPlay = true;
    			}
        	}
    	}
    	return isCanPlay;
    }
    
    /**
     * getItem uses ArrayList.get, so an out-of-range position throws before the null check is
     * reached.
     */
    public boolean isItemCached(int position){
    	boolean isCached = false;
    	FavoriteSong file = getItem(position);
    	if(file!=null){
    	Long songId = file.songId;
    	// Any status other than STATUS_SUCCESS, including a missing entry, counts as not cached.
    	OfflineCachingController.OfflineCacheStatus st = mStatusMap.get(songId);
        Integer status = st == null ? -1 : st.status;
        if(status!=null && status ==CloudCacheController.STATUS_SUCCESS){
        	isCached = true;
        }else{
        	isCached = false;
        }
    	}
    	LogUtil.d(TAG, "isItemCached, index=" + position + ", isCached=" + isCached);	
    	return isCached;
    }
    
    public boolean isItemDownloaded(int position){
    	boolean isDownloaded = false;
    	FavoriteSong file = getItem(position);
    	if(file == null){
    		isDownloaded = false;
    	}else{
    		// A positive musicinfoId counts as downloaded without a lookup, matching the test that
    		// makes updateCacheIcon show the finished icon.
    		if(file.musicinfoId>0){
    			isDownloaded = true;
    		}else{
    			isDownloaded = LocalController.isDownloaded(mContext, file.artist,
    				         file.album, file.title);
    		}
    		LogUtil.d(TAG, "isItemDownloaded, index=" + position + ", isCached=" + isDownloaded);
    	}
    	return isDownloaded;
    }
    
    // 更新缓存图标
     private void updateCacheIcon(FavoriteSong file, ImageView view) {
        // The status comes from the forced success value for local rows or from mStatusMap for
        // online rows, and it picks the icon in the switch below.
        Integer status;
        // Local rows are forced to STATUS_SUCCESS, the status this class treats as cached, so they
        // always show the finished icon.
        if (file.musicinfoId > 0) {
            // 本地音乐
            status= CloudCacheController.STATUS_SUCCESS;   
        } else {
            // 在线音乐
            final Long songId = file.songId;
            final OfflineCachingController.OfflineCacheStatus st = mStatusMap.get(songId);
            // A song with no status entry is mapped to STATUS_NULL and handled like STATUS_PENDING.
            status = st == null ? CloudCacheController.STATUS_NULL : st.status;
            LogUtil.d(TAG, "updateCacheIcon, songId=" + songId + ", status=" + status + ", mWifiCacheOn=" + mWifiCacheOn);
        }
        // Null or pending shows the wait icon and running shows the animated icon, but only while
        // mWifiCacheOn is set; otherwise the icon is hidden. Success always shows the finished
        // icon, and any other value leaves the view as it was.
        switch (status) {
            case CloudCacheController.STATUS_NULL:
            case CloudCacheController.STATUS_PENDING:
                // Clearing first stops an animation left on a recycled view by a row that was
                // running.
                view.clearAnimation();
                if (mWifiCacheOn) {
                    view.setImageResource(R.drawable.ic_mymusic_cache_wait);
                    view.setVisibility(View.VISIBLE);
                }else{
                    view.setVisibility(View.GONE);
                }
                break;
            case CloudCacheController.STATUS_RUNNING:
            		if (mWifiCacheOn) {
            			view.setImageResource(R.drawable.ic_mymusic_cache_ing);
            			view.startAnimation(mAnim);
            			view.setVisibility(View.VISIBLE);
            		}else {
						view.clearAnimation();
						view.setVisibility(View.GONE);
					}
                break;
            case CloudCacheController.STATUS_SUCCESS:
                view.setImageResource(R.drawable.ic_mymusic_cache_finish);
                view.clearAnimation();
                view.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    } 
    
    private FavoriteController mFavController;
    /**
     * Both values are passed to deleteFavoritesSongBy; type also selects the type-1 behaviour in
     * rows, popup and handler, and type 2 affects the download flag.
     */
    private int listId;
    private int type;
    
    /**
     * Sets the FavoriteController used by doFav and doDelete; the one-argument constructor leaves
     * it null, so favorite and delete actions need this constructor.
     */
    public FavSongAdapter(Context context, FavoriteController favController, int type, int listId) {
        this(context);
        mFavController =favController;
        this.type = type;
        this.listId = listId;
    }

    /**
     * 添加"已收藏"或者“添加到收藏”按钮
     * @param item
     * @param mIsFav
     */
    private void doFav(final FavoriteSong item, final boolean mIsFav) {
        LogUtil.d(TAG, "onFavClick, mIsFav=" + mIsFav + ", item=" + item + ", listType=" + type);
        // Unfavoriting an online favorite needs a network first. With the wifi-only preference on
        // and a mobile connection, it asks through OnlyConnectInWifiDialog, and continuing calls
        // doFav again with the same arguments, which runs these checks again.
        if (mIsFav) {
            // 假如是在线歌曲
            if (FavoriteController.isOnlineFav(mContext, item.songId)) {
                if (!NetworkHelpers.isNetworkAvailable(TingApplication.getAppContext())) {
                    ToastUtils.showLongToast(mContext, mContext.getString(R.string.online_network_connect_error));
                    return;
                }
                PreferencesController pc = PreferencesController
                        .getPreferences(TingApplication.getAppContext());
                if (pc.getOnlyUseWifi()
                        && NetworkHelpers.isUsingMobileNetwork(TingApplication
                                .getAppContext())) {
                    OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(
                            mContext);
                    connectInWifiDialog
                            .setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
                                @Override
                                public void onContinue() {
                                    doFav(item, mIsFav);
                                }

                                @Override
                                public void onCancel() {
                                    // do nothing
                                }
                            });
                    connectInWifiDialog.show();
                    
                    return;
                }
            }
           
            // Cancel passes both musicinfoId and songId; mCancelFavSongListner handles the
            // refresh.
            mFavController.cancelFavoritesSong(item.musicinfoId, item.songId, mCancelFavSongListner);
        } else {
            // Adding wraps the row in a BaiduMp3MusicFile; on success mAddFavListner only shows a
            // toast, and the row is not redrawn.
            BaiduMp3MusicFile file = new BaiduMp3MusicFile(item);
            mFavController.addSongToFavorites(file, mAddFavListner);
        }
    }
    
    private FavoriteController.OnAddFavoriteListener mAddFavListner = new FavoriteController.OnAddFavoriteListener() {
        @Override
        public void onAddSuccess(int type, int listid) {
            ToastUtils.showShortToast(mContext, R.string.tip_fav_ok);
            // 不需要更新界面
        }
    
        @Override
        public void onError(int error) {
            LogUtil.d(TAG, "OnAddFavoriteListener, onError, error=" + error);
            showErrorMsg(error);
        }
    };
    
    /**
     * Only a type 1 list takes the returned items; for other types the handler just redraws the
     * current list.
     */
    private FavoriteController.OnDeleteFavoritesSongListener mCancelFavSongListner = new FavoriteController.OnDeleteFavoritesSongListener() {
        @Override
        public void onDeleteSuccess(int type, int listid, ArrayList<FavoriteSong> items) {
            // 收藏列表需要删除数据
            // 取消收藏后，需要删掉条目中数据
            if (1 == FavSongAdapter.this.type) {
                mNewItems = items;
            }
            
            ToastUtils.showShortToast(mContext, R.string.tip_fav_cancel);
            
            // Removing any queued DELETE_SUCEESS first leaves at most one in the queue, so
            // back-to-back successes lead to one swap of the latest list.
            mHandler.removeMessages(DELETE_SUCEESS);
            final Message msg = Message.obtain(mHandler, DELETE_SUCEESS);
            mHandler.sendMessage(msg);
        }
    
        @Override
        public void onError(int error) {
            LogUtil.d(TAG, "OnDeleteFavoritesSongListener, onError, error=" + error);
            showErrorMsg(error);
        }
    };

    /**
     * * 刷新列表
     */
    private final Handler mHandler = new Handler() {
        // mHandler is built with the no-argument Handler constructor, so this runs on the looper
        // of the thread that created the adapter, and the list swap and redraw happen there rather
        // than on the listener's thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // 删除后更新列表
            case DELETE_SUCEESS: {
                // Type 1, or any pending list from a delete, replaces the items here; otherwise
                // the list is kept and just redrawn.
                if (1 == FavSongAdapter.this.type || mNewItems != null) {
                    // 本地需要更新列表
                    FavSongAdapter.this.setItems(mNewItems);
                    // Clearing mNewItems keeps a later message from applying a list that was
                    // already used.
                    mNewItems = null;
                }
                FavSongAdapter.this.notifyDataSetChanged();
                if (mUiListener != null) {
                    // Called after the adapter has redrawn, so the screen sees the new count.
                    mUiListener.notifyRefreshUi();
                }
                break;
            }
            default:
                
                break;
            }
        }
    };
    
    // 删除收藏歌曲
    private void onDeleteClick(FavoriteSong item) {
        LogUtil.d(TAG, "onDeleteClick, item=" + item);
        showDeleteDialog(item);
    }

    /**
     * Only one confirmation dialog exists at a time; a new request dismisses the previous one
     * before replacing it.
     */
    private Dialog mDeleteDialog = null;

    private ArrayList<FavoriteSong> mNewItems;
    
    private void showDeleteDialog(final FavoriteSong item) {
        if (item == null) {
            return;
        }
        LogUtil.d(TAG,"showDeleteDialog()");
        StringBuilder dialogDesc = new StringBuilder();
        dialogDesc.append(mContext.getString(R.string.tip_fav_remove_confirm));
        LogUtil.d(TAG, "showDeleteDialog, item=" + item);
        if (mDeleteDialog != null) {
            mDeleteDialog.dismiss();
        }
        // The positive button dismisses the dialog and then deletes; the negative button only
        // dismisses.
        mDeleteDialog = DialogUtils.getMessageDialog(mContext,
                mContext.getString(R.string.tip_fav_remove_title),
                dialogDesc.toString(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mDeleteDialog != null) {
                            mDeleteDialog.dismiss();
                        }
                        doDelete(item);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mDeleteDialog != null) {
                            mDeleteDialog.dismiss();
                        }
                    }
                });
        mDeleteDialog.show();
    }
   
    /**
     * Deletion is scoped by type and listId together with songId, and the result arrives in
     * mDeleteFavSongListner.
     */
    private void doDelete(final FavoriteSong item) {
        LogUtil.d(TAG, "doDelete, item=" + item);
        mFavController.deleteFavoritesSongBy(type, listId, item.songId,mDeleteFavSongListner);
    }
    
    private FavoriteController.OnDeleteFavoritesSongListener mDeleteFavSongListner = new FavoriteController.OnDeleteFavoritesSongListener() {
        // The returned list is kept until the queued message swaps it in, redraws and notifies the
        // UI listener.
        @Override
        public void onDeleteSuccess(int type, int listid, ArrayList<FavoriteSong> items) {
            // 提示
            mNewItems = items;
            ToastUtils.showShortToast(mContext, R.string.tip_fav_remove_success);
            mHandler.removeMessages(DELETE_SUCEESS);
            final Message msg = Message.obtain(mHandler, DELETE_SUCEESS);
            mHandler.sendMessage(msg);
        }
    
        @Override
        public void onError(int error) {
            LogUtil.d(TAG, "OnDeleteFavoritesSongListener, onError, error=" + error);
            showErrorMsg(error);
        }
    };
    
    private void doDownload(FavoriteSong item) {
        LogUtil.d(TAG,"onDownloadClick");
        // 开始下载
        DownloadHighQualityStrategy downloadHighQualityStrategy = new DownloadHighQualityStrategy((Activity) mContext);
        boolean isHigh = item.havahigh == 2;
        BaiduMp3MusicFile file = new BaiduMp3MusicFile(item);
        // The quality flag uses the same havahigh == 2 test as the HD mark; the last argument is
        // true only for type 2 with a logged-in user.
        downloadHighQualityStrategy.startDownloadStrategy(file, isHigh,
                type == 2 && LoginHelper.isLogin());
    }
    
    /**
     * Controls whether pending and running cache icons are shown; setWifiCache redraws all rows
     * when it changes.
     */
    private boolean mWifiCacheOn;

    public void setWifiCache(boolean isStart) {
        this.mWifiCacheOn = isStart;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LogUtil.d(TAG, "getView, position=" + position + ", convertView=" + convertView);
        ViewHolder holder;
        if (convertView == null) {
            // A null root inflates the row without attaching it; the holder is stored in the tag
            // so recycled views skip findViewById.
            convertView = mInflater.inflate(R.layout.ui_fav_detail_song_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.update(position);
        return convertView;
    }

    /**
     * A song counts as uncached when it has no entry, a null status or any status but
     * STATUS_SUCCESS. musicinfoId is not consulted.
     */
    public ArrayList<Long> getUnCachedSongIds() {
        ArrayList<FavoriteSong> items = getItems();
        ArrayList<Long> unCachedSongIds = new ArrayList<Long>();
        if(items!=null && items.size() > 0){
            for (FavoriteSong file : items) {
                Long songId = file.songId;
                OfflineCachingController.OfflineCacheStatus st = mStatusMap.get(songId);
                Integer status = st == null ? -1 : st.status;
                if(status == null || status!=CloudCacheController.STATUS_SUCCESS){
                    unCachedSongIds.add(songId);
                }
            }
        }
        return unCachedSongIds;
    }
    
    /**
     * Same selection as getUnCachedSongIds, but tested directly on the map: only songs whose entry
     * has STATUS_SUCCESS are skipped.
     */
    public ArrayList<Long> getToCacheSongIds() {
        ArrayList<FavoriteSong> items = getItems();
        ArrayList<Long> unCachedSongIds = new ArrayList<Long>();
        if(items!=null && items.size() > 0){
            for (FavoriteSong file : items) {
                Long songId = file.songId;
                // 不包括缓存完成的文件
                if (mStatusMap != null && mStatusMap.containsKey(songId)
                        && CloudCacheController.STATUS_SUCCESS == mStatusMap.get(songId).status) {
                    continue;
                }
                unCachedSongIds.add(songId);
            }
        }
        return unCachedSongIds;
    }
    
    /**
     *  判断列表中是否包含该歌曲
     * @param id
     *   歌曲的songid
     * @return
     */
    public boolean containsCacheSongId(long id) {
        // Linear scan by songId; a null or empty list gives false.
        ArrayList<FavoriteSong> items = getItems();
        if (items != null && items.size() > 0) {
            for (FavoriteSong file : items) {
                if (id == file.songId) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns null, not an empty array, when nothing is left to cache, so callers must check for
     * null. Example: three songs with one at STATUS_SUCCESS give a two-element array.
     */
    public long[] getToCacheSongIdsArray() {
        ArrayList<Long> songIds = getToCacheSongIds();
        long[] songIdArray = null;
        if (songIds != null && songIds.size() != 0) {
            songIdArray = new long[songIds.size()];
            for (int i = 0; i < songIds.size(); i++) {
                songIdArray[i] = songIds.get(i);
            }
        }
        return songIdArray;
    }

    /**
     * Replaces all entries with those of the given map, so later changes to the caller's map do
     * not reach the adapter; a null map is ignored and the old state kept.
     */
    public void updateStatus(HashMap<Long, OfflineCachingController.OfflineCacheStatus> statusMap) {
        LogUtil.d(TAG, "updateStatus, map=" + statusMap);
        if (statusMap != null) {
            mStatusMap.clear();
            mStatusMap.putAll(statusMap);
            notifyDataSetChanged();
        }
    }

    public void updateStatus(long songId,OfflineCachingController.OfflineCacheStatus status) {
        LogUtil.d(TAG, "updateStatus, songId=" + songId + ", status=" + status);
        // Only positive songIds are stored; a null status still creates an entry, which the status
        // readers treat like a missing one.
        if (songId > 0) {
            mStatusMap.put(Long.valueOf(songId), status);
            notifyDataSetChanged();
        }
    }

    public String getCacheFilePath(long songId) {
        final OfflineCachingController.OfflineCacheStatus st = mStatusMap.get(songId);
        // Returns an empty string when the song has no entry; otherwise the stored path is
        // returned for any status.
        return st != null ? st.path : "";
    }
    
    /**
     * 收藏操作出错提示
     * 
     * @param error
     */
    public void showErrorMsg(int error) {
        // Code 10002 shows the network-failure toast, 22331 shows the cloud-full dialog, and any
        // other code shows the generic favorite error toast.
        if (10002  == error) {
            ToastUtils.showShortToast(mContext, R.string.error_network_fail);
        } else if (error == 22331) {
            // The cast requires an Activity context; the null check only covers a null mContext.
            final Activity aActivity = (Activity) mContext;
            if (null == aActivity) {
                MusicUtils.showToast(mContext, R.string.cloud_full);
            } else {
                // The dialog is built inside runOnUiThread, so listener callbacks may call
                // showErrorMsg from any thread.
                aActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String title = mContext.getString(R.string.cloud_full_title);
                        String message = mContext.getString(R.string.cloud_full);
                        String closeMessage = mContext.getString(R.string.cloud_i_know);
                        View.OnClickListener onClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        };
                        dialog = DialogUtils
                                .getMessageOnlyCloseDialog(aActivity,
                                        title, message, closeMessage,
                                        onClickListener);
                        dialog.show();
                    }
                });
            }
        } else {
            ToastUtils.showShortToast(mContext, R.string.error_fav_background);
        }
    }
    
    /**
     * Holds the last cloud-full dialog so that its own close button can dismiss it.
     */
    Dialog dialog = null;
    
    /**
     * True when every row counts as uncached, and also for an empty list since 0 == 0. Example:
     * three rows with one at STATUS_SUCCESS give 2 ≠ 3, so false.
     */
    public boolean isAllUncached() {
        ArrayList<Long> unCachedSongIds =getUnCachedSongIds();
        LogUtil.d(TAG,"isAllUncached, size=" + unCachedSongIds.size() + "|" + getCount());
        return getCount() == unCachedSongIds.size();
    }
}
