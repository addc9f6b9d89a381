/*
 * Dialog shell that only applies the IphoneDialog style to its context.
 */
package com.baidu.music.common.plugin;

import android.app.Dialog;
import android.content.Context;

import com.ixderex.mp3.oemc.android.R;

public class PluginDownloadDialog extends Dialog{

	public PluginDownloadDialog(Context context) {
		super(context, R.style.IphoneDialog);
	}

}
