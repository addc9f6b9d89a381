package com.baidu.music.logic.loader.image;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.model.BaiduMp3MusicFile;

/**
 * 图片路径获取接口，获取单个图片
 */
public final class MusicImageApi {

    private static final String TAG = MusicImageApi.class.getSimpleName();

    /**
     * fetch image and return local path
     *
     * @param info
     * @return null if error, best is to check if file on disk is broken.
     */
    public static String fetch(BaiduMp3MusicFile info) {
        LogUtil.d(TAG, "fetch, file=" + info);
        String localPath = null;
        // Returns null without fetching when info is null, its id is negative, its artist name is
        // empty, or there is no SD card.
        if (info != null && info.mId_1 >= 0L && !StringUtils.isEmpty(info.mArtistName) && !MusicImageHelper.isNoSDCard()) {
            MusicImageInfo imageInfo = new MusicImageInfo(info, true/* isForce */);
            MusicImageHelper.handleRemoteImage(imageInfo);
            // FIXME check if file exists on disk?
            localPath = imageInfo.getLocalPath();
        }
        return localPath;
    }

}
