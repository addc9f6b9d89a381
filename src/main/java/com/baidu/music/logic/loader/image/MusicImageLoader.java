/*
 * Loads album art for tracks and hands it to views or callbacks, backed by a memory cache that
 * holds bitmaps through soft references and by image files on the SD card. A callback request
 * builds a MusicImageInfo, cancels any pending future under the same image tag, submits a
 * MusicImageRunnable to a thread pool, and registers the callback under the info's fixed origin
 * tag. The handler turns result messages into success or failure calls and, on the done message,
 * forgets the callback. The ImageView path runs a BitmapWorkerTask that decodes from disk and
 * links itself to the view through an AsyncDrawable placeholder, so a stale result is dropped.
 * Default images are decoded on first use and cached under reserved keys.
 */
package com.baidu.music.logic.loader.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.baidu.music.common.bitmapfun.AsyncTask;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicDebug;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/** 
 * Asynchronous image load
 * 
 */
public final class MusicImageLoader {
	
	/**
	 * Constant true, so debuginfo always logs.
	 */
	static final boolean DEBUG = true;
	
	public static final String TAG = MusicImageLoader.class.getSimpleName();
	/**
	 * Reserved cache keys for the default bitmaps. The album key and the play-UI key hold separate
	 * decodes of the same drawable.
	 */
	private static final String DEFAULT_ALBUM_IMAGE_KEY = "__DEFAULT_ALBUM_IMAGE_KEY__";
	private static final String DEFAULT_ALBUM_IMAGE_KEY_PLAY_UI = "__DEFAULT_ALBUM_IMAGE_KEY_PLAY_UI__";
	private static final String DEFAULT_NOTIFICATION_IMAGE_KEY = "__DEFAULT_NOTIFICATION_IMAGE_KEY__";
	private static final String DEFAULT_PLAY_ALBUM_IMAGE_KEY = "__DEFAULT_PLAY_ALBUM_IMAGE_KEY__";
	
	// singleton instance
	private static volatile MusicImageLoader sInstance = null;
	
	/**
	 * Set to null by release(); ensureExecutorService makes a new pool when it is null or shut
	 * down.
	 */
	private ExecutorService mExecutorService;
	private MusicImageCache mImageCache;
	
	/**
	 * Keyed by origin image tag. The callbacks are held weakly, so one the caller no longer
	 * references can be cleared before its result arrives; the notify methods then find null and
	 * do nothing.
	 */
	private HashMap<String, WeakReference<MusicImageCallback>> mCallbackReferences;
	/**
	 * Keyed by getImageTag, so a new request for the same artist, album and track finds and
	 * cancels the earlier one. Entries are only overwritten by later requests that use the same
	 * tag.
	 */
	private HashMap<String, WeakReference<Future<String>>> mLoadFutureReferences;
	
	/**
	 * Only the most recently started runnable is kept here.
	 */
	private MusicImageRunnable mLoadRunnable;
	
	static void debuginfo(String info) {
		if(DEBUG) {
			LogUtil.d(TAG, info);
		}
	}
	
	/**
	 * Double-checked locking; the volatile field makes the finished instance visible to other
	 * threads. After release() clears sInstance, the next call builds a fresh loader with empty
	 * maps and a new cache.
	 */
	public static MusicImageLoader getInstance() {
		if (sInstance == null) {
			synchronized (MusicImageLoader.class) {
				if (sInstance == null) {
					sInstance = new MusicImageLoader();
				}
			}
		}
		return sInstance;
	}

	private MusicImageLoader() {
		debuginfo("MusicImageLoader constructor called.");
		mCallbackReferences = new HashMap<String, WeakReference<MusicImageCallback>>();
		mLoadFutureReferences = new HashMap<String, WeakReference<Future<String>>>();
		mExecutorService = MusicImageHelper.newCachedThreadPoolExecutor();
		mImageCache = new MusicImageCache();
	}
	
	// 把iamgeView跟远程bitmap绑在一个，但是标记位先把imageView的图片设为预加载的图片。等绑定的图片生成后再替换。找一张预加载的default图。
	
	public static interface ImageCallback {
		  public void onLoadFromDisk(final String tag, final Bitmap bitmap);
	}
	
	
	/**
	 * Decode the image file and cache the bitmap with specific tag.
	 * 
	 * @param tag
	 *            Tag of bitmap
	 * @param path
	 *            Image file path
	 */
	public synchronized void cacheImage(String tag, String path) {
		// A failed decode leaves the cache untouched, so any existing entry for the tag stays.
		Bitmap bitmap = MusicImageHelper.decodeOptimized(path);
		if(bitmap != null) {
			LogUtil.i(TAG, "cacheImage, key="+ tag +", path="+ path +", bitmap="+ bitmap.hashCode() );
			mImageCache.put(tag, bitmap);
		}
	}
	
