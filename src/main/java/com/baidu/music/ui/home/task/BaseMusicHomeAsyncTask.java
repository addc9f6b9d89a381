/*
 * Base for home-screen background tasks that finish by handing a Bundle to an AsyncTaskCallback,
 * tagged with the task's type. Subclasses override doInBackground. The final onPostExecute passes
 * the result to onActionComplete, which calls the callback only if stop() has not been called and
 * the weakly held callback still exists.
 */
package com.baidu.music.ui.home.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.baidu.music.common.task.AsyncTaskCallback;
import com.baidu.music.common.utils.LogUtil;

import java.lang.ref.WeakReference;

public abstract class BaseMusicHomeAsyncTask extends
		AsyncTask<Void, Void, Bundle> {

	protected static final boolean DEBUG = true;

	/**
	 * Set by stop() and read in onActionComplete; volatile so that a stop from another thread is
	 * seen.
	 */
	private volatile boolean mCancelled;

	private Context mContext;

	private int mType;

	/**
	 * Weak reference, so a pending task does not keep its callback alive; if the callback has been
	 * collected, the result is dropped.
	 */
	private WeakReference<AsyncTaskCallback> mCallbackReference;

	protected void log(String info) {
		if (DEBUG) {
			LogUtil.d(getClass().getSimpleName(), info);
		}
	}

	public BaseMusicHomeAsyncTask(Context context, int type,
			AsyncTaskCallback callback) {
		super();
		mContext = context;
		mType = type;
		mCancelled = false;
		mCallbackReference = new WeakReference<AsyncTaskCallback>(callback);
	}

	public final void stop() {
		mCancelled = true;
		if (mCallbackReference != null) {
			mCallbackReference.clear();
		}
		mCallbackReference = null;
		cancel(true);
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Bundle doInBackground(Void... params) {
		return new Bundle();
	}

	@Override
	protected final void onPostExecute(Bundle result) {
		super.onPostExecute(result);
		onActionComplete(result);
	}

	protected final Context getContext() {
		return mContext;
	}

	protected final int getType() {
		return mType;
	}

	private final void onActionComplete(Bundle data) {
		if (!mCancelled && mCallbackReference != null) {
			final AsyncTaskCallback callback = mCallbackReference.get();
			if (callback != null) {
				// Anything the callback throws is caught and printed, so it does not propagate out
				// of onPostExecute.
				try {
					callback.onTaskComplete(mType, null, data);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}
}
