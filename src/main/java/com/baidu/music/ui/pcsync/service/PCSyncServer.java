package com.baidu.music.ui.pcsync.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.ui.pcsync.control.PCSyncController;

/**
 * Keeps the PC sync controller alive while the sync screen is bound to it; the binder hands the
 * controller out. The sync server stops with the service.
 */
public class PCSyncServer extends Service {
	private static final String TAG = PCSyncServer.class.getSimpleName();

	private PCSyncController mController;
	private final PcSyncBinder mBinder = new PcSyncBinder();

	public class PcSyncBinder extends Binder {
		public PCSyncController getPcSynccontroller() {
			return mController;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mController = new PCSyncController();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs until the sync screen stops it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.d(TAG, "onDestroy, stopping the sync server");
		mController.stop();
	}
}
