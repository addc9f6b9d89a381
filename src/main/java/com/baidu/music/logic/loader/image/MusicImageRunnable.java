/*
 * Resolves one cover image on a worker thread and reports its progress to a Handler. It tries the
 * in-memory cache first, then image files on disk, then the network, and messages the Handler at
 * each outcome. fromLocal decides whether the cache and disk are consulted, and fromNet decides
 * whether the network is. call() sends MSG_LOAD_FAILED as soon as nothing local is found, so a
 * default cover can be shown. It may then send MSG_LOAD_SUCCESS after a network hit and ends with
 * MSG_LOAD_DONE. cancel() sets an atomic flag and drops the handler, so any later sends do
 * nothing.
 */
package com.baidu.music.logic.loader.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.NetworkUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

class MusicImageRunnable implements Callable<String> {
    private static final boolean DEBUG = false;
    /**
     * Cleared by cancel(), possibly from another thread, so sendMessage reads it once into a local
     * before the null check.
     */
    private Handler mHandler;
    private MusicImageInfo mLoadItem; // 下载对象
    /**
     * Atomic so a cancel() from the caller's thread is seen by isRunning()/isCancelled() on any
     * thread.
     */
    private AtomicBoolean isCancelled = new AtomicBoolean(false); // 是否被取消
    /**
     * When false, both checkCacheImage and checkDiskImage report a miss without looking.
     */
    private boolean fromLocal = true; // 本地获取
    /**
     * When false, checkRemoteLargeImage returns false without contacting the network.
     */
    private boolean fromNet = true; // 批量获取不从网络加载新的
    private static final String TAG = MusicImageRunnable.class.getSimpleName();

    public MusicImageRunnable(Handler handler, MusicImageInfo item, boolean fromlocal, boolean fromNet) {
        mHandler = handler;
        mLoadItem = item;
        this.fromLocal = fromlocal;
        this.fromNet = fromNet;
    }

    private static void debuginfo(String msg) {
        LogUtil.d(TAG, msg);
    }

    public boolean isRunning(MusicImageInfo mItem) {
        // True only when this task targets the same image tag as mItem and has not been cancelled.
        if (!mLoadItem.getImageTag().equals(mItem.getImageTag()) || isCancelled()) {
            return false;
        } else {
            return true;
        }
    }

    @Deprecated
    private boolean checkMemoryCache() {
        // Counts as a hit only if a bitmap is cached and a non-empty disk path also exists for the
        // artist and album.
        boolean isFromMemory = false;
        if (mLoadItem != null) {
            MusicImageLoader imageLoader = MusicImageLoader.getInstance();
            String artist = mLoadItem.getArtistName();
            String album = mLoadItem.getAlbumName();
            String song = mLoadItem.getTrackName();
            Bitmap bitmap = imageLoader.getImageFromCache(artist, album, song);
            if (bitmap != null) {
                String localPath = imageLoader.getDiskImagePath(artist, album);
                mLoadItem.setLocalPath(localPath);
                if (!StringUtils.isEmpty(localPath)) {
                    isFromMemory = true;
                }
            }
        }

        return isFromMemory;
    }

    private boolean checkDiskImage() {
        boolean isFromDisk = false;
        LogUtil.d(TAG, "checkDiskImage, mLoadItem=" + mLoadItem);
        // Skipped entirely when local lookup is off or there is no SD card, leaving the item's
        // local path as it was.
        if (fromLocal && !MusicImageHelper.isNoSDCard()) {
            String absPath = MusicImageHelper.getAlbumLargeImagePath(mLoadItem.getArtistName(),
                    mLoadItem.getAlbumName());
            if (StringUtils.isEmpty(absPath)) {
                boolean isWifi = NetworkUtil.isWifi(TingApplication.getAppContext());
                LogUtil.d(TAG, "checkDiskImage, isWifi=" + isWifi);
                // Example: no album image and mobile data gives the artist's image path instead,
                // while on Wi-Fi the path stays empty and the network is tried later.
                if (!isWifi) { // 非wifi网络下查找艺术家的图片
                    absPath = MusicImageHelper.getArtistLargeImagePath(mLoadItem.getArtistName());
                }
            }
            // Stored even when empty, so the item's local path reflects this lookup; cacheImage
            // skips empty paths.
            mLoadItem.setLocalPath(absPath);
            LogUtil.i(TAG, "checkDiskImage, localPath=" + absPath);
            if (!StringUtils.isEmpty(absPath)) {
                isFromDisk = true;
            }
        }
        return isFromDisk;
    }

