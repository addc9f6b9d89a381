/*
 * Shows a single full-width entry image that, when tapped, opens a plugin, installing or
 * downloading it first if needed. A tap runs gotoVoiceActivity, which checks the network and the
 * Wi-Fi-only preference, pauses playback, then hands off to startOrDownload. That method starts an
 * installed plugin, installs an APK already at the plugin's local path, or asks the user before
 * download fetches it on a background thread. The plugin given to setPlugin is shared by all these
 * steps, and a null plugin hides the image.
 */
package com.baidu.music.ui.online.view;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.baidu.music.common.bitmapfun.ImageParam;
import com.baidu.music.common.plugin.Plugin;
import com.baidu.music.common.plugin.PluginManager;
import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.setting.recommend.MusicDownloadContinuousRunnable;
import com.baidu.music.ui.setting.recommend.MusicDownloadListener;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.File;

/**
 * 原创音乐入口
 *
 */
public class GoodVoiceEntranceView extends RecmdBaseView {
    
    /**
     * Context from the constructor, used for inflating, dialogs, toasts and starting the plugin.
     */
    Context mContext = null;
    private LayoutInflater mInflater = null;

    private ImageView mImage = null;
    
    private int mWidth = 0;
    private int mHeight = 0;
   
    /**构造函数
     * @param context
     */
    public GoodVoiceEntranceView(Context context) {
        super(context);
        this.mContext = context;
        
        initView();
    }
    
