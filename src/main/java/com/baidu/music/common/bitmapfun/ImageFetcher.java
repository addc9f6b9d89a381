/*
 * loadImage resolves a request in this order: a drawable resource, then the LRU memory cache, then
 * a BitmapWorkerTask on the two-thread executor. While a load runs, the view's drawable is an
 * AsyncDrawable holding a weak reference to its task. Through that link, a new request finds the
 * load already bound to the view and cancels or reuses it, and a finished task checks that it is
 * still the view's current one. The worker reads the image's cache file, downloading it first when
 * it is missing. It then decodes the image sampled to the requested size, rounds the corners and
 * fills the memory cache.
 */
package com.baidu.music.common.bitmapfun;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.LruCache;
import android.widget.ImageView;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images into ImageViews off the main thread: from memory, else from the image's cache
 * file, else downloaded into that file first. One instance serves the whole application.
 */
public class ImageFetcher {
    private static final String TAG = "ImageFetcher";

    private static final int IO_BUFFER_SIZE = 8 * 1024;
    /**
     * Applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 30 * 1000;
    private static final int FADE_IN_TIME = 200;

    private static ImageFetcher sInstance;

    private final Resources mResources;
    private final LruCache<String, Bitmap> mMemoryCache;

    /**
     * The application-wide fetcher; only the application context of the first caller is kept.
     */
    public static synchronized ImageFetcher getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ImageFetcher(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    private ImageFetcher(Context context) {
        mResources = context.getResources();
        // An eighth of the heap, counted in KB.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Converts bytes to KB, rounded down. A bitmap under 1 KB still counts as 1, so no
                // entry is free against the limit.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    /**
     * Shows the image of param in imageView: at once when it is in memory, else the default
     * drawable first and the image once it is read or downloaded. A view reused for another
     * image before the load ends is left to the newer load.
     */
    public void loadImage(ImageParam param, ImageView imageView) {
        if (param == null || imageView == null) {
            return;
        }
        // A resource id wins over both URL and file. Any load pending on the view is cancelled
        // first, so it can't later overwrite the resource.
        if (param.getResId() != 0) {
            cancelWork(imageView);
            imageView.setImageResource(param.getResId());
            return;
        }
        String key = param.getKey();
        // With memory caching off, the cache is not even read, so the image is reloaded from its
        // file on every call.
        Bitmap bitmap = param.isCacheMemable() ? mMemoryCache.get(key) : null;
        // A recycled bitmap can't be drawn, so it is treated as a miss and loaded again.
        if (bitmap != null && !bitmap.isRecycled()) {
            cancelWork(imageView);
            imageView.setImageBitmap(bitmap);
            return;
        }
        BitmapWorkerTask current = getBitmapWorkerTask(imageView);
        if (current != null) {
            if (key.equals(current.mParam.getKey())) {
                // The same image is already on its way to this view.
                return;
            }
            // A load of a different image is stopped. Its result would also be rejected, because
            // the view will no longer point to it.
            current.cancel(true);
        }
        // With no URL to download and no file to read, the default is shown and no task is
        // started.
        if (StringUtils.isEmpty(param.getUrl()) && !new File(param.getLocalPath()).isFile()) {
            setDefault(param, imageView);
            return;
        }
        BitmapWorkerTask task = new BitmapWorkerTask(param, imageView);
        Drawable placeholder = param.getDefaultResDrawableId() != 0
                ? mResources.getDrawable(param.getDefaultResDrawableId())
                : new ColorDrawable(android.graphics.Color.TRANSPARENT);
        // The placeholder must be set before the task starts, because the task's result is only
        // applied while this AsyncDrawable is the view's drawable.
        imageView.setImageDrawable(new AsyncDrawable(placeholder, task));
        task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
    }

    private void setDefault(ImageParam param, ImageView imageView) {
        cancelWork(imageView);
        // With no default id, the view's drawable is left unchanged.
        if (param.getDefaultResDrawableId() != 0) {
            imageView.setImageResource(param.getDefaultResDrawableId());
        }
    }

    private static void cancelWork(ImageView imageView) {
        BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Returns null when the view shows anything other than an AsyncDrawable, or when the
     * drawable's weakly held task has already been collected.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof AsyncDrawable) {
            return ((AsyncDrawable) drawable).getTask();
        }
        return null;
    }

    /**
     * Reads the image of param from its file, downloading it there first when missing. Runs on a
     * worker thread.
     */
    private Bitmap processBitmap(ImageParam param) {
        String path = param.getLocalPath();
        File file = new File(path);
        // A successful download leaves the whole file on disk for the check below. A failed one
        // returns null, which makes onPostExecute show the default.
        if (!file.isFile() && !StringUtils.isEmpty(param.getUrl())) {
            try {
                downloadUrlToByteArray(param.getUrl(), path);
            } catch (IOException e) {
                LogUtil.e(TAG, "download " + param.getUrl() + " failed", e);
                return null;
            }
        }
        if (!file.isFile()) {
            return null;
        }
        Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(path, param.getWidth(),
                param.getHeight(), null);
        if (bitmap != null && param.getRoundCorner() > 0) {
            // The radius is in dp, scaled by screen density: radius 4 on a density-2.0 screen
            // rounds 8 pixels.
            bitmap = roundCorner(bitmap, param.getRoundCorner()
                    * mResources.getDisplayMetrics().density);
        }
        return bitmap;
    }

    private static Bitmap roundCorner(Bitmap source, float radius) {
        // The output is drawn through a clamped BitmapShader of the source inside a rounded
        // rectangle, so the corners stay transparent in ARGB_8888. The source is recycled, so
        // callers must use only the returned bitmap.
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius,
                radius, paint);
        source.recycle();
        return output;
    }

