/*
 * Wraps a Bitmap with a count of the ImageView tags that currently show it, so the pixels are
 * freed only once no view uses them. renderTo tags a view with the image and counts it, releasing
 * whatever image that view held before. release lowers the count and, if recycle was already
 * requested, frees the bitmap when the count reaches zero. revise builds a separate resized Image,
 * and the Parcelable methods carry the digest, count, recycled flag and bitmap.
 */
package com.baidu.music.common.imagemanager;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.baidu.music.common.utils.ImageUtil;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.TextUtil;
import com.ixderex.mp3.oemc.android.R;

public class Image implements Parcelable {

    private final static String TAG = "ImageClass";

    /**
     * Only the two-argument create sets this; otherwise it stays null.
     */
    private String mDigest;
    private Bitmap mBitmap;
    /**
     * Number of view tags that point at this image; finalize sets it to -1, which makes renderTo
     * refuse.
     */
    private int mReferenceCount;
    /**
     * Set by recycle so that a recycle deferred while views still hold the image completes on the
     * last release.
     */
    private boolean mNeedRecycle;
    private boolean mRecycled;

    private Image(Bitmap bitmap, String digest) {
        mBitmap = bitmap;
        mDigest = digest;
    }

    private Image(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * Returns null for a null or already recycled bitmap, so callers must check the result.
     */
    public static Image create(Bitmap bitmap, String digest) {
        Image image = null;
        if (bitmap != null && !bitmap.isRecycled()) {
            image = new Image(bitmap, digest);
        }
        return image;
    }

    public static Image create(Bitmap bitmap) {
        Image image = null;
        if (bitmap != null && !bitmap.isRecycled()) {
            image = new Image(bitmap);
        }
        return image;
    }

    public String getDigest() {
        return mDigest;
    }

    public synchronized void renderTo(ImageView iv) {
        renderTo(iv, R.id.img_tag);
    }

    /**
     * If the view already carries this image under tagItem, only the bitmap is set again and the
     * count is unchanged. Otherwise the previously tagged image is released first, so each view
     * tag adds at most one reference. Nothing happens for a null view or for a recycled or
     * finalized image.
     */
    public synchronized void renderTo(ImageView iv, int tagItem) {

        LogUtil.d(TAG, " iv == null : " + (iv == null));
        LogUtil.d(TAG, " mReferenceCount < 0 : " + (mReferenceCount < 0));
        LogUtil.d(TAG, " mRecycled : " + mRecycled);

        if (iv != null && mReferenceCount >= 0 && !mRecycled) {
            Image tagImage = getTagImage(iv, tagItem);

            LogUtil.d(TAG, mBitmap + " renderTo : " + iv);
            if (tagImage == this) {
                LogUtil.d(TAG, "already rendered : " + tagImage);
                iv.setImageBitmap(mBitmap);
            } else {
                if (tagImage != null) {
                    tagImage.release();
                }
                iv.setImageBitmap(mBitmap);
                iv.setTag(tagItem, this);
                mReferenceCount++;
                LogUtil.d(TAG, "render mReferenceCount = " + mReferenceCount + " " + mBitmap);
            }
        }
    }

    public synchronized void renderToListView(AbsListView lv, Object tag, int tagItem) {
        if (lv != null && tag != null) {
            // findViewWithTag matches by equals; a match that is not an ImageView yields null,
            // which renderTo ignores.
            ImageView iv = getImageViewByTag(lv, tag);
            renderTo(iv, tagItem);
        }
    }

    public Image revise(int reqWidth, int reqHeight, int cornerRadius, boolean beNice, boolean noRiper,
            boolean needCut) {
        Image image = null;
        LogUtil.d(TAG, "revise (mBitmap == null) : " + (mBitmap == null));
        if (mBitmap != null) {
            LogUtil.d(TAG, "revise mBitmap.isRecycled() : " + mBitmap.isRecycled());
        }

        if (mBitmap != null && !mBitmap.isRecycled()) {
            LogUtil.d(TAG, "revise to width : " + reqWidth + " height : " + reqHeight);
            Bitmap bitmap = ImageUtil.revise(mBitmap, reqWidth, reqHeight, cornerRadius, beNice, noRiper,
                    needCut);
            // A copy is taken when revise returned the same bitmap, so the new Image never shares
            // a bitmap that this one might clear.
            if (bitmap == mBitmap) {
                bitmap = ImageUtil.copy(mBitmap);
            }
            image = create(bitmap);
        }
        return image;
    }

    public int getWidth() {
        return (mBitmap == null || mBitmap.isRecycled()) ? 0 : mBitmap.getWidth();
    }

    public int getHeight() {
        return (mBitmap == null || mBitmap.isRecycled()) ? 0 : mBitmap.getHeight();
    }

    /**
     * Does nothing when the bitmap is missing or recycled, or when the path is empty.
     */
    public void save(String path) {
        if (mBitmap != null && !mBitmap.isRecycled() && !TextUtil.isEmpty(path)) {
            ImageUtil.writeToFile(mBitmap, path, 80, false);
        }
    }

    /**
     * Example: an image shown in two views has a count of 2, and recycle() only sets the flag. The
     * first release leaves 1 and keeps the bitmap; the second reaches 0 and clears it.
     */
    public synchronized void release() {
        if (mReferenceCount > 0) {
            mReferenceCount--;
        }
        if (mNeedRecycle) {
            recycle();
        }
        LogUtil.d(TAG, "release mReferenceCount = " + mReferenceCount + " " + mBitmap);
    }

    public synchronized void recycle() {
        mNeedRecycle = true;
        // The bitmap is freed only when no view still references it; otherwise the work waits for
        // release.
        if (mReferenceCount <= 0 && mBitmap != null) {
            ImageUtil.clear(mBitmap);
            mRecycled = true;
        }
        LogUtil.d(TAG, " recycle mReferenceCount = " + mReferenceCount + " " + mBitmap);
    }

    /**
     * A tag of another type is caught as ClassCastException and treated as absent.
     */
    private Image getTagImage(ImageView iv, int tagItem) {
        Image image = null;
        if (iv != null) {
            Object tag = iv.getTag(tagItem);
            if (tag != null) {
                try {
                    image = (Image) tag;
                } catch (ClassCastException ce) {
                    ce.printStackTrace();
                    image = null;
                } catch (Exception ee) {
                    ee.printStackTrace();
                    image = null;
                }
            }
        }
        return image;
    }

    private ImageView getImageViewByTag(AbsListView lv, Object tag) {
        ImageView imageView = null;
        try {
            if (lv != null && tag != null) {
                imageView = (ImageView) lv.findViewWithTag(tag);
            }
        } catch (ClassCastException ce) {
            ce.printStackTrace();
            imageView = null;
        } catch (Exception ee) {
            ee.printStackTrace();
            imageView = null;
        }
        return imageView;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CREATOR reads these fields back in this exact order, so the two must change together;
        // mNeedRecycle is not written.
        dest.writeString(mDigest);
        dest.writeInt(mReferenceCount);
        dest.writeInt(mRecycled ? 1 : 0);
        dest.writeParcelable(mBitmap, flags);
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel source) {
            String digest = source.readString();
            int referenceCount = source.readInt();
            boolean recycled = source.readInt() == 1;
            Bitmap bitmap = (Bitmap) source.readParcelable(Image.class.getClassLoader());
            // A null or recycled bitmap makes create, and so this method, return null.
            Image image = Image.create(bitmap, digest);
            if (image != null) {
                image.mReferenceCount = referenceCount;
                image.mRecycled = recycled;
            }
            return image;
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };

    @Override
    protected void finalize() throws Throwable {
        ImageUtil.clear(mBitmap);
        mReferenceCount = -1;
        mRecycled = true;
        super.finalize();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public boolean isRecycled() {
        return mRecycled;
    }
}
