package com.baidu.music.logic.download;

import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.DownloadEntry;

/**
 * 收集下载参数
 */
public class SongDownloadDetail {
    /**
     * 在线数据
     */
    public BaiduMp3MusicFile mBmmf;
    
    /**
     * 歌曲相对应的列表项
     */
    public DownloadEntry mSongDetailData;
    
    /**
     * 品质列表的ID
     */
    public int mQuality;
    
    /*是否为收藏下载*/
    public boolean mIsFavDownload;
}
