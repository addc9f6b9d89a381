/*
 * Share constants. Both image paths are built under the caching folder once, when the class is
 * first loaded, so a later change of that folder is not reflected.
 */
package com.baidu.music.ui.goodvoice.share;

import com.baidu.music.common.utils.EnvironmentUtilities;

public class VoiceShareConfig {

	public static final String SHARE_URL = "http://music.example/mo?rf=vioceapp";
	
	public static final String SHARE_RESULT_IMAGEPATH = EnvironmentUtilities.getGoodVoiceCachingPath()+"/voice_result"+".png";
	
	public static final String SHARE_LIST_IMAGEPATH = EnvironmentUtilities.getGoodVoiceCachingPath()+"/good_voice_invite"+".jpg";
	
}
