/*
 * Hosts PCSyncMainFragment in a FrameLayout built in code, and turns the fragment's listener
 * callbacks into finishing the activity. Back presses go to the fragment first and reach the
 * default handling only when handleBack returns false.
 */
package com.baidu.music.ui.pcsync;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.ui.BaseMusicActicity;
import com.baidu.music.ui.UIMain;
import com.ixderex.mp3.oemc.android.R;

/**
 * 导入电脑音乐窗口
 *
 */
public class PCSyncActivity extends BaseMusicActicity {
	private PCSyncMainFragment mFragmentMain;
	public static final int REQUEST_CODE_SHOWLOCALLIST = 16;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);				
		
		FrameLayout viewGroup = new FrameLayout(this);
		// The id lets the fragment transaction below target this container.
		viewGroup.setId(R.id.pcsync_container_id);
		setContentView(viewGroup);
		
		mFragmentMain = (PCSyncMainFragment)Fragment.instantiate(this, PCSyncMainFragment.class.getName());
		mFragmentMain.setPcSyncFragmentMainListener(new PCSyncMainFragment.PcSyncFragmentMainListener() {
			
			@Override
			public void onShowLocalSyncList() {
				LogUtil.v("pcsync_dev", "onShowLocalSyncList");
				// Result code 16 and UIMain's static flag mark this exit as a request for the
				// local sync list, unlike onExit, which finishes with neither.
				setResult(REQUEST_CODE_SHOWLOCALLIST);
				UIMain.mIsShowSyncForder = true;
				finish();
			}
			
			@Override
			public void onExit() {
				LogUtil.v("pcsync_dev", "onExit");
				finish();
			}
		});
		FragmentTransaction localFragmentTransaction = getSupportFragmentManager().beginTransaction();
		localFragmentTransaction.replace(R.id.pcsync_container_id, mFragmentMain);
		localFragmentTransaction.commitAllowingStateLoss();				
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if((keyCode == KeyEvent.KEYCODE_BACK) && (mFragmentMain != null)) {
			if(mFragmentMain.handleBack())	{
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
