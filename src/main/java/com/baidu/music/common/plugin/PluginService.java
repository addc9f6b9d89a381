/*
 * Bound service that gives plugin clients a PluginBinder and keeps that binder supplied with the
 * player service. onCreate initializes the player controller and binds to the player.
 * onServiceConnected pushes the interface into the binder, and onBind pushes it again when it is
 * already present. onDestroy unbinds.
 */
package com.baidu.music.common.plugin;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteCallbackList;

import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.service.IMusicPlayService;

public class PluginService extends Service implements ServiceConnection {

	/**
	 * Static so that every PluginBinder registers into one shared list of plugin callbacks.
	 */
	public final static RemoteCallbackList<PluginCallback> mCallbacks = new RemoteCallbackList<PluginCallback>();
	private IMusicPlayService mService;
	private MusicUtils.ServiceToken mServiceToken;
	PluginBinder pluginBinder = new PluginBinder();
	
	@Override
	public IBinder onBind(Intent intent) {
		if(mService != null){
			pluginBinder.setPlayService(mService);
		}
		
		return pluginBinder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		MusicPlayServiceController.getInstance().init(getApplication());
		
		bindPlayService();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		unBindPlayService();
	}
	
	private void bindPlayService(){
		mServiceToken = MusicUtils.bindToServiceWidget(this, this);
	}
	
	private void unBindPlayService(){
		if (mServiceToken != null) {
			MusicUtils.unbindFromService(mServiceToken);
			// Clearing the token makes a repeated unbind call a no-op.
			mService = null;
			mServiceToken = null;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMusicPlayService.Stub.asInterface(service);
		
		pluginBinder.setPlayService(mService);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

}
