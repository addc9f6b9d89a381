/*
 * Builds and sends share messages to WeChat through one IWXAPI kept in a static field, created by
 * the lazily built singleton that ins returns. shareToWX validates the item and runs checkWXAPP,
 * then picks a media object and thumbnail by shareType. It then either sends a new request or
 * answers a pending WeChat request whose transaction comes from the bundle stored by
 * WXEntryActivity. It also records the share type and target in static fields that
 * WXEntryActivity's handler reads after a successful response.
 */
package com.ixderex.mp3.oemc.android.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.ui.goodvoice.share.VoiceShareConfig;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.ixderex.mp3.oemc.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WXUtil {

	public interface WXShareTo {
		/** 朋友圈 */
		public static final int WX_SHARE_TO_FRIENDS = 1;

		/** 微信 */
		public static final int WX_SHARE_TO_WX = 0;
	}
	
	public interface WXState {
		/** 微信是否安装正确 */
		public static final int WX_NOT_INSTALL = 0;
		public static final int WX_CHECK_SUCCESS = 1;
		public static final int WX_NOT_SUPPORT = -1;
		public static final int WX_CHECK_FAIL = 2;
	}
	
	public interface WXEvent {
		/** 通过微信唤起百度音乐 */
		public static final int WXEVENT_FROM_WX = 0;
		
		/** 通过百度音乐分享到微信 */
		public static final int WXEVENT_FROM_BAIDU = 1;
	}
	
	/** 微信 appId */
	public static final String APPID = "YOUR_WX_APP_ID";
	
	/** 微信用 */
	public static Bundle bundle;
	
	public static int wxEvent;
	
	/**
	 * Written by shareToWX on each call that passes the checks and read by WXEntryActivity's
	 * handler after errCode 0.
	 */
	public static int WX_SHARE_TO_TYPE = WXShareTo.WX_SHARE_TO_WX;
	
	public static String WXTYPE = WXObj.WXType.WX_SONG;
	private Context context;
	private static IWXAPI api;
	private static WXUtil util;
	
	private WXUtil(Context context){
		api = WXAPIFactory.createWXAPI(context, APPID);
		this.context = context;
	}
	
	/**
	 * The first context passed is kept; later calls return the same instance and ignore their
	 * argument.
	 */
	public static WXUtil ins(Context context){
		if(util == null){
			util = new WXUtil(context);
		}
		
		return util;
	}
	
	/** 分享入口 */
	public int shareToWX(WXObj wx, int wxEvent, int wxTo) {
		// A missing item or an empty id fails at once, before the installed-app check and its
		// toasts.
		if (wx==null||StringUtils.isEmpty(wx.id)) {
			return WXState.WX_CHECK_FAIL;
		}

		int result = checkWXAPP();
		if(result!=WXState.WX_CHECK_SUCCESS){
			return result;
		}
		
		WXMediaMessage mediaMsg = null;
		Bitmap bitmap = null;
		// Stored before the type dispatch, so they change even when an unhandled type later
		// returns WX_CHECK_FAIL.
		WXTYPE = wx.shareType;
		WX_SHARE_TO_TYPE = wxTo;
		// 根据type生成不同的msg
		if (WXObj.WXType.WX_SONG.equals(wx.shareType)) {
			WXMusicObject music = new WXMusicObject();
			// For a song, the id is inserted into the fixed song page URL with share query
			// parameters, and directurl becomes the stream address.
			music.musicUrl = "http://music.baidu.com/song/"+wx.id+"/?share=1&os=2";
			music.musicDataUrl = wx.directurl;
			mediaMsg = new WXMediaMessage(music);
			// The thumbnail falls back to the default album drawable when picurl is empty, decodes
			// to null or throws.
			if(StringUtils.isEmpty(wx.picurl)){
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_album_list);
			}else{
				try{
					bitmap = BitmapFactory.decodeFile(wx.picurl);
					if(bitmap == null)
						bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_album_list);
				}catch(Exception e){
					e.printStackTrace();
					try{
						bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_album_list);
					}catch(Exception e1){
						e1.printStackTrace();
					}
				}
			}	
		} else if (WXObj.WXType.WX_ALBUM.equals(wx.shareType)|| WXObj.WXType.WX_PLAYLIST.equals(wx.shareType)) {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = wx.directurl;
			mediaMsg = new WXMediaMessage(webpage);
			if(StringUtils.isEmpty(wx.picurl)){
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_album_list);
			}else{
				try{
					bitmap = BitmapFactory.decodeFile(wx.picurl);
					if(bitmap == null)
						bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_album_list);
				}catch(Exception e){
					e.printStackTrace();
					try{
						bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_album_list);
					}catch(Exception e1){
						e1.printStackTrace();
					}
				}
			}			
		} else if (WXObj.WXType.WX_APP.equals(wx.shareType)){
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = wx.directurl;
			mediaMsg = new WXMediaMessage(webpage);			
			bitmap = BitmapFactory.decodeResource(context.getResources(),	R.drawable.large_information_icon);
		}else if (WXObj.WXType.WX_GOODVOICE_lIST.equals(wx.shareType)) {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = wx.directurl;
			mediaMsg = new WXMediaMessage(webpage);
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.voice_share_image);
		}else if (WXObj.WXType.WX_GOODVOICE_RESULT.equals(wx.shareType)){
			// This type shares the image file itself from VoiceShareConfig's path; the decoded
			// bitmap is not used as a thumbnail (see the check below) and is only recycled.
			WXImageObject imageObject = new WXImageObject(); 
			imageObject.imagePath=VoiceShareConfig.SHARE_RESULT_IMAGEPATH;
			mediaMsg = new WXMediaMessage(imageObject);
			mediaMsg.mediaObject = imageObject;
			try{			
				bitmap = BitmapFactory.decodeFile(VoiceShareConfig.SHARE_RESULT_IMAGEPATH);   
			}catch(Exception e){
				e.printStackTrace();
				try{
					bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.voice_share_image);   
				}catch(Exception e1){
					e1.printStackTrace();
				}
			}
		}

		// mediaMsg is only set in the branches above; other share types are reported as failed.
		if (mediaMsg == null) {
			if (bitmap != null)
				bitmap.recycle();
			return WXState.WX_CHECK_FAIL;
		}
		mediaMsg.title = wx.title;
		mediaMsg.description = wx.des;		
		// Every other type gets a 180 by 180 thumbnail, scaled without filtering whatever the
		// source aspect ratio.
		if (null!=bitmap&&!WXObj.WXType.WX_GOODVOICE_RESULT.equals(wx.shareType)){ 
		    bitmap = Bitmap.createScaledBitmap(bitmap, 180, 180, false); 
			mediaMsg.setThumbImage(bitmap); 
		} 
 
		// WXEVENT_FROM_BAIDU starts a new send request, and its scene is set to the timeline only
		// for WX_SHARE_TO_FRIENDS; otherwise the request keeps its default scene.
		if (wxEvent == WXEvent.WXEVENT_FROM_BAIDU) {
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("baidu");
			req.message = mediaMsg;
			if(wxTo==WXShareTo.WX_SHARE_TO_FRIENDS)
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			api.sendReq(req);
		}
		// 如果是WX唤起的
		else if (wxEvent == WXEvent.WXEVENT_FROM_WX) {
			// Replying needs bundle to hold the pending request's extras; a wxEvent other than
			// these two sends nothing yet still returns WX_CHECK_SUCCESS.
			GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
			resp.transaction = getTransaction();
			resp.message = mediaMsg;
			api.sendResp(resp);
		}
		
		if(bitmap!= null)
			bitmap.recycle();
		
		return WXState.WX_CHECK_SUCCESS;
	}

	/** 检查微信有没安装 */
	public int checkWXAPP() {
		// A null api gives WX_CHECK_FAIL, and a missing app gives WX_NOT_INSTALL with a toast. An
		// app whose reported support value is below the constant gives WX_NOT_SUPPORT with a
		// toast; otherwise the app id is registered and success is returned.
		if (api != null) {
			if (!api.isWXAppInstalled()) {
				String tip = "没有安装微信客户端";
				ToastUtils.showLongToast(context, tip);
				return WXState.WX_NOT_INSTALL;
			} else {
				if (api.isWXAppSupportAPI() && api.getWXAppSupportAPI() >= 0x21020001) {
					if(!api.registerApp(APPID)){}						
				} else {
					String tip = "您当前的微信版本过低，需要更新后才可以分享到朋友圈";
					ToastUtils.showLongToast(context, tip);
					return WXState.WX_NOT_SUPPORT;
				}
			}
		}else{
			return WXState.WX_CHECK_FAIL;
		}
		
		return WXState.WX_CHECK_SUCCESS;
	}
	
	private String buildTransaction(final String type) {
		// A null type gives just the current milliseconds; otherwise the type string comes first,
		// e.g. type "x" gives "x" followed by the millisecond digits.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : new StringBuilder(type).append(System.currentTimeMillis()).toString();
	}
	
	private String getTransaction() {
		// Precondition: WXEntryActivity.onReq has stored the incoming request's extras in bundle.
		final GetMessageFromWX.Req getMessageReq = new GetMessageFromWX.Req(bundle);
		return getMessageReq.transaction;
	}
	
	/** 将url生成微信要求的url格式 */
	private String createWXUrl(String realUrl) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("song_WapLiveURL", realUrl);
			jo.put("song_WifiURL", realUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		byte[] b = jo.toString().getBytes();
		return bytesToHexString(b);
	}

	private final static String bytesToHexString(byte[] bArray) {
		StringBuffer sb = new StringBuffer(bArray.length);
		String sTemp;
		for (int i = 0; i < bArray.length; i++) {
			// Masking with 0xFF turns a signed byte into 0..255: -1 becomes 255, printed as FF,
			// and 10 becomes a, padded to 0A so that each byte is two digits.
			sTemp = Integer.toHexString(0xFF & bArray[i]);
			if (sTemp.length() < 2)
				sb.append(0);
			sb.append(sTemp.toUpperCase());
		}
		return sb.toString();
	}
	
}
