/*
 * Runs the PC sync screen. It starts and binds PCSyncServer and shows one scene fragment at a time
 * in pcsync_main_container, chosen first from SD card and Wi-Fi state and later from the sync
 * controller's connect and disconnect events. Once the service connects, the controller from its
 * binder is registered for state changes and passed to the current scene fragment and to each
 * scene created afterwards. A broadcast receiver re-checks SD card and Wi-Fi while no PC has
 * connected. Leaving goes through PcSyncFragmentMainListener, which the host must set; back
 * presses exit directly except while connected, where a confirmation dialog comes first.
 */
package com.baidu.music.ui.pcsync;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.ui.pcsync.control.PCSyncController;
import com.baidu.music.ui.pcsync.fragment.BaseSyncFragment;
import com.baidu.music.ui.pcsync.fragment.ConnectedFragment;
import com.baidu.music.ui.pcsync.fragment.DisConnectedFragment;
import com.baidu.music.ui.pcsync.fragment.NoSdCardFragment;
import com.baidu.music.ui.pcsync.fragment.NoWifiFragment;
import com.baidu.music.ui.pcsync.fragment.WaittingPCFragment;
import com.baidu.music.ui.pcsync.service.PCSyncServer;
import com.ixderex.mp3.oemc.android.R;

public class PCSyncMainFragment extends BaseSyncFragment implements PCSyncController.PCSyncStateChangeListener {
	/**
	 * Scene ids for mCurScene, where -1 means no scene has been chosen yet; SCENE_SHOWLIST is the
	 * only one without a fragment.
	 */
	private static final int SCENE_WATTING = 1;
	private static final int SCENE_NOSDCARD = 2;
	private static final int SCENE_NOWIFI = 3;
	private static final int SCENE_CONNECTED = 4;
	private static final int SCENE_DISCONNECT = 5;
	private static final int SCENE_SHOWLIST = 6;
	
	public interface PcSyncFragmentMainListener {
		/**
		 * 返回到本地音乐
		 */
		void onShowLocalSyncList();
		/**
		 * 退出activity
		 */
		void onExit();
	}
	
