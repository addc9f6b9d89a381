/*
 * Shows an app-update prompt that either installs an APK already on disk or starts a download
 * through a shared UpdateHelper. The type is fixed at construction: a non-empty APK path selects
 * install mode, and anything else selects download mode. onCreate builds the text and buttons from
 * the UpdateInfo. In download mode, on Wi‑Fi, it can also offer the first bundled app, which is
 * downloaded after the main APK only when its checkbox is ticked. Cancel stores the pending
 * version and URL in preferences, and the optional tip stops future prompts.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.model.UpdateBindInfo;
import com.baidu.music.logic.model.UpdateInfo;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.logic.update.UpdateHelper;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;
import java.util.List;

public class UpdateNotificationDialog extends BDBaseAlertDialog {
	
	/**
	 * Mode values kept in mUpdateType; the constructors and checks use the literals 0 and 1
	 * directly, so these must stay equal to them.
	 */
	private static final int NETUPDATE = 0;
	private static final int LOCALUPDATE = 1;
	private int mUpdateType = NETUPDATE;
	private String mApkPath= "";
	/**
	 * Static, so every dialog instance shares the same helper for the main download, and a
	 * separate one for the bundled app.
	 */
	private static UpdateHelper helper = new UpdateHelper();
	private static UpdateHelper helper_attach = new UpdateHelper();
	private UpdateInfo mCheckAppVersionType;
	private TextView mOkTextView, mCancelTextView, mNoCheckTips, mWhatsNewTextView;
	private CheckedTextView mNoMoreCheckBox;
	private boolean auto_check = true;
	
	/**
	 * An empty or null apkpath falls back to download mode, so passing "" behaves like the
	 * three-argument constructor.
	 */
	public UpdateNotificationDialog(Context context, UpdateInfo param, String apkpath, boolean autocheck) {
		super(context);
		this.mCheckAppVersionType = param;
		this.auto_check = autocheck;
		if (!StringUtils.isEmpty(apkpath)) {
			mUpdateType = 1;
			mApkPath = apkpath;
		} else {
			mUpdateType = 0;
		}
	}
	
	public UpdateNotificationDialog(Context context, UpdateInfo param, boolean autocheck) {
		super(context);
		this.mCheckAppVersionType = param;
		mUpdateType = 0;
		this.auto_check = autocheck;
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_update);
        mWhatsNewTextView = (TextView) findViewById(R.id.whats_new);
	        
        String tip = "";
		// Install mode and download mode get different fixed lead-in texts, each followed by the
		// release notes from getWhatNews().
		if (mUpdateType == 1) {
        	tip = "您已下载最新版本.\n可立即安装 .\n更新内容：\n" + this.mCheckAppVersionType.getWhatNews();
		} else {
        	tip = "有新版本可供更新.\n更新内容：\n" + this.mCheckAppVersionType.getWhatNews();
		}
        mNoCheckTips = (TextView) findViewById(R.id.dialog_text_nocheck);
        mWhatsNewTextView.setText(tip);
        
        mNoMoreCheckBox = (CheckedTextView) findViewById(R.id.no_notify_show);
        mNoCheckTips.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sets the never-show-again preference, then closes without storing the pending
				// URL that the cancel button would save.
				PreferencesController.getPreferences(getContext()).setNoMoreShowUpdate(true);
				cancel();
			}
		});
        
        // The tip is only offered for automatic checks, not when the user started the check.
        if (auto_check) {
        	mNoCheckTips.setVisibility(View.VISIBLE);
		} else {
        	mNoCheckTips.setVisibility(View.GONE);
		}
        
        // Must run after mNoMoreCheckBox is looked up above, since it sets the checkbox state.
        initAttachSoftInfo();
		
		mOkTextView = (TextView) findViewById(R.id.ok);
        String txt = "";
		if (mUpdateType == 1) {
        	txt = "立即安装";
		} else {
        	txt = "立即更新";
		}
		
		
		mOkTextView.setText(txt);
        mOkTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In install mode this passes the stored path; in download mode it starts the
				// network download; either way the dialog closes afterwards.
				if (mUpdateType == 1) {
					UpdateHelper.installSoftware(mApkPath);
				} else {
					downloadSoft();
				}
				cancel();
			}
		});
        
        mCancelTextView = (TextView) findViewById(R.id.cancel);
        mCancelTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Remembers that an update is pending and where to fetch it, so it can be picked
				// up later without a new check.
				PreferencesController.getPreferences(getContext()).setHasNewVersion(true);
				PreferencesController.getPreferences(getContext()).setUpdateDownloadUrl(mCheckAppVersionType.getDownloadUrl());
				cancel();
			}
		});
	}
    
    /**
     * Starts the main download named from the version; for example, version "5.0" gives
     * "Baidu_Music5.0.apk". Only the first bind entry is downloaded, and only if its checkbox is
     * ticked.
     */
    private void downloadSoft() {
		helper.update(getContext(), mCheckAppVersionType.getDownloadUrl(), mCheckAppVersionType.getVersion(),
				"Baidu_Music" + mCheckAppVersionType.getVersion() + ".apk");
		if (mNoMoreCheckBox.isChecked()) {
			List<UpdateBindInfo> mBindInfo = mCheckAppVersionType.getBindInfo();
			if (mBindInfo == null || mBindInfo.size() == 0) {
				return;
			}
			UpdateBindInfo attachsoft = mBindInfo.get(0);
			helper_attach.update_attach(getContext(), attachsoft.downurl, "", "Baidu_Music_AttachSoft.apk");
		}
	}
    
    private void initAttachSoftInfo() {
        View deletefilecheckLayout = findViewById(R.id.deletefilecheckLayout);
		List<UpdateBindInfo> mBindInfo = mCheckAppVersionType.getBindInfo();
		UpdateBindInfo indexSoft = null;
		if (mBindInfo != null && mBindInfo.size() != 0) {
			indexSoft = mBindInfo.get(0);
		}
		boolean showAttachSoftInfo = true;
        // The null check comes first so the later checks never dereference a missing entry. Any
        // one of these conditions hides the offer: no entry, empty title, not on Wi‑Fi, package
        // already installed, or install mode.
        if (indexSoft == null || indexSoft.title.length() == 0
        		|| !NetworkHelpers.isUsingWifiNetwork(getContext()) /*只有在wifi下才询问下载捆绑软件*/
        		|| isAttachInstalled(indexSoft.pkgname)/*是否安装了*/
        		|| mUpdateType == 1 /*是否是安装状态*/) {
        	showAttachSoftInfo = false;
	    }
        
        if (showAttachSoftInfo) {
        	View divider = findViewById(R.id.divider);
            divider.setVisibility(View.VISIBLE);
        	deletefilecheckLayout.setVisibility(View.VISIBLE);
			TextView bindTextView = (TextView) findViewById(R.id.deletetext);
			bindTextView.setText(indexSoft.title);
			
			// A status of "0" starts the offer unticked; any other value starts it ticked.
			if (indexSoft.status.equals("0")) {
				mNoMoreCheckBox.setChecked(false);
			} else {
				mNoMoreCheckBox.setChecked(true);
			}
			
			// The whole row toggles the checkbox, so a tap anywhere on it flips the choice.
			deletefilecheckLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mNoMoreCheckBox.setChecked(!mNoMoreCheckBox.isChecked());
				}
			});
        } else {
        	View divider = findViewById(R.id.divider);
            divider.setVisibility(View.GONE);
        	deletefilecheckLayout.setVisibility(View.GONE);
			// Forcing it unticked makes downloadSoft skip the bundled download whenever the offer
			// is hidden.
			mNoMoreCheckBox.setChecked(false);
        }
    }
    
    /**
     * Collects the package names of every installed package and tests membership, so the match is
     * on exact package name.
     */
    private boolean isAttachInstalled(String pkg_name) {
    	List<PackageInfo> pinfo = getContext().getPackageManager().getInstalledPackages(0);
    	List<String> packageNames = new ArrayList<String>();
    	if (pinfo != null) {
    		for (int i = 0; i < pinfo.size(); i++) {
    			String pn = pinfo.get(i).packageName;
    			packageNames.add(pn);
    		}
    	}
    	
    	return packageNames.contains(pkg_name);
    }
}
