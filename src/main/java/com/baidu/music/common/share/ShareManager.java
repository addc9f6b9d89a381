package com.baidu.music.common.share;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.baidu.music.common.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Queue of share items, sent on a worker thread. The share screen adds one item, then starts the
 * sending for the site it shares to and waits for the result message.
 */
public class ShareManager {
	private static final String IMAGE_NAME = "share.jpg";

	private static ShareManager mInstance = null;

	private final List<ShareItem> mQueue = new ArrayList<ShareItem>();
	private ShareThread mThread;

	/**
	 * One text, with an image or without, and the names of the sites it goes to.
	 */
	public static class ShareItem {
		private final String mText;
		private final Bitmap mImage;
		private final List<String> mBlogs = new ArrayList<String>();

		public ShareItem(String text) {
			this(text, null);
		}

		public ShareItem(String text, Bitmap image) {
			mText = text;
			mImage = image;
		}

		/**
		 * Adds a site by its name; an item is only sent to the sites it names.
		 */
		public void addBlog(String name) {
			if (!mBlogs.contains(name)) {
				mBlogs.add(name);
			}
		}
	}

	/**
	 * The obj of the result message.
	 */
	public static class CallbackMessageInfo {
		/**
		 * The bits (WebsiteManager.SITE_IDS) of the sites that took the share; 0 when none did.
		 */
		public int SuccessTag;
	}

	public static synchronized ShareManager getInstance() {
		if (mInstance == null) {
			mInstance = new ShareManager();
		}
		return mInstance;
	}

	public void addShareItem(ShareItem item) {
		synchronized (mQueue) {
			mQueue.add(item);
		}
	}

	/**
	 * Takes the queued items and sends each to the site at websiteIndex (WebsiteManager order) on
	 * a worker thread. Then what is sent to handler with arg1 the result of the last share (a
	 * Website.SHARE_ code; the last failure if any failed) and obj a CallbackMessageInfo.
	 */
	public synchronized void startShareTest(Handler handler, int what, int websiteIndex) {
		List<ShareItem> items;
		synchronized (mQueue) {
			items = new ArrayList<ShareItem>(mQueue);
			mQueue.clear();
		}
		mThread = new ShareThread(items, handler, what, websiteIndex);
		mThread.start();
	}

	/**
	 * Stops the sending: the queue is dropped and no result message is sent.
	 */
	public synchronized void stopThread() {
		synchronized (mQueue) {
			mQueue.clear();
		}
		if (mThread != null) {
			mThread.mStopped = true;
			mThread.interrupt();
			mThread = null;
		}
	}

	private static byte[] toJpeg(Bitmap image) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static class ShareThread extends Thread {
		private final List<ShareItem> mItems;
		private final Handler mHandler;
		private final int mWhat;
		private final int mWebsiteIndex;
		private volatile boolean mStopped = false;

		ShareThread(List<ShareItem> items, Handler handler, int what, int websiteIndex) {
			mItems = items;
			mHandler = handler;
			mWhat = what;
			mWebsiteIndex = websiteIndex;
		}

		@Override
		public void run() {
			Website website = WebsiteManager.getInstance().getWebsite(mWebsiteIndex);
			CallbackMessageInfo info = new CallbackMessageInfo();
			int result = Website.SHARE_FAILED;
			int lastFailure = 0;
			for (ShareItem item : mItems) {
				if (mStopped) {
					return;
				}
				if (website == null || !item.mBlogs.contains(website.getName())) {
					continue;
				}
				if (item.mImage != null && !item.mImage.isRecycled()) {
					result = website.shareImage(item.mText, IMAGE_NAME, toJpeg(item.mImage));
				} else {
					result = website.shareTextMessage(item.mText);
				}
				LogUtil.d("ShareManager share to " + website.getName() + " result=" + result);
				if (result == Website.SHARE_OK) {
					info.SuccessTag |= WebsiteManager.mapWebsiteNameToBit(website.getName());
				} else {
					lastFailure = result;
				}
			}
			if (mStopped) {
				return;
			}
			Message msg = mHandler.obtainMessage(mWhat, lastFailure != 0 ? lastFailure : result, 0, info);
			mHandler.sendMessage(msg);
		}
	}
}
