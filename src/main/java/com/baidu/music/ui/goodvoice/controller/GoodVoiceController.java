/*
 * Loads one phase's list data for the Good Voice screens. getOnePhaseData wraps the blocking
 * getOnePhaseData_r in a Job, submits it to DataRequestThreadPool and returns the job at once. The
 * job's run step stores the fetched model in its own field, and its onPostRun step passes that
 * model to the listener. The controller is a lazily created, process-wide singleton.
 */
package com.baidu.music.ui.goodvoice.controller;

import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.imagemanager.DataRequestThreadPool;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.online.OnlineDataHelper;
import com.baidu.music.ui.goodvoice.model.GoodVoiceListModel;

public class GoodVoiceController {
	
	public static final String TAG = "GoodVoiceController";
	
	public static volatile GoodVoiceController mInstance;
	public interface onGetOnePhaseDataListener {
		public void onGetOnePhaseData(GoodVoiceListModel gvListModels);
		public void onGetOnePhaseError(int errcode);
	}
	
	/**
	 * Double-checked locking: the unlocked read is the fast path, and the second check inside the
	 * lock stops two threads from both constructing. The volatile field makes the finished
	 * instance visible to other threads.
	 */
	public static GoodVoiceController getInstance() {
		if (mInstance != null) {
			return mInstance;
		}

		synchronized (GoodVoiceController.class) {
			if (mInstance == null) {
				mInstance = new GoodVoiceController();
			}
		}
		return mInstance;
	}
	
	/**
	 * 请求某一期的数据
	 * @param phase
	 * @param listener
	 * @return
	 */
	public Job getOnePhaseData(final int phase,final onGetOnePhaseDataListener listener){
		Job job = new Job() {
			// Carries the result from run() to onPostRun(); whatever it holds, null included, is
			// what the listener receives.
			GoodVoiceListModel model;
			@Override
			protected void run() {
				model = getOnePhaseData_r(phase);
			}
			@Override
			protected void onPostRun()
			{
				if(listener != null){
					listener.onGetOnePhaseData(model);
				}
			}
		};
		
		DataRequestThreadPool.submit(job);
		return job;
	}
	
	/**
	 * 获取一期数据的主页信息
	 * @param phaseId
	 * @return
	 */
	public static GoodVoiceListModel getOnePhaseData_r(int phaseId) {
		String url = WebConfig.getOnePhaseListURl();
		// -1 means no phase filter. Any other id is appended after '&', so 12 gives base +
		// "&game_no=12"; the base URL must therefore already carry a query string.
		if (phaseId !=-1) {
			url+="&game_no="+phaseId;
		}
		LogUtil.i(TAG, "+++getFocusImages from http,url: " + url);
		return OnlineDataHelper.getOnePhaseData(url);
	}
}
