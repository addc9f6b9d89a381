package com.baidu.music.common.recorder;

/**
 * 编码
 */
public class RecorderEncode {

	static {
		// Runs when the class is first used. A missing library throws UnsatisfiedLinkError there.
		System.loadLibrary("musicrecorder");
	}

	/**
	 * 初始化编码器
	 * 
	 * @param SampleRate
	 * @param BitRate
	 * @param Channel
	 * @return == 0 失败 != 0 成功, 后续encode和destroy的时候传递该返回的int值
	 */
	public static native int create(int SampleRate, int BitRate, int Channel);

	/**
	 * 编码
	 * 
	 * @param p
	 *            int encoder
	 * @param pcm
	 *            pcm输入数据 byte[EncodeInSize]
	 * @param inSize
	 * @param out
	 *            aac输出数据 byte[EncodeOutSize]
	 * @param outSize
	 * @return > 0 out有效数据长度 == 0 编码中 < 0 发生错误
	 */
	public static native int encode(int p, byte[] pcm, int inSize,
			byte[] out, int outSize);

	/**
	 * 编码
	 * 
	 * @param p
	 *            int encoder
	 * @param pcm
	 *            pcm输入数据 short[EncodeInSize]
	 * @param inSize
	 * @param out
	 *            aac输出数据 byte[EncodeOutSize]
	 * @param outSize
	 * @return > 0 out有效数据长度 == 0 编码中 < 0 发生错误
	 */
	public static native int encodeShort(int p, short[] pcm, int inSize,
			byte[] out, int outSize);

	/**
	 * 销毁编码器
	 * 
	 * @param p
	 *            != 0
	 */
	public static native void destroy(int p);
}
