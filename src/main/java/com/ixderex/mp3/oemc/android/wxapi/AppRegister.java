/*
 * Registers WXUtil's app id with the WeChat SDK each time this receiver gets a broadcast, without
 * looking at the intent.
 */
package com.ixderex.mp3.oemc.android.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final IWXAPI api = WXAPIFactory.createWXAPI(context, null);	
		api.registerApp(WXUtil.APPID);
	}
}