	/**
	 * Get default bitmap, decoding and caching it if it is not cached yet.
	 * 
	 * @return  Default bitmap.
	 */
	public Bitmap getDefaultImage() {
	    // The unlocked read keeps a cache hit cheap. Two threads that both miss each decode and
	    // put in turn, and the later put replaces the earlier one.
	    Bitmap bitmap = mImageCache.get(DEFAULT_ALBUM_IMAGE_KEY);
	    if(bitmap == null) {
	        synchronized(this) {
	            bitmap = MusicImageHelper.decodeOptimized(R.drawable.icon_cover_small);
	            if(bitmap != null) {
	                debuginfo("getDefaultImage cache bitmap="+ bitmap.hashCode());
	                mImageCache.put(DEFAULT_ALBUM_IMAGE_KEY, bitmap);
	            }
	        }
	    }
	    
	    return bitmap;
	}
	
	public Bitmap getDefaultNotificationImage() {
		Bitmap bitmap = mImageCache.get(DEFAULT_NOTIFICATION_IMAGE_KEY );
		if(bitmap == null) {
			synchronized(this) {
				bitmap = MusicImageHelper.decodeOptimized(R.drawable.bt_notificationbar_logo);
				if(bitmap != null) {
					debuginfo("getDefaultImage cache bitmap="+ bitmap.hashCode());
					mImageCache.put(DEFAULT_NOTIFICATION_IMAGE_KEY, bitmap);
				}
			}
		}
		
		return bitmap;
	}
	
	public Bitmap getDefaultPlayImage() {
		Bitmap bitmap = mImageCache.get(DEFAULT_PLAY_ALBUM_IMAGE_KEY);
		if(bitmap == null) { 
			synchronized(this) {
				// Unlike the other default getters, a failed decode here is logged as an error.
				bitmap = MusicImageHelper.decodeOptimized(R.drawable.default_album_playing);
				if(bitmap != null) {
					debuginfo("getDefaultImage cache bitmap="+ bitmap.hashCode());
					mImageCache.put(DEFAULT_PLAY_ALBUM_IMAGE_KEY, bitmap);
				} else {
				    LogUtil.e(TAG, "bitmap is null");
				}
			}
		}
		return bitmap;
	}
	
	/*
	 * for playui,to show default picture.
	 */
    public Bitmap getDefaultImageOnPlayUi() {
            // Same drawable as getDefaultImage, cached under its own key, so the play UI gets a
            // separate Bitmap instance.
            Bitmap bitmap = mImageCache.get(DEFAULT_ALBUM_IMAGE_KEY_PLAY_UI);
            if(bitmap == null) {
                    synchronized(this) {
                            bitmap = MusicImageHelper.decodeOptimized(R.drawable.icon_cover_small);
                            if(bitmap != null) {
                                    mImageCache.put(DEFAULT_ALBUM_IMAGE_KEY_PLAY_UI, bitmap);
                            }
                    }
            }
            
            return bitmap;
    }
	
	/**
	 * only get disk image,may decode image file very slowly.
	 */
    public Bitmap getDiskImage(final String artistName, final String albumName, String songName, String from) {
        debuginfo("getDiskImage artist=" + artistName + " album=" + albumName + " --->from=" + from);
        Bitmap bitmap = null;
        if (bitmap == null) {
            // Reads from disk on every call without checking memory first. A successful decode is
            // stored under the three-part track tag, where getImageFromCache and the ImageView
            // loader look for it.
            String imagePath = getDiskImagePath(artistName, albumName);
            debuginfo("getDiskImage bitmap fro cache is null, check disk imagePath=" + imagePath);
            if (!StringUtils.isEmpty(imagePath)) {
	            bitmap = MusicImageHelper.decodeOptimized(imagePath);
            }
            
            if(bitmap != null) {
                debuginfo("getDiskImage disk image found ,cache the bitmap=" + bitmap);
                String tag = MusicImageHelper.createImageTag(artistName, albumName, songName);
                mImageCache.put(tag, bitmap);
            }
        }
        return bitmap;
    }
	
