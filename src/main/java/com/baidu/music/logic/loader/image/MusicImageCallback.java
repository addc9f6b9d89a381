package com.baidu.music.logic.loader.image;

import android.os.Bundle;

/**
 * Callback interface for music image loading, either succeed or failed
 */
public interface MusicImageCallback {

    /**
     * image loading is sucess
     *
     * @param artist
     * @param album
     * @param song
     * @param imageUrl
     * @param imagePath
     * @param extra
     */
    void onImageLoadSuccess(String artist, String album, String song, String imageUrl, String imagePath, Bundle extra);

    /**
     * image loading is failed
     *
     * @param artist
     * @param album
     * @param song
     * @param imageUrl
     * @param imagePath
     * @param extra
     */
    void onImageLoadFailed(String artist, String album, String song, String imageUrl, String imagePath, Bundle extra);

}
