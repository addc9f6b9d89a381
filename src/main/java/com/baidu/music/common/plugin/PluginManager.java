/*
 * Static helpers that check, query, install, uninstall and launch a plugin app through the package
 * manager and system intents. They use Plugin's package name, main activity and local APK path,
 * and return false or 0 instead of throwing when a lookup or launch fails.
 */
package com.baidu.music.common.plugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.baidu.music.common.utils.StringUtils;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.File;

public class PluginManager {

	public static boolean hasInstallPlugin(Plugin p){
		try {
			PackageManager pm = TingApplication.getAppContext().getPackageManager();
			// getPackageInfo throws for a package that is not present, so the catch is the usual
			// not-installed path.
			PackageInfo pi = pm.getPackageInfo(p.PkgName, 0);
			if(pi != null){
				return true;
			}
			
			return false;
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public static int getPluginVersion(Plugin p){
		// Returns 0 when the plugin has no main activity name, even if its package is installed.
		if(p != null && !StringUtils.isEmpty(p.PMainActivity)){
			PackageManager pm = TingApplication.getAppContext().getPackageManager();
			try {
				PackageInfo pi = pm.getPackageInfo(p.PkgName, 0);
				return pi.versionCode;
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return 0;
	}
	
	public static boolean installPlugin(Plugin p){
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);  
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Opens the versioned APK from localPath with the system installer. True only means
			// the intent started, not that installation finished.
			intent.setDataAndType(Uri.parse("file://" + p.localPath()), "application/vnd.android.package-archive");  
			TingApplication.getAppContext().startActivity(intent);
			
			return true;
		}catch (Exception e) {
		}
		
		return false;
	}
	
	public static boolean uninstallPlguin(Plugin p, boolean andDeletePkg){
		if(p != null){
			try {
				Uri t = Uri.parse("package:" + p.PkgName);
				Intent i = new Intent(Intent.ACTION_DELETE, t);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				TingApplication.getAppContext().startActivity(i);
				
				// The uninstall prompt runs separately, so the APK is deleted right after it
				// starts, whatever the user chooses.
				if(andDeletePkg){
					File f = new File(p.localPath());
					if(f != null && f.exists()){
						f.delete();
					}
				}
				
				return true;
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return false;
		
	}
	
	public static boolean startPlugin(Plugin p, Context context){
		if(p == null || StringUtils.isEmpty(p.PMainActivity)){
			return false;
		}
		
		try {
			Intent t = new Intent();
			ComponentName cn = new ComponentName(p.PkgName, p.PMainActivity);
			t.setComponent(cn);
			t.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(t);
			
			return true;
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
}