	/**
	 * only get disk image; the bitmap is put in the memory cache only if addToMemory is set.
	 */
    public Bitmap getDiskImage(final String artistName, final String albumName, String songName, String from, boolean addToMemory) {
        // Same disk lookup, but the memory cache is written only when addToMemory is true.
        debuginfo("getDiskImage artist=" + artistName + " album=" + albumName + " --->from=" + from);
        Bitmap bitmap = null;
        if (bitmap == null) {
            String imagePath = getDiskImagePath(artistName, albumName);
            debuginfo("getDiskImage bitmap fro cache is null, check disk imagePath=" + imagePath);
            if (!StringUtils.isEmpty(imagePath)) {
            	bitmap = MusicImageHelper.decodeOptimized(imagePath);
            }
            
            if(bitmap != null) {
                debuginfo("getDiskImage disk image found ,cache the bitmap=" + bitmap);
                if(addToMemory) {
                    String tag = MusicImageHelper.createImageTag(artistName, albumName, songName);
                    mImageCache.put(tag, bitmap);
                }
            }
        }
        return bitmap;
    }
    
    public Bitmap getImageFromCache(String artist, String album, String track) {
        String tag = MusicImageHelper.createImageTag(artist, album, track);
        
        // The loader lock is held across the disk fallback, so a slow decode here blocks other
        // synchronized members such as cacheImage and release. A live cached bitmap is returned as
        // is; a cleared or recycled one, or no entry at all, falls back to getDiskImage, which
        // caches the result again.
        synchronized(this) {
            Bitmap bitmap = null;
            
            SoftReference<Bitmap> sr = mImageCache.getReference(tag);
            if(sr != null) {
                // try get caches
                bitmap = sr.get();
                if (bitmap == null || bitmap.isRecycled()) {
                    LogUtil.i(TAG, "get(), cache's Bitmap is recyled, need to create, key="+ tag);
                    bitmap = getDiskImage(artist, album, track, "MusicImageLoader.getImageFromCache()");
                }
            } else {
                bitmap = getDiskImage(artist, album, track, "MusicImageLoader.getImageFromCache()");
            }
            return bitmap;
        }
    }
	
	public Bitmap getImageFromMemCache(String artist, String album, String track) {
		String tag = MusicImageHelper.createImageTag(artist, album, track);
		
		Bitmap bitmap = null;
		
		synchronized(this) {
			// Memory only: the referent is returned without the recycled check and without any
			// disk access, so the result can be null or a recycled bitmap.
			SoftReference<Bitmap> sr = mImageCache.getReference(tag);
			if(sr != null) {
				// try get caches
				bitmap = sr.get();
			}
		}
		
		LogUtil.i(TAG, "getImageFromCache(), key="+ tag +", bitmap="+ bitmap);
		
		return bitmap;
	}
	
    public Bitmap getImageFromCache(final String artist, final String album, final String track, final ImageCallback callback) {
        final String tag = MusicImageHelper.createImageTag(artist, album, track);
        
        Bitmap bitmap = null;
        
        // With a live cached bitmap, it is returned and the callback is never called. Otherwise a
        // plain thread reads from disk and calls onLoadFromDisk on that background thread, with
        // null if nothing decodes. The return value is then whatever the reference held: null or a
        // recycled bitmap.
        synchronized(this) {
            SoftReference<Bitmap> sr = mImageCache.getReference(tag);
            if(sr != null) {
                // try get caches
                bitmap = sr.get();
                if (bitmap == null || bitmap.isRecycled()) {
                    LogUtil.i(TAG, "get(), cache's Bitmap is recyled, need to create, key="+ tag);
                    
                    new Thread() {
                        public void run() {
                            Bitmap bitmap = getDiskImage(artist, album, track, "MusicImageLoader.getImageFromCache()");
                            if(callback != null) {
                                callback.onLoadFromDisk(tag, bitmap);
                            }
                        }
                    }.start();
                }
            } else {
                
                new Thread() {
                    public void run() {
                        Bitmap bitmap = getDiskImage(artist, album, track, "MusicImageLoader.getImageFromCache()");
                        if(callback != null) {
                            callback.onLoadFromDisk(tag, bitmap);
                        }
                    }
                }.start();
                
            }
        }
        
        LogUtil.i(TAG, "getImageFromCache(), key="+ tag +", bitmap="+ bitmap);
        
        return bitmap;
    }
	
