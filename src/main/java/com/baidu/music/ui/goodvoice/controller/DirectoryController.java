/*
 * Creates the caching folder when it is missing and, only on that creating call, adds an empty
 * .nomedia file so Android's media scanner skips it; an IOException is printed, not thrown.
 */
package com.baidu.music.ui.goodvoice.controller;

import com.baidu.music.common.utils.EnvironmentUtilities;

import java.io.File;
import java.io.IOException;

public class DirectoryController {
	
	
	public static void checkDownloadDir(){
	File file = new File(EnvironmentUtilities.getGoodVoiceCachingPath());
	if (!file.exists() || !file.isDirectory() ) {
		file.mkdirs();
		File nomedia = new File(EnvironmentUtilities
				.getGoodVoiceCachingPath() + File.separator + ".nomedia");
		if (!nomedia.exists()) {
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
}
