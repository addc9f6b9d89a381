/*
 * Serializable record for one plugin package: its name, package, main activity, version codes,
 * download metadata and a lifecycle state byte. localPath builds the versioned file path, under
 * the plugin directory, where its APK is kept.
 */
package com.baidu.music.common.plugin;

import com.baidu.music.common.utils.EnvironmentUtilities;

import java.io.File;
import java.io.Serializable;

public class Plugin implements Serializable{
	private static final long serialVersionUID = 1L;
	public String PName = "";
	public String PPath = "";
	public String PDesc = "";
	public String PMainActivity = "";
	public String PkgName = "";
	public int	PVersionCode = 0;
	public String show_action = "";
	public String desc_image = "";
	public int PLatestVersionCode = 0;
	public int NeedSDKVersionCode = 0;
	public String PDate = "";
	public String PUrl = "";
	public String PSize = "";

	public static final byte STATE_DISCOVERY = 0;
	public static final byte STATE_DOWNLOADED = 1;
	public static final byte STATE_INSTALLED = 2;
	public static final byte STATE_ACTIVE = 3;
	public static final byte STATE_NEED_UPDATE = 4;
	/**
	 * A new plugin starts in STATE_DISCOVERY, the first of five state codes numbered 0 to 4.
	 */
	public byte PState = STATE_DISCOVERY;
	
	public static Plugin getEmptyPlugin(){
		return new Plugin();
	}

	/**
	 * Joins the plugin directory and PPath, ensures an .apk suffix, then puts _PLatestVersionCode
	 * before it. For example, PPath "x" with version 3 gives dir/x_3.apk, and so does PPath
	 * "x.apk".
	 */
	public String 	localPath(){
		String localPath = EnvironmentUtilities.getTingPluginPath() + File.separatorChar + PPath;
		if(localPath.endsWith(".apk")){
			localPath = localPath.replace(".apk", "_" + PLatestVersionCode + ".apk");
		}
		else{
			localPath += ".apk";
			localPath = localPath.replace(".apk", "_" + PLatestVersionCode + ".apk");
		}
		
		return localPath;
	}
	
}