    /**
     * Downloads url and writes its bytes to the file at filePath (its folder is made when
     * missing). Returns the bytes; throws when the server answers other than 200 or the transfer
     * fails, leaving no partial file.
     */
    public static byte[] downloadUrlToByteArray(String urlString, String filePath)
            throws IOException {
        HttpURLConnection connection = null;
        InputStream in = null;
        File file = new File(filePath);
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + urlString);
            }
            in = connection.getInputStream();
            // The whole body is held in memory before the file is opened, so a failed transfer
            // throws before any file exists.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[IO_BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            byte[] data = bytes.toByteArray();
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } catch (IOException e) {
                out.close();
                file.delete();
                throw e;
            }
            out.close();
            return data;
        } finally {
            // Runs on success and on failure. Errors while closing are swallowed so they can't
            // replace the exception already thrown or the bytes being returned.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * One load bound to one view. The view is held weakly, so a pending load does not keep a
     * discarded view alive.
     */
    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private final ImageParam mParam;
        private final WeakReference<ImageView> mImageViewReference;

        BitmapWorkerTask(ImageParam param, ImageView imageView) {
            mParam = param;
            mImageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // A task cancelled while still queued skips the disk and network work.
            if (isCancelled()) {
                return null;
            }
            Bitmap bitmap = processBitmap(mParam);
            if (bitmap != null && mParam.isCacheMemable()) {
                // The bitmap is cached on the worker thread before the result is delivered, so it
                // stays in memory even if this view has moved on to another image.
                mMemoryCache.put(mParam.getKey(), bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = mImageViewReference.get();
            // Drops the result when the view is gone or no longer shows this task's AsyncDrawable,
            // for example after another image was set on it.
            if (imageView == null || getBitmapWorkerTask(imageView) != this) {
                return;
            }
            // A failed load shows the default drawable, or clears the placeholder when there is
            // none.
            if (bitmap == null) {
                if (mParam.getDefaultResDrawableId() != 0) {
                    imageView.setImageResource(mParam.getDefaultResDrawableId());
                } else {
                    imageView.setImageDrawable(null);
                }
                return;
            }
            BitmapDrawable drawable = new BitmapDrawable(mResources, bitmap);
            if (mParam.isFading) {
                // Fades in from transparent, not from the placeholder, over FADE_IN_TIME ms.
                TransitionDrawable fade = new TransitionDrawable(new Drawable[] {
                        new ColorDrawable(android.graphics.Color.TRANSPARENT), drawable });
                imageView.setImageDrawable(fade);
                fade.startTransition(FADE_IN_TIME);
            } else {
                imageView.setImageDrawable(drawable);
            }
        }
    }

    /**
     * The placeholder shown while a load runs; it ties the view to its task.
     */
    private static class AsyncDrawable extends TransitionDrawable {
        /**
         * Weak, so the placeholder does not keep the task alive. Once the task is collected,
         * getTask returns null, which loadImage treats as no load pending.
         */
        private final WeakReference<BitmapWorkerTask> mTaskReference;

        AsyncDrawable(Drawable placeholder, BitmapWorkerTask task) {
            super(new Drawable[] { placeholder });
            mTaskReference = new WeakReference<BitmapWorkerTask>(task);
        }

        BitmapWorkerTask getTask() {
            return mTaskReference.get();
        }
    }
}
