/*
 * Fetches the plugin list and lays it out as a four-column grid of PluginCell tiles, with a button
 * that toggles a manager mode showing delete buttons. loadData parses the fetched JSON into Plugin
 * objects with a computed PState. It passes the list to mHandler, which shows the section and
 * calls setData, or hides the section when the list is empty or the fetch fails. setData pads the
 * list with empty plugins, and only real tiles enter cells, which the manage button and refresh
 * iterate. Call setmImageFetcher before data arrives, since each tile receives mImageFetcher.
 */
package com.baidu.music.ui.setting.plugin;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.baidu.music.common.bitmapfun.ImageFetcher;
import com.baidu.music.common.plugin.Plugin;
import com.baidu.music.common.plugin.PluginManager;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.model.BaseObject;
import com.baidu.music.logic.plugin.PluginOnlineDataHepler;
import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginSettingCell extends LinearLayout {
	
	List<Plugin> mList;
	LinearLayout layout;
	Button btn;
	/**
	 * This holds the current mode; it is flipped only after every tile has been told the new one.
	 */
	boolean isOpenManager;

	public PluginSettingCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	ImageFetcher mImageFetcher;
	public void setmImageFetcher(ImageFetcher mImageFetcher) {
		this.mImageFetcher = mImageFetcher;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		layout = (LinearLayout) findViewById(R.id.content);
		btn = (Button) findViewById(R.id.btn);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no real tiles the button does nothing, and the mode stays unchanged.
				if(cells == null || cells.size() == 0) {
					return;
				}
				
				for(PluginCell pc : cells) {
					// Each tile is given the mode it is about to enter, which is why the negation
					// comes before the flip below.
					pc.openManager(!isOpenManager); 
				}
				
				isOpenManager = !isOpenManager;
				if(isOpenManager) {
					btn.setText("完成");
					btn.setTextColor(Color.WHITE);
					btn.setBackgroundResource(R.drawable.bt_mymusic_finish);
				} else {
					btn.setText("管理");
					btn.setTextColor(0xFF667780);
					btn.setBackgroundResource(R.drawable.bg_btn);
				}
			}
		});
	}
	
	public void loadData() {
		try {
		
			PluginOnlineDataHepler dataHepler = PluginOnlineDataHepler.getInstance(getContext());
			dataHepler.fetchPlugins(new PluginOnlineDataHepler.PluginListener() {

				@Override
				public void onFetchSuccess(BaseObject obj) {
					String jsonStr = obj.getJSON();
					// The raw JSON is cached before parsing, so even a response that fails to
					// parse replaces the cache.
					PreferencesController.getPreferences(getContext()).savePluginCaches(jsonStr);
					List<Plugin> list = new ArrayList<Plugin>();
					try {
						JSONObject jo = new JSONObject(jsonStr);
						// A missing "result" array leaves the list empty, which hides the whole
						// section.
						JSONArray ja = jo.optJSONArray("result");
						if(ja != null && ja.length() > 0) {
							for(int i = 0 ; i < ja.length() ; i++) {
								JSONObject p = ja.optJSONObject(i);
								Plugin plugin = new Plugin();
								plugin.PSize = p.optString("size");
								plugin.PName = p.optString("name");
								plugin.PDesc = p.optString("desc");
								plugin.PDate = p.optString("date");
								plugin.desc_image = p.optString("imageurl");
								plugin.PkgName = p.optString("package");
								plugin.PMainActivity = p.optString("activity");
								plugin.PUrl = p.optString("download");
								plugin.PPath = p.optString("file");
								// optInt yields 0 when "ver" is absent, so any installed version
								// counts as current.
								plugin.PLatestVersionCode = p.optInt("ver");
								
								// This is the same state mapping as PluginCell.refresh.
								File apkFile = new File(plugin.localPath());
								if(PluginManager.hasInstallPlugin(plugin)) {
									if(PluginManager.getPluginVersion(plugin) < plugin.PLatestVersionCode) {
										plugin.PState = Plugin.STATE_NEED_UPDATE;
									} else {
										plugin.PState = Plugin.STATE_INSTALLED;
									}
								} else {
									if(apkFile.exists()) {
										//安装
										plugin.PState = Plugin.STATE_DOWNLOADED;
									} else {
										//下载
										plugin.PState = Plugin.STATE_DISCOVERY;
									}
								}
								
								list.add(plugin);
							}
						}
					} catch (JSONException e) {
						// On a parse error the list keeps the plugins parsed before the failure,
						// and they are still shown.
						e.printStackTrace();
					}
					
					Log.d("plg", ">>" + list.size());
					
					// Dropping a pending list means only the latest fetch result is applied.
					mHandler.removeMessages(1);
					if(list.size() > 0) {
						Message msg = mHandler.obtainMessage(1, list);
						mHandler.sendMessageDelayed(msg, 100);
					} else {
						mHandler.sendEmptyMessage(2);
					}
					
				}

				@Override
				public void onFetchFailure() {
					Log.d("plg", ">>onFetchFailure");
					mHandler.removeMessages(1);
					mHandler.sendEmptyMessage(2);
				}
			});
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Created during construction, so the handler runs on the thread that built this view; both
	 * fetch callbacks reach the UI only through it.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// Message 1 is sent only from onFetchSuccess, so its obj is that callback's
				// List<Plugin>.
				List<Plugin> list = (List<Plugin>) msg.obj;
				setVisibility(View.VISIBLE);
				setData(list);
				break;
			case 2:
				setVisibility(View.GONE);
				break;

			default:
				break;
			}
			
		}
	};
	
	
	/**
	 * Holds only tiles with a non-empty package name; it is cleared and refilled on each setData.
	 */
	List<PluginCell> cells = new ArrayList<PluginCell>();

	public void setData(List<Plugin> list) {
		// The grid is rebuilt from scratch. Removing tiles that are on screen detaches them, which
		// stops their progress polling.
		layout.removeAllViews();
		mList = list;
		cells.clear();
		
		Log.d("plg_cell", "start --> ");
		if(list != null && list.size() > 0) {
			int count = 0;
			LinearLayout row = createLayout();
			// The caller's list is padded in place, and mList points to it too. For example, 6
			// plugins give 6 % 4 = 2, so 2 fillers are added for two full rows of 4.
			if(list.size() % 4 != 0) {
				int fillerCount = 4 - list.size() % 4;
				for(int i = 0 ; i < fillerCount ; i ++) {
					list.add(Plugin.getEmptyPlugin());
				}
			}
			
			Log.d("plg_cell", "start -->1 ");
			
			layout.addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			for(int i = 0 ; i < list.size() ; i ++) {
				count ++;
				
				Log.d("plg_cell", "start -->2 ");
				
				PluginCell cell = (PluginCell) LayoutInflater.from(getContext()).inflate(R.layout.plugin_cell, null);
				// A width of 0 with weight 1 splits each row into four equal columns.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT,	1.0f);
				
				cell.setImageFetcher(mImageFetcher);
				row.addView(cell, lp);
				
				// A new row is added after every fourth tile. Because the padded length is a
				// multiple of four, this leaves an empty trailing row; 8 tiles end with a third,
				// empty row.
				if(count % 4 == 0) {
					row = createLayout();
					layout.addView(row);
				} 
				
				Log.d("plg_cell", "start -->3 ");

				// setPlugin runs after setImageFetcher because it loads the image through that
				// fetcher.
				cell.setPlugin(list.get(i));
				
				Log.d("plg_cell", "start -->3.1 ");
				
				// Fillers are kept out of cells, so the manage button and refresh skip them.
				if(StringUtils.isEmpty(list.get(i).PkgName)) {
				} else {
					cells.add(cell);
				}
				
				Log.d("plg_cell", "start -->3.2 ");
			}
		}
		
		Log.d("plg_cell", "start -->4 ");
		
		handleIsInstall();
		
		Log.d("plg_cell", "end --> ");
	}
	
	
	LinearLayout createLayout() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(HORIZONTAL);
		layout.setGravity(Gravity.CENTER);
		return layout;
	}

	/**
	 * Only real tiles are refreshed, then the manage button is rechecked, since installs may have
	 * changed.
	 */
	public void refresh() {
		for(PluginCell pc : cells) {
			pc.refresh();
		}
		
		handleIsInstall();
		
	}
	
	
	/**
	 * The manage button is visible only if at least one listed plugin is installed; a null or
	 * empty list hides it.
	 */
	void handleIsInstall() {
		if(mList != null && mList.size() > 0) {
			for(Plugin p : mList) {
				if(PluginManager.hasInstallPlugin(p)) {
					btn.setVisibility(View.VISIBLE);
					return;
				} 
			}
			
			btn.setVisibility(View.GONE);
		} else {
			btn.setVisibility(View.GONE);
		}
	}
	
}
