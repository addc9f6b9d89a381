/*
 * Draws one grid tile for a plugin: its image, name, not-installed badge, download progress and
 * delete button. A tap opens the detail page, launches the plugin or installs it, depending on its
 * state. setImageFetcher and onFinishInflate must run before setPlugin, which uses the views found
 * there and mImageFetcher. refresh recomputes the indicators and writes mPlugin.PState, which
 * onClick then reads. While a download is listed, mHandler polls refreshProgress every 500 ms
 * until its messages are removed.
 */
package com.baidu.music.ui.setting.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.music.common.bitmapfun.ImageFetcher;
import com.baidu.music.common.bitmapfun.ImageParam;
import com.baidu.music.common.plugin.Plugin;
import com.baidu.music.common.plugin.PluginManager;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.logic.plugin.PluginOnlineDataHepler;
import com.ixderex.mp3.oemc.android.R;

import java.io.File;

public class PluginCell extends RelativeLayout implements View.OnClickListener {
	
	/**
	 * This is null until setPlugin runs, and every later method dereferences it.
	 */
	Plugin mPlugin;
	ImageView image;
	ImageView ic;
	ProgressBar progress;
	TextView title;
	TextView status;
	ImageButton del;
	Handler mHandler;
	
	/**
	 * Set by openManager; when true, a tap on the tile uninstalls instead of opening or launching.
	 */
	boolean mIsDel;
	
	ImageFetcher mImageFetcher;

	public PluginCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PluginCell(Context context) {
		super(context);
	}