    /**构造函数
     * @param context
     * @param attrs
     * @param defStyle
     */
    public GoodVoiceEntranceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        
        initView();
    }
    
    /**
     * set plugin
     * @param p
     */
    public void setPlugin(Plugin p) {
        this.plugin = p;
        // The image is shown only while a plugin is set, so a null plugin leaves nothing to tap.
        if (plugin == null) {
        	mImage.setVisibility(View.GONE);
        }else {
        	mImage.setVisibility(View.VISIBLE);
        }
    }
    /**
      * 初始化View
      */
    private void initView() {
        mInflater = LayoutInflater.from(mContext);
        
        // Inflates with attachToRoot true, so v is this view itself and the lookup below searches
        // the inflated children.
        View v = mInflater.inflate(R.layout.voice_entrance_view, this, true);
    
        mImage = (ImageView)v.findViewById(R.id.voice_entrance_imgae);
        
        try {
        	setVisibility(View.VISIBLE);
        } catch (Throwable e) {
        	e.printStackTrace();
        	setVisibility(View.GONE);
        }
        
        mImage.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
            	gotoVoiceActivity();
            }
            
        });
       
        // Runs after mImage is found, since resizing reads and rewrites its layout params.
        resizeSmallImage(mImage);
    }
    
    /**
     * 
     * 计算宽高
     */
    private void computeImageWidth() {
        
        WindowManager wm = (WindowManager)TingApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int screenWidth = display.getWidth();
        mImage.getWidth();
        // The width is the screen width less this dimension on both sides, and the height keeps a
        // 612:100 ratio using integer division; e.g. a 1080 px screen with the dimension at 24 px
        // gives width 1032 and height 103200 / 612 = 168.
        int margin = (int)TingApplication.getAppContext().getResources().getDimension(R.dimen.eight_dip);
        // 左右 存在8dip的边距
        mWidth = screenWidth - margin * 2;
        //按612x100 来计算图片高
        mHeight = mWidth * 100 / 612;
    }
    
    /**
     * 重置入口图片的大小
     * 
     * @param v
     */
    private void resizeSmallImage(View v) {
        // 设置大小
        computeImageWidth();
        
        // The computed size is written into the layout params before the first layout pass, so the
        // image is measured at that size.
        LayoutParams lp = (LayoutParams)mImage.getLayoutParams();
        lp.width = mWidth;
        lp.height = mHeight;
        mImage.setLayoutParams(lp);
    }
    
    /**
     * 进入原生态页面
     */
    private void gotoVoiceActivity() {
    	// Each tap checks connectivity first; with no network only a toast is shown.
    	if (!NetworkHelpers.isNetworkAvailable(mContext)) {
    		// 网络不可用，则返回
    		ToastUtils.showNetFailToast(mContext);
    		return;
    	}
    	
    	// 检查Preference，是否只允许在Wifi环境下播放.
    	PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
    	// With Wi-Fi-only on and mobile data in use, nothing opens yet; continue in the dialog
    	// re-runs this whole method from the start, and cancel does nothing.
    	if ((pc.getOnlyUseWifi()) && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
    		OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(mContext);
    		connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
    			@Override
    			public void onContinue() {
    				gotoVoiceActivity();
    			}

    			@Override
    			public void onCancel() {
    				
    			}

    		});
    		connectInWifiDialog.show();
    	} else {
	    	
	    	// A missing plugin hides the entry instead of opening anything, the same rule
	    	// setPlugin applies.
	    	if (plugin == null) {
	    		mImage.setVisibility(View.GONE);
				return;
	    	}
	    	// Playback is paused before the plugin is started, installed or offered for download.
	    	MusicPlayServiceController.pauseMusic();
        	startOrDownload();
    	}
    }
    
	/**
	 * Shows or hides the image whether or not a plugin is set.
	 */
	public void setImageVisible(boolean visible) {
		if (visible) {
			mImage.setVisibility(View.VISIBLE);
		} else {
			mImage.setVisibility(View.GONE);
		}
	}
	
	public void setImgageUrl(String imgurl) {
		ImageParam param= new ImageParam(imgurl, 0);
		// Uses the measured size, so before the image has been measured both values are 0.
		param.setHeight(mImage.getMeasuredHeight());
		param.setWidth(mImage.getMeasuredWidth());
		mImageFetcher.loadImage(param,mImage);
		
	}
	
	/**
	 * Plugin this entry opens; every step from gotoVoiceActivity through download reads it.
	 */
	Plugin plugin;
	
	void startOrDownload() {
		// Three cases in order: an installed plugin is started, an APK already at localPath is
		// installed, and otherwise the user is asked whether to download.
		if (PluginManager.hasInstallPlugin(plugin)) {
			PluginManager.startPlugin(plugin,mContext);
		}else {
			File apkFile = new File(plugin.localPath());
			if (apkFile.exists()) {
				PluginManager.installPlugin(plugin);
			}else {
				// show ,ask to download,
				tipDialog = DialogUtils.getMessageDialog(mContext, "提示", "是否下载插件？", new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Confirming starts the download and then closes the prompt; the other
						// button only closes it.
						download();


						tipDialog.dismiss();
					}
				}, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						tipDialog.dismiss();
					}
				});
				tipDialog.show();
			}
		}
	}
	
	/**
	 * Holds the download prompt so its button listeners, created before the dialog exists, can
	 * dismiss it.
	 */
	Dialog tipDialog;
	
	/**
	 * Download thread, kept so that a second download is not started while one is still running.
	 */
	private Thread mDownloadThread;
	
	void download() {
		// Returns at once while an earlier download thread is alive, so repeated confirmations
		// start only one download.
		if (mDownloadThread != null && mDownloadThread.isAlive()) {
			return;
		}
		// Downloads into localPath plus ".tmp" so that the real path, which startOrDownload treats
		// as a ready APK, appears only after the download finishes.
		MusicDownloadContinuousRunnable dr = new MusicDownloadContinuousRunnable(mContext, plugin.PUrl, plugin.localPath()+".tmp", 0L);
		dr.addListener(new MusicDownloadListener() {
			
			@Override
			public void notifyStatus(int status) {
				// do install
				if (status == 1 || status == 4){
					// On status 1 or 4 the temporary file is renamed to localPath and installed;
					// other statuses leave the temporary file as it is.
					File f = new File(plugin.localPath()+".tmp");
					f.renameTo(new File(plugin.localPath()));
					PluginManager.installPlugin(plugin);
				}
			}
			
			@Override
			public void notifyProgress(long downloadSize, long totalSize) {
			}
		});
		// The runnable runs on a new thread so the download does not block the caller.
		mDownloadThread = new Thread(dr);
		mDownloadThread.start();
	}

	
}
