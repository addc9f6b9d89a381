/*
 * Receives callbacks from the WeChat SDK. onCreate and onNewIntent pass the incoming intent to
 * IWXAPI.handleIntent, which calls back onReq for requests coming from WeChat and onResp for the
 * outcome of a share sent by WXUtil. A successful response shows a toast and posts message 1 to a
 * static handler. That handler logs a share statistic from the share type and target that
 * WXUtil.shareToWX left in its static fields.
 */
package com.ixderex.mp3.oemc.android.wxapi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.ui.BaseMusicActicity;
import com.baidu.music.ui.UIMain;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.ixderex.mp3.oemc.android.TingApplication;

public class WXEntryActivity extends BaseMusicActicity implements IWXAPIEventHandler{
	
	private IWXAPI api;
	private static Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Both values are static state written by WXUtil.shareToWX before it sends, so
				// they describe the latest share.
				if (WXUtil.WXTYPE.equals(WXObj.WXType.WX_GOODVOICE_RESULT)
						|| WXUtil.WXTYPE.equals(WXObj.WXType.WX_GOODVOICE_lIST)) {
					if (WXUtil.WX_SHARE_TO_TYPE == WXUtil.WXShareTo.WX_SHARE_TO_FRIENDS) {
						LogController.createInstance(
								TingApplication.getAppContext()).pvListClicked(
								"cvgpy");
						LogUtil.v("朋友圈分享成功");
					} else {
						LogController.createInstance(
								TingApplication.getAppContext()).pvListClicked(
								"cvgwx");
						LogUtil.v("微信分享成功");
					}
				}
			}
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		api = WXAPIFactory.createWXAPI(this, WXUtil.APPID, true);
		api.registerApp(WXUtil.APPID);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        api.handleIntent(getIntent(), this);		
		finish();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// setIntent is needed because onReq reads getIntent() extras; without it a reused instance
		// would store the extras of the earlier intent.
		setIntent(intent);
        api.handleIntent(intent, this);
	}
	
	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
		// 微信请求获取消息
		case 3:
			// Saved for WXUtil.getTransaction, so a later shareToWX with WXEVENT_FROM_WX answers
			// this request using its transaction.
			WXUtil.bundle = getIntent().getExtras();
			Intent intent = new Intent(this, UIMain.class);
			startActivity(intent);
			finish();
			break;
		// 微信请求显示消息
		case 4:
			WXMediaMessage msg = ((ShowMessageFromWX.Req)req).message;
			WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;			

			String extInfo = obj.extInfo;
			Uri.parse(extInfo);
			
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		String str = "";
		switch (resp.errCode) {
		case 0:
			str = "分享成功";
			// Only errCode 0 triggers the statistic; cancel (-2) and every other code only choose
			// the toast text.
			handler.sendEmptyMessage(1);
			break;
		case -2:
			str = "取消分享";
			break;
		case -1:
			str = "分享失败";
			break;
		case -4:
			str = "分享失败";
			break;
		case -3:
			str = "分享失败";
			break;	
		case -5:
			str = "分享失败";
			break;
		default:
			str = "分享失败";
			break;
		}

		ToastUtils.showLongToast(getApplicationContext(), str);
	}
}