    private boolean checkRemoteLargeImage() {
        LogUtil.d(TAG, "checkRemoteLargeImage, mLoadItem=" + mLoadItem);
        if (!fromNet) {
            return false;
        } else {
            // Its boolean becomes isExist in call(), which decides whether a success message
            // follows.
            return MusicImageHelper.handleRemoteImage(mLoadItem);
        }
    }

    @Deprecated
    private void sendMessage(boolean isSuccess, MusicImageInfo mItem) {
        if (mHandler != null) {
            int msgCode = isSuccess ? MusicImageConfig.MSG_LOAD_SUCCESS
                    : MusicImageConfig.MSG_LOAD_FAILED;
            Message msg = mHandler.obtainMessage(msgCode, 0, 0, mItem);
            mHandler.sendMessage(msg);
        }
    }

    private void sendMessage(int msgCode, MusicImageInfo mItem) {
        // Local copy keeps the null check and the send on the same object if cancel() runs
        // concurrently.
        Handler handler = mHandler;
        if (handler != null) {
            Message msg = handler.obtainMessage(msgCode, 0, 0, mItem);
            handler.sendMessage(msg);
        }
    }

    public boolean isCancelled() {
        return isCancelled.get();
    }

    /**
     * Does not interrupt call(). The task keeps running, but its messages are dropped and
     * isRunning() turns false.
     */
    public void cancel() {
        isCancelled.set(true);
        // 将handler设置为NULL，这样不必用到UI线程
        mHandler = null;
    }

    private void cacheImage() {
        // The memory cache is keyed by artist, album and track, and it is filled only when both
        // the key and the local path are non-empty.
        String key = MusicImageHelper.createImageTag(mLoadItem.getArtistName(), mLoadItem.getAlbumName(),
                mLoadItem.getTrackName());
        if (mLoadItem != null && !StringUtils.isEmpty(key) && !StringUtils.isEmpty(mLoadItem.getLocalPath())) {
            MusicImageLoader.getInstance().cacheImage(key, mLoadItem.getLocalPath());
        }
    }

    private boolean checkCacheImage() {
        LogUtil.d(TAG, "checkCacheImage, mLoadItem=" + mLoadItem);
        boolean isCached = false;
        if (fromLocal) {
            // A memory hit does not set the local path, so cacheImage later re-caches under
            // whatever path the item already holds.
            Bitmap bitmap = MusicImageLoader.getInstance().getImageFromCache(mLoadItem.getArtistName(),
                    mLoadItem.getAlbumName(), mLoadItem.getTrackName());
            if (bitmap != null) {
                LogUtil.i(TAG, "checkCacheImage, cache matched, song=" + mLoadItem.getTrackName());
                isCached = true;
            }
        }
        return isCached;
    }

    @Override
    public String call() throws Exception {
        LogUtil.i(TAG, "MusicImageRunnable run() start, fromLocal=" + fromLocal + ", fromNet=" + fromNet
                + ", mLoadItem=" + mLoadItem);
        long startTime = System.currentTimeMillis();
        boolean isExist = false;
        // Short-circuit: disk is checked only after a memory miss.
        if (checkCacheImage() || checkDiskImage()) {
            isExist = true;
        }
        if (!isExist) {
            // 发送空消息去显示默认的专辑图
            LogUtil.i(TAG, "send empty message, cache/disk not exist");
            // The default cover is requested before any network attempt; a MSG_LOAD_SUCCESS may
            // still follow.
            sendMessage(MusicImageConfig.MSG_LOAD_FAILED, mLoadItem);
            PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
            // 如果开启了只用WIFI更新封面，那么不从网络去加载图片
            if (pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
                return null;
            } else {
                // 统一接口调用在线图片
                isExist = checkRemoteLargeImage();
            }
        }

        // Trace for a cache miss, disk miss and network hit on Wi-Fi: MSG_LOAD_FAILED, then
        // MSG_LOAD_SUCCESS, then MSG_LOAD_DONE.
        if (isExist) {
            // 如果该图片是从网络加载下来的，则需要缓存到内存
            LogUtil.i(TAG, "cache/disk/net exist, set image");
            cacheImage();
            sendMessage(MusicImageConfig.MSG_LOAD_SUCCESS, mLoadItem);
        } else {
            LogUtil.i(TAG, "cache/disk/net not exist, set image");
            LogUtil.i(TAG, "cache/disk/net not exist, set image");
        }
        sendMessage(MusicImageConfig.MSG_LOAD_DONE, mLoadItem);
        LogUtil.i(TAG, "MusicImageRunnable run end Time =" + (System.currentTimeMillis() - startTime) + "ms");
        // The image tag is the Callable's result on every path that reaches here.
        return mLoadItem.getImageTag();
    }
}
