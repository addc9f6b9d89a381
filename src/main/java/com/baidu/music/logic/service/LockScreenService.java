/*
 * Opens the lock-screen activity each time the screen turns off, unless a phone call is in
 * progress, for as long as the service runs. onCreate registers a screen-off receiver on the
 * application context at the highest priority and starts call-state listening; onDestroy undoes
 * both. The phone listener writes the in-call flag from call-state changes, and the screen
 * receiver reads it before launching the activity.
 */
package com.baidu.music.logic.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.ui.splash.LockScreenActivity;

public class LockScreenService extends Service {
	
	private static final String TAG = "LockScreenService";
	private ScreenReceiver mScreenReceiver;
	/**
	 * Created lazily and kept, so the same instance handed to listen() can later be passed again
	 * with LISTEN_NONE to stop updates.
	 */
	private TingPhoneStateListener mPhoneStateListener;
	// 是否正在通话
	private boolean mIsInCalling;

	/**
	 * 开启来电监听
	 */
	private void enablePhoneStateListener() {		
		if(mPhoneStateListener == null) {
			mPhoneStateListener = new TingPhoneStateListener();
		}
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * 停止电话检测
	 */
	private void disablePhoneStateListener() {	
		// If the listener was never created nothing was subscribed, so there is nothing to stop.
		if(mPhoneStateListener != null) {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}


	class ScreenReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			LogUtil.d(TAG, "action is " + action);
			// While ringing or off-hook the lock screen is not started, so it does not come up
			// over a call.
			if(!mIsInCalling) {
				final Intent intent2lock = new Intent(context, LockScreenActivity.class);
				// The context here is not an activity, and starting an activity from a
				// non-activity context requires FLAG_ACTIVITY_NEW_TASK.
				intent2lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent2lock.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				context.startActivity(intent2lock);		
			}
			abortBroadcast();
		}
	}
	
	class TingPhoneStateListener extends PhoneStateListener { 

        @Override
        public void onCallStateChanged(int state, String incomingNumber) { 
            // Ringing and off-hook both count as being in a call; only idle clears the flag.
            switch (state) { 
                case TelephonyManager.CALL_STATE_IDLE:      //无任何状态
                	mIsInCalling = false;
                    break; 
                case TelephonyManager.CALL_STATE_OFFHOOK:   //接起电话
                	mIsInCalling = true;
                    break; 
                case TelephonyManager.CALL_STATE_RINGING:   //来电
                	mIsInCalling = true;
                    break; 
                   default: 
                    break;
        	}
        	super.onCallStateChanged(state, incomingNumber); 
        } 
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Started-only service: returning null refuses any binding.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.d(TAG, "lock screen service started.");
		final IntentFilter theFilter = new IntentFilter();
		/** System Defined Broadcast */
		theFilter.addAction(Intent.ACTION_SCREEN_OFF);

		mScreenReceiver = new ScreenReceiver();
		// The highest priority puts this receiver first among ordered receivers of the same
		// action.
		theFilter.setPriority(Integer.MAX_VALUE);
		getApplicationContext().registerReceiver(mScreenReceiver , theFilter);
		
		enablePhoneStateListener();
	}
	
	@Override
	public void onDestroy() {
		LogUtil.d(TAG, "lock screen service stopped.");
		// Must use the application context that onCreate registered on, since the registration
		// belongs to that context.
		getApplicationContext().unregisterReceiver(mScreenReceiver);
		disablePhoneStateListener();
		super.onDestroy();
	}

}
