/*
 * Contract for the three per-song popup actions: favorite, download and share. Each receives the
 * online fragment that does the work, the song and the row view. FavDownLoadShareListener
 * implements it.
 */
package com.baidu.music.ui.online.popupwindow;

import android.view.View;

import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.ui.online.BaseOnlineFragment;

/**
 * 收藏、下载、分享 向对应的adapter使用的方法提供接口 做些简单的预处理，引导到对应的对应的fragment的方法中去处理
 * 
 */
public interface FavDownLoadShareListenerInterface {
    
    public void itemFavClicked(BaseOnlineFragment fragment, BaiduMp3MusicFile item, View view);
    
    public void itemDownloadClicked(BaseOnlineFragment fragment, BaiduMp3MusicFile item, View view);
    
    public void itemShareClicked(BaseOnlineFragment fragment, BaiduMp3MusicFile item, View view);
	
}
