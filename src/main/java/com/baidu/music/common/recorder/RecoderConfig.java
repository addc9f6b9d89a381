/*
 * Default recording settings read by Recorder's no-argument constructor: an AAC file under the
 * caching path, 16 kHz mono, 24 kbps.
 */
package com.baidu.music.common.recorder;

import com.baidu.music.common.utils.EnvironmentUtilities;

/**
 * 录制配置数据
 */
public class RecoderConfig {

	public static final String RECODER_FILEPATH = EnvironmentUtilities.getGoodVoiceCachingPath() + "/music_recode.aac";
	public static final int OutBitrate = 24000;//24 kbps
	public static final int SampleRate = 16000;
	public static final int ChannelCount = 1;
}
