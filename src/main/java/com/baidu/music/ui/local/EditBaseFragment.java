/*
 * Base for fragments hosted by EditActivity. When attached to one, it registers its observer in
 * onStart and removes it in onStop. Subclasses therefore receive storage mount changes through
 * onStorageChange only while started.
 */
package com.baidu.music.ui.local;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.music.logic.observer.StorageChangeObserver;
import com.baidu.music.ui.BaseFragment;

public abstract class EditBaseFragment extends BaseFragment{
	
	StorageChangeObserver observer = new StorageChangeObserver() {
		@Override
		public void onStorageChange(boolean mounted, Bundle data) {
			EditBaseFragment.this.onStorageChange(mounted, data);
		}
	};

	/**
	 * Stays null when attached to any other activity, and then no storage events arrive.
	 */
	EditActivity mUIEdit;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof EditActivity) {
			mUIEdit = (EditActivity) activity;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mUIEdit != null) {
			mUIEdit.registerStorageChangeObserver(observer);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mUIEdit != null) {
			mUIEdit.unRegisterStorageChangeObserver(observer);
		}
	}
	
	public abstract void onStorageChange(boolean mounted, Bundle data);
}
