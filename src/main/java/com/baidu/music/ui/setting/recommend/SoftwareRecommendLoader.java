/*
 * Process-wide singleton that fetches recommendation lists off the caller's thread. load and
 * loadFromDb bind a shared controller to the application context, then submit a Job to
 * DataRequestThreadPool. The job's run step asks the controller for the top or the full list,
 * either fresh or from the database, and its onPostRun step hands that list to the listener. The
 * controller is created on the first load call and reused after that, so getAsyncData and
 * getDbAsyncData need one of the load methods to have run first. Each of them returns the Job it
 * submitted.
 */
package com.baidu.music.ui.setting.recommend;

import android.content.Context;

import com.baidu.music.common.imagemanager.DataRequestThreadPool;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.ui.setting.recommend.vo.SoftwareRecommendItemVo;

import java.util.List;

/**
 * 获取软件推荐加载器
 */

public final class SoftwareRecommendLoader{
	
	public static final String TAG= SoftwareRecommendLoader.class.getSimpleName();
	
	/**
	 * volatile is required for the double-checked locking in getInstance, so another thread never
	 * sees a partly constructed instance.
	 */
	private static volatile SoftwareRecommendLoader sInstance=null;
	
	public static SoftwareRecommendLoader getInstance(){
		if(sInstance==null){							
	        synchronized(SoftwareRecommendLoader.class){
	        	if(sInstance==null){	
	        		sInstance=new SoftwareRecommendLoader();					
				}
			}
		}
		return sInstance;
	}
	
	/**
	 * Built from the first context passed in; later calls keep this controller even when they pass
	 * a different context.
	 */
	private SoftwareRecommendController controller;
	private SoftwareRecommendLoader() {
		
	}
	
	private Context mContext;
	
	public void load(SoftwareRecommendListener listener, Context context, boolean isTop4) {
		// Only the application context is kept, so this long-lived singleton never references the
		// calling Activity.
		mContext = context.getApplicationContext();
		if (controller == null) {
			controller = new SoftwareRecommendController(mContext);
		}
		getAsyncData(listener, isTop4);
	}
	
	public Job getAsyncData(final SoftwareRecommendListener listener, final boolean isTop4) {

			final Job job = new Job() {
				// Written by run and read by onPostRun; this field carries the result between the
				// two steps of the job.
				List<SoftwareRecommendItemVo> voList;

				@Override
				protected void run() {
					if (isTop4) {
						voList = controller.getTopRecommendList();
					} else {
						voList = controller.getRecommendList();
					}
				}
				
				@Override
				protected void onPostRun() {
					LogUtil.d("Job", "getAsyncData.onPostRun, voList="+voList);
					if(listener != null) {
						listener.onLoad(voList);
					}
				}
			};

			DataRequestThreadPool.submit(job);

			return job;

	}
	
	public void loadFromDb(SoftwareRecommendListener listener, Context context, boolean isTop4) {
		mContext = context.getApplicationContext();
		if (controller == null) {
			controller = new SoftwareRecommendController(mContext);
		}
		getDbAsyncData(listener, isTop4);
	}
	
	/**
	 * Same job shape as getAsyncData, but it reads the lists stored in the database instead of
	 * fetching fresh ones.
	 */
	public Job getDbAsyncData(final SoftwareRecommendListener listener, final boolean isTop4) {

		final Job job = new Job() {
			List<SoftwareRecommendItemVo> voList;
			
			@Override
			protected void run() {
				if(isTop4) {
					voList = controller.getTopRecommendListFromDb();
				} else {
					voList = controller.getRecommendListFromDb();
				}
			}
			
			@Override
			protected void onPostRun() {
				LogUtil.d("Job", "getDbAsyncData.onPostRun, voList="+voList);
				if(listener != null) {
					listener.onLoad(voList);
				}
			}
		};

		DataRequestThreadPool.submit(job);

		return job;

	}
}
