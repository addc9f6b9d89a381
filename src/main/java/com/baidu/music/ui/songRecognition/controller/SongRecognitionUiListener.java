package com.baidu.music.ui.songRecognition.controller;

import com.baidu.music.logic.model.Music;
import com.baidu.music.ui.songRecognition.po.SongRecognitionRecordPo;

/**
 * SongRecognitionController通知UI回调接口
 */
public interface SongRecognitionUiListener {
	/**
	 * 异步存储到DB成功后调用，通知界面更新
	 * 
	 * @param po
	 */
	public void notifySave(SongRecognitionRecordPo po);

	/**
	 * 异步删除DB数据成功后调用，通知界面更新
	 */
	public void notifyDelete();

	/**
	 * 异步查询到Music对象后调用，通知界面更新
	 * @param music
	 */
	public void notifyPreDownload(Music music);
}