	/**
	 * If the bitmap is cached in memory cache, return it, or else return null.
	 * 
	 * @param artist
	 *            Artist name
	 * @param album
	 *            Album name
	 * @return Specific bitmap item if have been exist in cache.
	 */
	@Deprecated
	public Bitmap getImage(String artist, String album) {
		return getImage(artist, album, "");
	}
	
	/**
	 * If the bitmap is cached in memory cache, return it, or else return
	 * null.
	 * 
	 * @param artist
	 *            Artist name
	 * @param album
	 *            Album name
	 * @param from
	 *            Function where call the method
	 * @return Specific bitmap item if have been exist in cache.
	 */
	@Deprecated
	public Bitmap getImage(String artist, String album, String from) {
		// Uses the two-part artist/album tag, not the three-part track tag the other lookups use,
		// so it only finds bitmaps cached under the two-part form.
		String tag = MusicImageHelper.createImageTag(artist, album);
		Bitmap bitmap = mImageCache.get(tag);
		if(bitmap != null) {
			LogUtil.d(TAG, "getImage artist=" + artist + " album=" + album + " key="+ tag +" bitmap="+ bitmap +" from="+ from );
		} else {
			debuginfo("getImage artist=" + artist + " album=" + album + " key="+ tag +" bitmap="+ bitmap +" from="+ from );
		}
		return bitmap;
	}

	/**
	 * completely clean memory cache.
	 */
	private void releaseImageCache() {
		mImageCache.clearAll();
		// After this the instance must not be used; release() also clears sInstance so getInstance
		// builds a new loader.
		mImageCache = null;
	}
	