	private View mBackBtn;
	private TextView mTitleBarTxt;
	private PcSyncFragmentMainListener mSyncFragmentMainListener;
	private int mCurScene = -1;
	private PCSyncServer.PcSyncBinder mBinder;
	/**
	 * Null until the service connects and again after it disconnects; scene fragments created in
	 * the meantime receive null.
	 */
	private PCSyncController mSyncController;
	private Dialog mDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
		runInBox(new CustomRunnable<Void>() {			
			@Override
			public Void run() {
				bindService();
				return null;
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		runInBox(new CustomRunnable<Void>() {	
			@Override
			public Void run() {
				unBindService();
				return null;
			}
		});
		// Stopping the controller runs on its own thread, so onDestroy returns without waiting for
		// stop to finish.
		new Thread() {
			public void run() {
				PCSyncMainFragment.this.runInBox(new CustomRunnable<Void>() {	
					@Override
					public Void run() {
						if(mSyncController != null) {
							mSyncController.stop();
						}
					
						return null;
					}
				});
			}
		}.start();
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing both means scenes created after a disconnect get no controller.
			mBinder = null;
			mSyncController = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast requires PCSyncServer's binder to be a PcSyncBinder.
			mBinder = (PCSyncServer.PcSyncBinder)service;
			onConnected(mBinder);
		}
	};	
	
	private void bindService() {
		Intent intent = new Intent(getActivity(), PCSyncServer.class);
		// Starting the service as well as binding it keeps it running after unbinding, until the
		// stopService call in unBindService.
		getActivity().startService(intent);
		getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void onConnected(PCSyncServer.PcSyncBinder binder) {
		mSyncController = mBinder.getPcSynccontroller();
		mSyncController.addPCSyncStateChangeListener(this);
		// The scene shown before the connection was given a null controller, so it is handed the
		// real one here.
		BaseSyncFragment fragment = getCurrentFragment();
		if(fragment != null) {
			fragment.setPCSyncController(mSyncController);
		}			
	}
	
	private BaseSyncFragment getCurrentFragment() {
		return (BaseSyncFragment)getChildFragmentManager().findFragmentById(R.id.pcsync_main_container);
	}
	
	private void unBindService() {
		Intent intent = new Intent(getActivity(), PCSyncServer.class);
		getActivity().stopService(intent);
		getActivity().unbindService(mConnection);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return View.inflate(getActivity(), R.layout.pcsync_main, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mBackBtn = view.findViewById(R.id.title_return_layout);
		mBackBtn.setOnClickListener(mOnClickListener);
		mTitleBarTxt = (TextView)view.findViewById(R.id.title_bar_title);
		mTitleBarTxt.setText(R.string.pcsync_title);
		initFragment();
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			getActivity().registerReceiver(mBroadcastReceiver, filter);
			// The media actions need the file data scheme, because those broadcasts carry a file
			// URI and a filter without a scheme would not match them.
			filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addDataScheme("file");
			getActivity().registerReceiver(mBroadcastReceiver, filter);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			// One unregister call removes both registrations made in onViewCreated, since they
			// share this receiver.
			getActivity().unregisterReceiver(mBroadcastReceiver);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	private void initFragment() {		
		// The SD card is checked before Wi-Fi: with neither available, the no-SD-card scene is
		// shown.
		boolean mounted = EnvironmentUtilities.isSdcardExist();
		if(!mounted) {
			switchScene(SCENE_NOSDCARD);
		}
		else {
			boolean isUsingWifi = NetworkHelpers.isUsingWifiNetwork(getActivity());
			if (!isUsingWifi) {
				switchScene(SCENE_NOWIFI);
			}
			else {
				switchScene(SCENE_WATTING);
			}
		}
    }
	
	void switchScene(int scene) {
		// Skipping an unchanged scene keeps repeated broadcasts or events from rebuilding the same
		// fragment.
		if(mCurScene != scene) {
			mCurScene = scene;
			notifySceneChange();
		}
	}
	
	private void notifySceneChange() {
		BaseSyncFragment fragment = null;
		switch(mCurScene) {
		case SCENE_WATTING:
			fragment = (BaseSyncFragment)Fragment.instantiate(getActivity(), WaittingPCFragment.class.getName());
			break;
		case SCENE_NOSDCARD:
			fragment = (BaseSyncFragment)Fragment.instantiate(getActivity(), NoSdCardFragment.class.getName());
			break;
		case SCENE_NOWIFI:
			fragment = (BaseSyncFragment)Fragment.instantiate(getActivity(), NoWifiFragment.class.getName());
			break;
		case SCENE_CONNECTED:
			fragment = (BaseSyncFragment)Fragment.instantiate(getActivity(), ConnectedFragment.class.getName());
			break;
		case SCENE_DISCONNECT:
			fragment = (BaseSyncFragment)Fragment.instantiate(getActivity(), DisConnectedFragment.class.getName());
			break;
		// This scene hands off to the host instead of showing a fragment; an unknown id shows
		// nothing.
		case SCENE_SHOWLIST:
			showLocalSongList();
			return;
		}	
		
		if(fragment != null) {
			fragment.setPCSyncController(mSyncController);
			showFragment(fragment);
		}
	}
	
	public void showLocalSongList() {
		if(mSyncFragmentMainListener != null) {
			mSyncFragmentMainListener.onShowLocalSyncList();				
		}
	}
	
	private void showFragment(final Fragment fragment) {
		if(fragment != null) {
			runInBox(new CustomRunnable<Void>() {			
				@Override
				public Void run() {
					FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
					transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
					transaction.replace(R.id.pcsync_main_container, fragment);
					// Allowing state loss lets a scene change triggered by a broadcast or a
					// controller event go through even after state was saved, at the cost of that
					// change not being restored.
					transaction.commitAllowingStateLoss();
					return null;
				}
			});
		}
	}
	
	public boolean handleBack() {
		// Returns true, consuming the back press, for every known scene; only before any scene is
		// set does it return false.
		boolean ret = true;
		switch(mCurScene) {
		case SCENE_WATTING:
		case SCENE_NOSDCARD:
		case SCENE_NOWIFI:
		case SCENE_DISCONNECT:
		case SCENE_SHOWLIST:
			exit();
			break;
		case SCENE_CONNECTED:
			// While a PC is connected, back asks for confirmation instead of exiting.
			showExitDialog();
			break;
		default:
			ret = false;
			break;
		}
		
		return ret;
	}
	
	private void showExitDialog() {
		// Dismissing a dialog that is still open keeps only one on screen.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog =  DialogUtils.showExitWifiShareDialog(getActivity(), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				mDialog = null;
			}
		}, new View.OnClickListener() {
			// The first listener only closes the dialog; this second one closes it and then exits.
			@Override
			public void onClick(View v) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				mDialog = null;
				exit();
			}
		});
		if(!getActivity().isFinishing())mDialog.show();
	}
	
	private void exit() {
		if(mSyncFragmentMainListener != null) {
			mSyncFragmentMainListener.onExit();
		}
	}
	
	public void setPcSyncFragmentMainListener(PcSyncFragmentMainListener l) {
		mSyncFragmentMainListener = l;
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch(id) {
			case R.id.title_return_layout:
				// The title-bar return button acts like the back key, but its result is ignored,
				// so with no scene set it does nothing.
				handleBack();
				break;
			}
		}
	};
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the pre-connection scenes are re-evaluated, so network or media changes never
			// replace the connected or disconnected screens. Example: Wi-Fi comes up in
			// SCENE_NOWIFI, and initFragment moves to SCENE_WATTING.
			if(mCurScene == SCENE_NOSDCARD || mCurScene == SCENE_NOWIFI || mCurScene == SCENE_WATTING) {
				initFragment();
			}
		}
	};

	@Override
	public void onSyncStateChange(PCSyncController.PCClientInfo client, int state) {
		// Scene switches run fragment transactions, so the callback is moved onto the UI thread
		// first.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch(state) {
				case PCSyncController.STATE_CONNECTED:
					switchScene(SCENE_CONNECTED);
					break;
					
				case PCSyncController.STATE_DISCONNECTED:
					// A disconnect counts only after a connection; while waiting it is ignored.
					if(mCurScene == SCENE_CONNECTED) {
						switchScene(SCENE_DISCONNECT);
					}
					break;
				}
			}
		});
	}
	
}
