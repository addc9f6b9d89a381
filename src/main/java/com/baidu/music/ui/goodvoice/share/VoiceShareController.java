/*
 * Shares a Good Voice result to one of four targets. doVoiceResultShare first fills the share
 * fields (text, title, link, image path), then stops with a toast if the network is down.
 * Otherwise it dispatches by type: Weibo opens SsoActivity, WeChat and WeChat friends go through
 * shareToWx, and Renren opens ShareActivity when website 1 is authorized or else broadcasts a bind
 * request. The detail type set through setDetailType decides the share_type extra: 1 for
 * "goodvoice_list", 2 for "goodvoice_result", none otherwise.
 */
package com.baidu.music.ui.goodvoice.share;

import android.content.Context;
import android.content.Intent;

import com.baidu.music.common.share.Website;
import com.baidu.music.common.share.WebsiteManager;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.ui.share.ShareActivity;
import com.baidu.music.ui.share.SsoActivity;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;
import com.ixderex.mp3.oemc.android.wxapi.WXObj;
import com.ixderex.mp3.oemc.android.wxapi.WXUtil;

public class VoiceShareController {

	private Context mContext;
	
	/**
	 * Package-private, so outside code obtains instances only through getInstance.
	 */
	VoiceShareController(Context context){
		mContext = context;
	}
	
	/**
	 * Created on the first getInstance call and kept. The context from that first call is used for
	 * every later share, and contexts passed on later calls are ignored.
	 */
	private static VoiceShareController instance;
	private String shareLinkUrl;
	String mImageSavepath;
	private String mDes;
	private String mShareText = "";
	private String mTitle = "";

	public static final int WEIBO_SHARE = 0;
	public static final int WX_SHARE = 1;
	public static final int WX_FRIENDS_SHARE = 2;
	public static final int RENREN_SHARE = 3;
	
	public static VoiceShareController getInstance(Context context){
		if(instance==null){
			instance = new VoiceShareController(context);
		}
		return instance;
	}

	/**
	 * Defaults to the result page; setDetailType must run before a share for list sharing to send
	 * share_type 1.
	 */
	private String mShareDetailType = "goodvoice_result";
	
	public void setDetailType(String action){
		mShareDetailType = action;
	}

	/**
	 * 好声音结果页的分享
	 * 
	 * @param starName
	 * @param type
	 */
	public void doVoiceResultShare(String starName, int type) {

		// The fields are overwritten before the network check, so an offline call still leaves
		// them set for this share.
		mShareText = "我在示例音乐中秀出了自己的好声音,"+starName+"为我转身！你也来试试吧";
		mDes = mShareText;
		mTitle = "我在示例音乐中邀请你秀出好声音！";
		shareLinkUrl = VoiceShareConfig.SHARE_URL;
		mImageSavepath = VoiceShareConfig.SHARE_RESULT_IMAGEPATH;

		// 获取当前网络状态
		if (!NetworkHelpers.isNetworkAvailable(TingApplication.getAppContext())) {
			ToastUtils.showLongToast(TingApplication.getAppContext(), TingApplication
					.getAppContext().getString(R.string.online_network_connect_error));
			return;
		}

		LogController mlog = LogController
				.createInstance(TingApplication.getAppContext());
		// A type matching none of the four constants does nothing, after the network check has
		// already passed.
		switch (type) {
		case WEIBO_SHARE:
			Intent intent = new Intent(mContext, SsoActivity.class);
			// Index 0 is passed as the site index for the Weibo path, matching position 0 in the
			// share dialog's list.
			intent.putExtra("websit_index", 0);
			if ("goodvoice_list".equals(mShareDetailType)) {
				intent.putExtra(
						"share_type",
						1);
			}
			if ("goodvoice_result".equals(mShareDetailType)) {
				intent.putExtra(
						"share_type",
						2);
			}
			intent.putExtra("share_link_url", shareLinkUrl);
			intent.putExtra("share_image_save_name",
					mImageSavepath);
			intent.putExtra("content_template",
					mDes);

			mContext.startActivity(intent);
			break;
		case WX_SHARE:
			mlog.pvListClicked("wechat");
			shareToWx(0, mTitle, mShareText, shareLinkUrl,
					mShareDetailType, mImageSavepath);
			break;
		case WX_FRIENDS_SHARE:
			mlog.pvListClicked("friends");
			shareToWx(1, mTitle, mShareText, shareLinkUrl,
					mShareDetailType, mImageSavepath);
			break;
		case RENREN_SHARE:
			// Renren uses site index 1. An authorized site is marked selected and shared at once;
			// otherwise a bind request is broadcast with the same extras.
			Website website = WebsiteManager.getInstance().getWebsite(1);
			if (website != null && website.hasAuthorized()) {
				website.setSelected(true);
				startShareActivity(1);
			} else {
				sendRequestBindBroadcast(1);
			}
			break;
		}
	}

	private void sendRequestBindBroadcast(int position) {
		Intent sinaBind = new Intent(
				"com.ixderex.action.bind_sina");
		sinaBind.putExtra(
				"websit_index",
				position);
		if ("goodvoice_list".equals(mShareDetailType)) {
			sinaBind.putExtra("share_type",
					1);
		}
		if ("goodvoice_result".equals(mShareDetailType)) {
			sinaBind.putExtra("share_type",
					2);
		}
		sinaBind.putExtra("share_link_url", shareLinkUrl);
		sinaBind.putExtra("share_image_save_name",
				mImageSavepath);
		sinaBind.putExtra("content_template", mDes);
		mContext.sendBroadcast(sinaBind);

	}

	private void startShareActivity(int position) {
		Intent it = new Intent(mContext,
				ShareActivity.class);
		it.putExtra("websit_index",
				position);
		if ("goodvoice_list".equals(mShareDetailType)) {
			it.putExtra("share_type",
					1);
		}
		if ("goodvoice_result".equals(mShareDetailType)) {
			it.putExtra("share_type",
					2);
		}
		it.putExtra("share_link_url", shareLinkUrl);
		it.putExtra("share_image_save_name",
				mImageSavepath);
		it.putExtra("content_template", mDes);
		mContext.startActivity(it);
	}

	/**
	 * The first argument is 0 for WX_SHARE and 1 for WX_FRIENDS_SHARE; the other values are copied
	 * into a WXObj tagged with id "goodvoice".
	 */
	private void shareToWx(int shareType, String title, String des,
			String url, String shareDetailType, String imagepath) {
		WXObj obj = new WXObj();
		obj.shareType = shareDetailType;
		obj.title = title;
		obj.des = des;
		obj.picurl = imagepath;
		obj.id = "goodvoice";
		obj.directurl = url;
		WXUtil.ins(mContext).shareToWX(obj, 1,
				shareType);
	}
}
