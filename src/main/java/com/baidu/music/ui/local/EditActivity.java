/*
 * Hosts one editing fragment, chosen by the "local_edit_level" int extra: edit a list, add songs,
 * add a list, or edit downloads. Missing extras or an unknown level finish the activity. While
 * started, it listens for media mount and unmount broadcasts and forwards a mounted flag to the
 * StorageChangeObserver instances its fragments register. The receiver is registered in onStart
 * and unregistered in onStop, which keeps the two calls paired.
 */
package com.baidu.music.ui.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.baidu.music.logic.observer.StorageChangeObserver;
import com.baidu.music.ui.BaseFragmentActivity;
import com.baidu.music.ui.local.list.LocalListAddListFragment;
import com.baidu.music.ui.local.list.LocalListAddSongsFragment;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;

public class EditActivity extends BaseFragmentActivity {
	
	// 编辑
	public static final int EDIT_EDIT_LIST = 1;
	// 编辑的下载fragment
	public static final int EDIT_EDIT_DOWNLOAD = 5;
	// 进入歌单后点击"+"号
	public static final int EDIT_SEARCH_SONGS = 2;
	// 进入歌单列表中点击"加号"
	public static final int EDIT_SEARCH_LIST = 3;
	/**
	 * Overwritten from the extras. Bundle.getInt returns 0 when the key is absent, and 0 matches
	 * no level, so the activity finishes.
	 */
	int levelType = EDIT_EDIT_LIST;
	private ArrayList<StorageChangeObserver> mStorageChangeObservers = new ArrayList<StorageChangeObserver>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.ui_edit_layout);
		Intent mIntent = getIntent();
		Bundle extraBundle = mIntent.getExtras();
		if(extraBundle != null) {
			levelType = extraBundle.getInt("local_edit_level");
			// Adding the fragment again on recreation would stack a second copy into
			// edit_container.
			if (savedInstanceState != null) {
				// The fragment manager restores the fragment that was already added.
				return;
			}
			// For example, DownloadingView sends 5, which reaches gotoEditDownloadFragment. Each
			// branch adds exactly one fragment.
			switch(levelType) { 
			case EDIT_EDIT_LIST:
				gotoEditFragment(extraBundle);
				break;
			case EDIT_SEARCH_SONGS:
				gotoLocalListAddFragment(extraBundle);
				break;
			case EDIT_SEARCH_LIST:
				gotoAddLNewListFragment(extraBundle);
				break;
				case EDIT_EDIT_DOWNLOAD:
					gotoEditDownloadFragment();
					break;
			default:
				finish();
				break;
			}
		} else {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with unregisterReceivers in onStop, so the receiver is live only while the
		// activity is started.
		registerReceivers();
	}

	@Override
	protected void onStop() {
		unregisterReceivers();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void registerReceivers(){
		registerMediaUnmountReceiver();
	}
	
	private void unregisterReceivers(){
		unRegisterMediaUnmountReceiver();
	}
	
	/**
	 * Both callers pass null for data. Observers are called in the order they registered.
	 */
	private void dispatchStorageChangeEvent(boolean mounted, Bundle data){
		log("dispatchStorageChangeEvent mounted=" + mounted);
		for(StorageChangeObserver observer : mStorageChangeObservers){
			observer.onStorageChange(mounted, data);
		}
	}
	
	/**
	 * Null is ignored. Duplicates are not checked, so an observer added twice is notified twice.
	 */
	public void registerStorageChangeObserver(StorageChangeObserver observer){
		if(observer != null){
			mStorageChangeObservers.add(observer);
		}
	}
	/**
	 * ArrayList.remove drops only the first matching occurrence.
	 */
	public void unRegisterStorageChangeObserver(StorageChangeObserver observer){
		if(observer != null){
			mStorageChangeObservers.remove(observer);
		}
	}
	
	private void gotoEditFragment(Bundle bundle) {
		EditFragment fragment = EditFragment.newInstance(0); 
		fragment.setArguments(bundle);
		FragmentManager fm = getSupportFragmentManager();
	    FragmentTransaction ft = fm.beginTransaction();
	    ft.add(R.id.edit_container, fragment);
	    ft.commit();
	}
	
	private void gotoEditDownloadFragment(){
		EditDownloadFragment fragment = new EditDownloadFragment ();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		ft.add(R.id.edit_container, fragment);
		ft.commit();
	}
	
	/**
	 * Unmounted, removed and eject all report mounted=false; only ACTION_MEDIA_MOUNTED reports
	 * true.
	 */
	private BroadcastReceiver mUnmountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			log("mUnmountReceiver.onReceive action=" + action);
			if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED) 
					|| action.equals(Intent.ACTION_MEDIA_REMOVED) 
					|| action.equals(Intent.ACTION_MEDIA_EJECT)) {
				// Dismiss the menu if, for example, an SD card is pulled out
				// while the menu is open
				closeContextMenu();
				dispatchStorageChangeEvent(false, null);
			} else if(action.equals(Intent.ACTION_MEDIA_MOUNTED)){
				dispatchStorageChangeEvent(true, null);
			}
		}
	};
	
	private void registerMediaUnmountReceiver(){
		if (mUnmountReceiver != null) {
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
			iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			// Media broadcasts carry a file: URI, so the filter needs this scheme to match them.
			iFilter.addDataScheme("file");
			registerReceiver(mUnmountReceiver, iFilter);
		}
	}
	
	private void unRegisterMediaUnmountReceiver(){
		if (mUnmountReceiver != null) {
			unregisterReceiver(mUnmountReceiver);
		}
	}
	
	/**
	 * The whole extras bundle, including the level, becomes the fragment's arguments.
	 */
	private void gotoLocalListAddFragment(Bundle bundle) {
		LocalListAddSongsFragment newFragment = new LocalListAddSongsFragment (); 
		newFragment.setArguments(bundle);
		FragmentManager fm = getSupportFragmentManager();
	    FragmentTransaction ft = fm.beginTransaction();

	    ft.add(R.id.edit_container, newFragment);
	    ft.commit();
	}
	 
	private void gotoAddLNewListFragment(Bundle bundle) {
		LocalListAddListFragment newFragment = new LocalListAddListFragment (); 
		newFragment.setArguments(bundle);
		FragmentManager fm = getSupportFragmentManager();
	    FragmentTransaction ft = fm.beginTransaction();

	    ft.add(R.id.edit_container, newFragment);
	    ft.commit();
	}
}
