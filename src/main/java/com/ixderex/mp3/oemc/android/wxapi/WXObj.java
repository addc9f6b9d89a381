/*
 * Holds the fields of one item to share, filled in by callers and read by WXUtil.shareToWX. There,
 * shareType is compared against the WXType strings to choose the message to build, and it is
 * copied into WXUtil.WXTYPE for the success handler.
 */
package com.ixderex.mp3.oemc.android.wxapi;

public class WXObj {

	/** 分享内容类型 */
	public static interface WXType {
		public static final String WX_SONG = "track";

		public static final String WX_ALBUM = "album";

		public static final String WX_PLAYLIST = "playlist";
		
		public static final String WX_RANKLIST = "ranklist";
		
		public static final String WX_APP = "app";
		
		public static final String WX_GOODVOICE_lIST = "goodvoice_list";
		
		public static final String WX_GOODVOICE_RESULT = "goodvoice_result";
	}
	
	// 消息分享内容
	/** 消息类型 */
	public String type;

	/** 要分享的id */
	public String id;

	/** 分享类型 */
	public String shareType;
	
	/** 标题 */
	public String title;

	/** 描述 */
	public String des;

	/** 图片路径 */
	public String picurl;

	/** 接收url； 歌曲：歌曲在BD的播放地址 */
	public String directurl;

}
