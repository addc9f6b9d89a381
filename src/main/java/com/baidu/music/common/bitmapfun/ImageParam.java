package com.baidu.music.common.bitmapfun;

import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.image.ImageFileNameGenerator;

/**
 * What ImageFetcher is to show: an image URL (or a local file, or a drawable resource), the key
 * it is cached under, the size it is shown at and the radius of its rounded corners.
 */
public class ImageParam {

    private String mUrl;
    private String mKey;
    private int mResId;
    /** Corner radius in dp; 0 keeps square corners. */
    private float mRoundCorner;
    private int mWidth;
    private int mHeight;
    private int mDefaultResDrawableId;
    private String mLocalPath;
    private boolean mCacheMemable = true;

    /** Whether the loaded image fades in over the placeholder. */
    public boolean isFading = true;

    /**
     * Shows a drawable resource.
     */
    public ImageParam(int resId) {
        mResId = resId;
    }

    /**
     * An image URL, cached under a key made from the URL.
     */
    public ImageParam(String url, float roundCorner) {
        this(url, null, roundCorner);
    }

    /**
     * An image URL, cached under the given key (also the name of its cache file).
     */
    public ImageParam(String url, String key, float roundCorner) {
        mUrl = url;
        mKey = key;
        mRoundCorner = roundCorner;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getResId() {
        return mResId;
    }

    public float getRoundCorner() {
        return mRoundCorner;
    }

    /**
     * The cache key: the one given, else one made from the URL.
     */
    public String getKey() {
        if (StringUtils.isEmpty(mKey)) {
            mKey = ImageFileNameGenerator.getOnlineImageNameByUrl(mUrl == null ? "" : mUrl);
        }
        return mKey;
    }

    /**
     * The file the image is read from: the one set, else its file in the image cache folder.
     */
    public String getLocalPath() {
        if (!StringUtils.isEmpty(mLocalPath)) {
            return mLocalPath;
        }
        return EnvironmentUtilities.getImageMusicPath() + EnvironmentUtilities.SYSTEM_SEPARATOR
                + getKey();
    }

    public void setLocalPath(String localPath) {
        mLocalPath = localPath;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public int getDefaultResDrawableId() {
        return mDefaultResDrawableId;
    }

    /**
     * The drawable shown until the image is loaded, and instead of it when it can't be.
     */
    public void setDefaultResDrawableId(int defaultResDrawableId) {
        mDefaultResDrawableId = defaultResDrawableId;
    }

    public boolean isCacheMemable() {
        return mCacheMemable;
    }

    /**
     * False keeps the bitmap out of the memory cache (large one-off images).
     */
    public void setCacheMemable(boolean cacheMemable) {
        mCacheMemable = cacheMemable;
    }

    @Override
    public String toString() {
        return "ImageParam [url=" + mUrl + ", key=" + mKey + ", resId=" + mResId + ", localPath="
                + mLocalPath + ", " + mWidth + "x" + mHeight + "]";
    }
}
