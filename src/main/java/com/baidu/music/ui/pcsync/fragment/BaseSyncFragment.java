package com.baidu.music.ui.pcsync.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.ui.pcsync.CustomRunnable;
import com.baidu.music.ui.pcsync.control.PCSyncController;

/**
 * Base of the PC sync screens: holds the sync controller (null until the sync service is
 * connected) and runs work so that a failure does not end the screen.
 */
public class BaseSyncFragment extends Fragment {

	private PCSyncController mSyncController;

	public void setPCSyncController(PCSyncController controller) {
		mSyncController = controller;
	}

	protected PCSyncController getSyncController() {
		return mSyncController;
	}

	/**
	 * Runs r and returns its result; anything it throws is logged and gives null.
	 */
	protected <T> T runInBox(CustomRunnable<T> r) {
		try {
			return r.run();
		} catch (Throwable t) {
			LogUtil.e(getClass().getSimpleName(), "runInBox", t);
			return null;
		}
	}

	/**
	 * Runs r on the UI thread; dropped when the fragment is no longer attached.
	 */
	protected void runOnUiThread(Runnable r) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(r);
		}
	}

	protected void debug(String msg) {
		LogUtil.d(getClass().getSimpleName(), msg);
	}
}
