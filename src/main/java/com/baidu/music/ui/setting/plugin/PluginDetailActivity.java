/*
 * Shows the details of one plugin, passed in the "plugin" intent extra: its name, description,
 * size and image, plus a button to download it. The download button checks connectivity and the
 * wifi-only preference, then hands the plugin to PluginOnlineDataHepler and closes the screen. The
 * title bar's return area goes back.
 */
package com.baidu.music.ui.setting.plugin;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.common.bitmapfun.ImageFetcher;
import com.baidu.music.common.bitmapfun.ImageParam;
import com.baidu.music.common.plugin.Plugin;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.logic.plugin.PluginOnlineDataHepler;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.BaseMusicActicity;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

public class PluginDetailActivity extends BaseMusicActicity implements View.OnClickListener{
	
	View title_return_layout;
	TextView title_bar_title;
	TextView title;
	TextView desc;
	TextView size;
	ImageView image;
	View download;
	Plugin mPlugin;
	
	ImageFetcher mImageFetcher;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The image fetcher is bound to this activity and is used below for the plugin's
		// description image.
		mImageFetcher = ImageFetcher.getInstance(PluginDetailActivity.this);
		
		setContentView(R.layout.plugin_detail_activity);
		//标题
		title_return_layout = findViewById(R.id.title_return_layout);
		title_bar_title = (TextView)findViewById(R.id.title_bar_title);
		// Fixed title text shown in the shared title bar.
		title_bar_title.setText("音乐工具包");
		title_return_layout.setOnClickListener(this);
		
		title = (TextView) findViewById(R.id.title);
		desc = (TextView) findViewById(R.id.desc);
		image = (ImageView) findViewById(R.id.image);
		size = (TextView) findViewById(R.id.size);
		
		// Precondition: the starting intent carries a Plugin under "plugin", because the lines
		// below dereference it at once.
		mPlugin = (Plugin) getIntent().getSerializableExtra("plugin");
		title.setText(mPlugin.PName);
		desc.setText(mPlugin.PDesc);
		// PSize is shown as the raw string from the plugin data, after a label prefix.
		size.setText("大小:" + mPlugin.PSize);
		
		ImageParam imageParam = new ImageParam(mPlugin.desc_image , 4.0f);
		mImageFetcher.loadImage(imageParam, image);
		
		download = findViewById(R.id.download);
		download.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//判断网络状况
				boolean isNetworkAvliable = NetworkHelpers.isNetworkAvailable(getBaseContext());
				
				// With no network, only a toast is shown and nothing is started.
				if(!isNetworkAvliable){
					ToastUtils.showNetFailToast(getBaseContext());
				} else{
					//加入仅在wifi环境下使用的判断
					PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());					
					// When the wifi-only preference is on and the device is on mobile data, the
					// download waits for the user to choose continue in the dialog.
					if (pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
						//弹出对话框
						OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(PluginDetailActivity.this);
						connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
							
							@Override
							public void onContinue() {
								PluginOnlineDataHepler.getInstance(
										getApplicationContext()).startDownloadPlugin(mPlugin);
								// Closing right after queuing the download returns the user to the
								// previous screen.
								finish();
							}
							
							@Override
							public void onCancel() {
							}
						});
						connectInWifiDialog.show();
					} else {
						//开始
						PluginOnlineDataHepler.getInstance(
								getApplicationContext()).startDownloadPlugin(
								mPlugin);
						finish();
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Only the title bar's return area is registered with this listener; the download button
		// has its own.
		switch (v.getId()) {
		case R.id.title_return_layout:
			onBackPressed();
			break;

		default:
			break;
		}
	}
}
