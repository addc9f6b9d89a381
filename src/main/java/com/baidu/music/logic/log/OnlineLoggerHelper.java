/*
 * Forwards page-load start and finish events, keyed by a situation code, to the LogController it
 * gets from LogController.createInstance when constructed.
 */
package com.baidu.music.logic.log;

/**
 * Online Log业务封装，用于页面加载时间统计
 * 
 */
public class OnlineLoggerHelper {
	private LogController mLogController;

	public OnlineLoggerHelper() {
		mLogController = LogController.createInstance();
	}
	/*
	 * 开始页面加载
	 */
	public void startLoadPage(String situationCode) {
		mLogController.beginLoadPageAction(situationCode);
	}
	/*
	 * 完成页面加载，并传入是否加载成功
	 */
	public void finishLoadPage(String situationCode, boolean isSuccessLoad) {
		mLogController.finishLoadPageAction(situationCode, isSuccessLoad);
	}
}