	public PluginCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		image = (ImageView) findViewById(R.id.image);
		progress = (ProgressBar) findViewById(R.id.progress);
		title = (TextView) findViewById(R.id.title);
		status = (TextView) findViewById(R.id.status);
		ic = (ImageView) findViewById(R.id.ic);
		del  = (ImageButton) findViewById(R.id.del);
		// The delete button uninstalls only a plugin that is still installed.
		del.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(PluginManager.hasInstallPlugin(mPlugin)) {
					PluginManager.uninstallPlguin(mPlugin, false);
				}
			}
		});
		setOnClickListener(this);
		
		// Each message 0 refreshes the progress and posts another message 0 500 ms later, so one
		// message keeps a loop alive. Callers therefore remove pending 0s before sending, to keep
		// a single loop.
		mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				refreshProgress();
				
				mHandler.sendEmptyMessageDelayed(0, 500);
			}
		};
	}
	
	public void setPlugin(Plugin plugin) {
		mPlugin = plugin;
		// An empty package name marks a filler plugin used to pad a grid row. INVISIBLE keeps the
		// tile's space in the layout so the columns stay aligned.
		if(StringUtils.isEmpty(mPlugin.PkgName)) {
			setVisibility(View.INVISIBLE);
		} else {
			title.setText(mPlugin.PName);
			
			ImageParam imageParam = new ImageParam(mPlugin.desc_image , 4.0f);
			mImageFetcher.loadImage(imageParam, image);
			
			refresh();
			
			// The tile starts in normal mode with the delete button hidden.
			openManager(false);
		}
	}
	
	public void refresh() {
		PluginOnlineDataHepler dataHepler = PluginOnlineDataHepler.getInstance(getContext());
		// Clearing message 0 first stops repeated refresh calls from stacking several 500 ms
		// loops.
		if(dataHepler.getDownloadingMap().containsKey(mPlugin.PkgName)) {
			mHandler.removeMessages(0);
			mHandler.sendEmptyMessage(0);
		}
		
		boolean isInstall = PluginManager.hasInstallPlugin(mPlugin);
		if(isInstall) {
			ic.setVisibility(View.GONE);
		} else {
			ic.setVisibility(View.VISIBLE);
		}
		
		// This only hides the delete button, for example after an uninstall done in manager mode.
		// Showing it is left to openManager.
		if(del.getVisibility() == View.VISIBLE && !isInstall) {
			del.setVisibility(View.GONE);
		}
		
		boolean isDownloading = PluginOnlineDataHepler.getInstance(getContext()).getDownloadingMap().containsKey(mPlugin.PkgName);
		if(isDownloading){
			progress.setVisibility(View.VISIBLE);
		}else{
			progress.setVisibility(View.GONE);
		}
		
		// PState derivation: STATE_NEED_UPDATE installed but older than PLatestVersionCode,
		// STATE_INSTALLED installed and current, STATE_DOWNLOADED not installed but the APK file
		// is present, STATE_DISCOVERY neither. PluginSettingCell.loadData uses the same mapping.
		final File apkFile = new File(mPlugin.localPath()); 
		if(isInstall) {
			if(PluginManager.getPluginVersion(mPlugin) < mPlugin.PLatestVersionCode) {
				mPlugin.PState = Plugin.STATE_NEED_UPDATE;
			} else {
				mPlugin.PState = Plugin.STATE_INSTALLED;
			}
		} else {
			if(apkFile.exists()) {
				//安装
				mPlugin.PState = Plugin.STATE_DOWNLOADED;
			} else {
				//下载
				mPlugin.PState = Plugin.STATE_DISCOVERY;
			}
		}
	}

	public void openManager(boolean isdel) {
		// Stored for onClick, which switches behaviour on it.
		mIsDel = isdel;
		
		boolean isInstall = PluginManager.hasInstallPlugin(mPlugin);
		// Even in manager mode, only an installed plugin gets a delete button.
		if(isdel && isInstall) {
			del.setVisibility(View.VISIBLE);
		} else {
			del.setVisibility(View.GONE);
		}
	}
	
	public void setImageFetcher(ImageFetcher imageFetcher) {
		mImageFetcher = imageFetcher;
	}
	
	@Override
	public void onClick(View v) {
		PluginOnlineDataHepler dataHepler = PluginOnlineDataHepler.getInstance(getContext());
		// Taps are ignored while this plugin is in the downloading map.
		if(dataHepler.getDownloadingMap().containsKey(mPlugin.PkgName)) {
			return;
		}
		
		if(mIsDel) {
			if(PluginManager.hasInstallPlugin(mPlugin)) {
				PluginManager.uninstallPlguin(mPlugin, false);
			}
		} else {
			// not downloaded yet or a newer version exists: open the detail page
			if(mPlugin.PState == Plugin.STATE_DISCOVERY
					|| mPlugin.PState == Plugin.STATE_NEED_UPDATE){
				Intent intent = new Intent(getContext(), PluginDetailActivity.class);
				// PluginDetailActivity reads this back with getSerializableExtra under the same
				// key.
				intent.putExtra("plugin", mPlugin);
				getContext().startActivity(intent);
			} else if(mPlugin.PState == Plugin.STATE_INSTALLED) {
				PluginManager.startPlugin(mPlugin,getContext());
			} else if(mPlugin.PState == Plugin.STATE_DOWNLOADED) {
				PluginManager.installPlugin(mPlugin);
				// Starts the progress poll after the install call, the same way refresh does for a
				// listed download.
				mHandler.removeMessages(0);
				mHandler.sendEmptyMessage(0);
			}
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Log.d("plg", "onAttachedToWindow");
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Log.i("plg", "onDetachedFromWindow");
		// Removing message 0 ends the self-reposting loop, so the handler stops calling back into
		// a detached view.
		mHandler.removeMessages(0);
	}
	
	void refreshProgress() {
		PluginOnlineDataHepler dataHepler = PluginOnlineDataHepler.getInstance(getContext());
		PluginOnlineDataHepler.PluginDownloadObj downloadObj = dataHepler.getDownloadingMap().get(mPlugin.PkgName);
		// A missing entry or a total size of zero or less returns early, which also avoids a
		// division by zero below.
		if(downloadObj == null || downloadObj.totalSize <= 0) 
			return;
		
		// The 100L makes the multiplication use long, so large byte counts cannot overflow int.
		// For example, 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25.
		int p = (int) (downloadObj.downloadSize * 100L / downloadObj.totalSize);
		progress.setProgress(p);
		progress.setVisibility(View.VISIBLE);
		
		int status = downloadObj.status;
		// Status 1 or 4 just hides the bar. Status 2 also shows a download-error toast, and 3 a
		// not-enough-storage toast. Any other value leaves the bar visible.
		switch (status) {
		case 1:
		case 4:
			progress.setVisibility(GONE);
			break;
		case 2:
			ToastUtils.showLongToast(getContext(), "下载插件" + mPlugin.PName + "错误请重试");
			progress.setVisibility(GONE);
			break;
		case 3:
			ToastUtils.showLongToast(getContext(), "下载插件" + mPlugin.PName + ",sdcard空间不足,请重试");
			progress.setVisibility(GONE);
			break;
		}
	}
	
	
}