	/**
	 * @param artist
	 * @param album
	 * @return file path in local disk.
	 */
	public String getDiskImagePath(String artist, String album) {
		if (MusicImageHelper.isNoSDCard()) {
			return null;
		}
		MusicDebug.startRecord("MusicImageLoader.getDiskImagePath()");
		// The album image is tried first, with the artist image as fallback. Example: an artist
		// with no saved album cover but a saved artist picture gives the artist picture path.
		// Returns null when there is no SD card.
		String filepath = MusicImageHelper.getAlbumLargeImagePath(artist, album);
		
		if (StringUtils.isEmpty(filepath)) {
			filepath = MusicImageHelper.getArtistLargeImagePath(artist);
		}
		
		MusicDebug.endRecord("MusicImageLoader.getDiskImagePath()");
		debuginfo("getDiskImagePath path="+ filepath);
		return filepath;
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the loader.
	 * getInstance() must therefore first run on a thread that has a Looper. MSG_LOAD_DONE drops
	 * the callback, and codes other than the three MSG_LOAD_ codes handled here are ignored.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message message) {
			final int what = message.what;
			// arg1 is only logged. obj must be a MusicImageInfo or null; any other type throws
			// ClassCastException on the handler thread.
			final int errorCode = message.arg1;
			final MusicImageInfo item = (MusicImageInfo)message.obj;
			
			LogUtil.d(TAG, "handleMessage what="+ what +" errorCode="+ errorCode +" item="+ item);

			if (what == MusicImageConfig.MSG_LOAD_SUCCESS) {
				
				notifyLoadSuccess(item);
				
			} else if (what == MusicImageConfig.MSG_LOAD_FAILED) {
				
				notifyLoadFailed(item);
				
			} else if (what == MusicImageConfig.MSG_LOAD_DONE) {
				
				emptyData(item);
				
			}
			
		}
	};
	
	/**
	 * Does not remove the callback; only the MSG_LOAD_DONE message does that. The key is the tag
	 * fixed at construction.
	 */
	private void notifyLoadSuccess(final MusicImageInfo item) {
		if(item == null) {
			return ;
		}
		final MusicImageCallback callback = getCallback(item.getOriginImageTag());
		if (null != callback) {
            LogUtil.d("notifyLoadSuccess tag=" + item.getImageTag() + " item.localpath=" + item.getLocalPath());
            // Runs on the handler's thread. It passes the info's localPath as the image path and
            // reports the current artist, album and track, which can differ from those built into
            // the origin tag.
            callback.onImageLoadSuccess(item.getOriginImageTag(), item.getArtistName(), item.getAlbumName(), item.getTrackName(), item.getLocalPath(), null);
		}
	}
	
	private void notifyLoadFailed(final MusicImageInfo item) {
		if(item == null) {
			return ;
		}
		final MusicImageCallback callback = getCallback(item.getOriginImageTag());
		if (null != callback) {
			LogUtil.d("notifyLoadFailed tag=" + item + " item=" + item);
			callback.onImageLoadFailed(item.getOriginImageTag(), item.getArtistName(), item.getAlbumName(), item.getTrackName(), "image for " + item.getArtistName() + " " + item.getTrackName() + " load failed. ", null);
		}
	}
	
	/**
	 * shutdown threadpool and release imagecache as well.
	 */
	public synchronized void release() {
		if (mExecutorService != null) {
			// shutdown() lets tasks already submitted run but accepts no new ones. The field is
			// nulled so the next request builds a new pool.
			mExecutorService.shutdown();
			mExecutorService = null;
		}
		releaseImageCache();
		sInstance = null;
	}

	private void ensureExecutorService() {
		if (mExecutorService == null || mExecutorService.isShutdown()) {
			mExecutorService = MusicImageHelper.newCachedThreadPoolExecutor();
		}
	}
	
	/**
	 * Returns without calling the callback when info or callback is null or when there is no SD
	 * card.
	 */
	public void loadImage(BaiduMp3MusicFile info, boolean isOnline, boolean createIfNotExist, boolean isPromptlyLoad, MusicImageCallback callback) {
	    LogUtil.i(TAG, "loadImage, info="+ info );
		if(info == null) {
			return ;
		}
		if(MusicImageHelper.isNoSDCard()) {
			return ;
		}
		if(callback == null) {
			return ;
		}
		if(info == null) {
			return ;
		}
		
		addTask(new MusicImageInfo(info, isOnline), callback, createIfNotExist, isPromptlyLoad);
	}
    
    public void loadImageNoCache(String artist, String album, long songId, boolean isOnline, MusicImageCallback callback) {
        
    }
	
	private void addTask(MusicImageInfo info, MusicImageCallback callback, boolean createIfNotExist, boolean isPromptlyLoad) {
		debuginfo("addTask task info="+ info );
		// The order matters. The old future is cancelled before the new one is submitted, because
		// both share the image tag and addFuture overwrites that entry; cancelling afterwards
		// would stop the new task. The callback is added last. When this runs on the handler's own
		// thread, result messages cannot be handled before it returns, so the callback is in place
		// in time.
		ensureExecutorService();
		
		stopOldTask(info);
		
		startNewTask(info, createIfNotExist, isPromptlyLoad);
		
		addCallback(info, callback);
	}
	
	/**
	 * stop the running task for the same image
	 * 
	 * @param info
	 */
	private void stopOldTask(MusicImageInfo info) {
		WeakReference<Future<String>> futureRef = mLoadFutureReferences.get(info.getImageTag());
		if (futureRef != null) {
			Future<String> loadFuture = futureRef.get();
			if (loadFuture != null) {
				// cancel(true) interrupts the worker if it has started. A future that is already
				// finished, or whose reference was cleared, makes this a no-op.
				loadFuture.cancel(true);
			}
		}
	}
	
	/**
	 * check if current runnable is start or not, in case of we don't add duplicate
	 * task.
	 * 
	 * @param info
	 * @return
	 */
	private boolean isRunning(MusicImageInfo info) {
		if (mLoadRunnable != null) {
			return mLoadRunnable.isRunning(info);
		}
		return false;
	}

	private void startNewTask(MusicImageInfo info, boolean requireCreate, boolean isPromptlyLoad) {
	    debuginfo("startNewTask start LoadRunnable.");
		MusicImageRunnable newTask = new MusicImageRunnable(mHandler, info, requireCreate, isPromptlyLoad);
		Future<String> future = mExecutorService.submit(newTask);
		addFuture(info.getImageTag(), future);
		// Replaces the reference to the previous runnable without stopping it.
		mLoadRunnable = newTask;
	}

	private void addFuture(String requestId, Future<String> future) {
		mLoadFutureReferences.put(requestId,
				new WeakReference<Future<String>>(future));
	}

	private boolean addCallback(MusicImageInfo info, MusicImageCallback callback) {
		boolean replace = false;
		String key = info.getOriginImageTag();
		debuginfo("addCallback key="+ key +" callback="+ callback );
		// A live callback already under the key is kept and the new one is dropped, so a second
		// request for the same song while the first is pending notifies only the first caller.
		// Returns true only when a cleared weak entry was overwritten.
		if(containsCallback(key)) {
			debuginfo("addCallback callback is already in" );
		} else {
			if(mCallbackReferences.put(key, new WeakReference<MusicImageCallback>(callback) ) != null) {
				replace = true;
			}
		}
		return replace;
	}
	
    private boolean containsCallback(String requestId) {
        WeakReference<MusicImageCallback> callbacker = mCallbackReferences
                .get(requestId);
        return callbacker != null && callbacker.get() != null;
    }

    private MusicImageCallback getCallback(String requestId) {
    	debuginfo("getCallback key=" + requestId);
        WeakReference<MusicImageCallback> callbacker = mCallbackReferences
                .get(requestId);
        return callbacker == null ? null : callbacker.get();
    }

    public static String createImageTag(String artistName, String albumName) {
        return MusicImageHelper.createImageTag(artistName, albumName);
    }
    
    /*
     * consume the callback
     * @param item
     */
    private void emptyData(MusicImageInfo info) {
    	// Removes the entry whether or not a callback is still present. Unlike the notify methods,
    	// this needs a non-null info.
    	mCallbackReferences.remove(info.getOriginImageTag());
    	LogUtil.d(TAG, "emptyData, info="+ info);
    }
    
    public void loadImage(String artist, String album, String track, ImageView imageView) {
        String key = MusicImageHelper.createImageTag(artist, album, track);
        
        // A live cached bitmap is set on the view at once. Otherwise, unless the view already has
        // a task for this key, a new task is bound to the view through a placeholder showing the
        // default playing image. Because it touches the view, this must run on the UI thread.
        SoftReference<Bitmap> sr = mImageCache.getReference(key);
        if(sr != null) {
            Bitmap bitmap = sr.get() ;
            if(bitmap != null && !bitmap.isRecycled()) {
                imageView.setImageBitmap(bitmap);
                return ;
            }
        }
        
        if(cancelPotentialWork(key, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            Drawable drawable = TingApplication.getAppContext().getResources().getDrawable(R.drawable.default_album_playing);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(new Drawable[] { drawable }, task);
            imageView.setImageDrawable(asyncDrawable);
            
            // The parameter order must match the indexes read in doInBackground: key, artist,
            // album, track.
            task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, key, artist, album, track);
        }
    }
    
    public static boolean cancelPotentialWork(Object data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        
        // Returns false only when the view's current task has this same key. The task sets its key
        // inside doInBackground, so a task still in the queue has a null key and is cancelled even
        // for the same data. Example: a list row rebound to a different track cancels its old task
        // and starts a new one.
        if (bitmapWorkerTask != null) {
            final String taskKey = bitmapWorkerTask.key;
            // If taskKey is not yet set or it differs from the new data
            if (taskKey == null || StringUtils.isEmpty(taskKey) || !taskKey.equals(data)) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }
    
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
       if (imageView != null) {
           // The task is found through the view's current drawable; once the decoded bitmap
           // replaces the placeholder, no task is linked to the view.
           final Drawable drawable = imageView.getDrawable();
           if (drawable instanceof AsyncDrawable) {
               final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
               return asyncDrawable.getBitmapWorkerTask();
           }
        }
       return null;
    }
    
    private class BitmapWorkerTask extends AsyncTask<Object, Void, BitmapDrawable> {
        private String key;
        /**
         * Weak, so a pending task does not keep the view reachable.
         */
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        // Decode image in background.
        @Override
        protected BitmapDrawable doInBackground(Object... params) {
           // Set on the worker thread, which is why a queued task still has a null key.
           key = params[0].toString();
           String artist = params[1].toString();
           String album = params[2].toString();
           String track = params[3].toString();
           Bitmap bitmap = getDiskImage(artist, album, track, "MusicImageLoader.getImageFromCache()");
           // Null when nothing decodes, in which case onPostExecute leaves the placeholder in
           // place.
           return (bitmap != null ? new BitmapDrawable(bitmap) : null);
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(BitmapDrawable value) {
           if (value != null) {
               final ImageView imageView = getAttachedImageView();
               if (imageView != null) {
                   imageView.setImageDrawable(value);
               }
           }
        }
        
        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
            
            // The view may have been bound to another task since this one started, for example a
            // reused list row. Only the task that the view's current drawable points to may set
            // the image.
            if (this == bitmapWorkerTask) {
               return imageView;
            }

            return null;
        }
    }
    
    /**
     * A one-layer placeholder that links back to its task weakly, so the view's drawable can
     * identify the task without keeping it alive.
     */
    private static class AsyncDrawable extends TransitionDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;
        
        public AsyncDrawable(Drawable[] layers, BitmapWorkerTask bitmapWorkerTask) {
            super(layers);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }
        
        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
     }
}
