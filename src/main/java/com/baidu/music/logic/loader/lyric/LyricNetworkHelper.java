/*
 * Downloads a lyric file over HTTP into a lyric directory and reports each attempt to
 * LogController. It can also look up a song's lyric link from its Music record. downloadLyricFile
 * builds the target path from fileName plus the URL's extension, removes any old copy, and copies
 * the response body byte by byte into the file. The whole download is wrapped in begin and end log
 * calls that share one procId, and the log is sent once at the end. It returns the absolute path
 * on success, null when fileName is empty, and an empty string for an empty URL or a failed
 * download.
 */
package com.baidu.music.logic.loader.lyric;

import com.baidu.music.common.http.HttpHelper;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.FilenameUtils;
import com.baidu.music.common.utils.FlowRateManagement;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.Music;
import com.baidu.music.logic.online.MusicController;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * 下载歌词文件的帮助类
 */
class LyricNetworkHelper {
    private static final String TAG = LyricNetworkHelper.class.getName();

    public LyricNetworkHelper() {
    }

    /**
     * 根据歌曲ID获取歌词链接
     */
    public static String getLyricLinkBySongId(long songid) {
        // Stays null unless MusicController returns a Music that reports itself available, so
        // callers get null for unknown or unavailable songs.
        String strLink = null;
        Music music = MusicController.getMusicInfo(songid);
        if (music != null && music.isAvailable()) {
            strLink = music.mLrcLink;
        }
        return strLink;
    }

    /**
     * 下载OnLine歌词文件
     * 
     * @param fileName ：文件名称
     * @param lyricUrl ：歌词Url
     * @return 保存的路径
     */
    public static String downloadLyricFile(LyricGetRequest lyricReq, final String saveDir, String fileName,
            String lyricUrl) {
        showLog("+++downloadLyricile,start,lyricUrl:" + lyricUrl);
        /**
         * 下载成功后的存储地址
         */
        String filePath = null;

        // An empty name yields null, whereas an empty URL below yields an empty string, so callers
        // can tell the two cases apart.
        if (StringUtils.isEmpty(fileName))
            return filePath;
        if (StringUtils.isEmpty(lyricUrl)) {
            lyricUrl = "";
        }

        if (StringUtils.isEmpty(lyricUrl))
            return "";

        String urlSavePath = saveDir;
        if (StringUtils.isEmpty(urlSavePath)) {
            urlSavePath = EnvironmentUtilities.getTingLyricPath();
        }
        String urlSaveName = fileName;

        // When the extension found is empty, lrc is used, so a fileName of abc becomes abc.lrc
        // under urlSavePath.
        String lyricExt = FilenameUtils.getExtension(lyricUrl);
        if (StringUtils.isEmpty(lyricExt)) {
            lyricExt = "lrc";
        }
        urlSaveName = urlSaveName + "." + lyricExt;

        File urlSaveFile = new File(urlSavePath + EnvironmentUtilities.SYSTEM_SEPARATOR + urlSaveName);
        // Any earlier copy is removed first so the file written below starts empty and an old copy
        // is not mistaken for the new download.
        if (urlSaveFile.exists()) {
            try {
                urlSaveFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // procId ties the connect and action events together; each exit after it is obtained ends
        // both events and calls sendLyricLog once.
        LogController logController = LogController.createInstance(TingApplication.getAppContext());
        long procId = logController.beginLyricAction(lyricReq);
        logController.beginLyricConnect(procId);
        boolean connectOk = false;
        HttpClient client = HttpHelper.createHttpClientSimple2();
        InputStream iStream = null;
        FileOutputStream fStream = null;
        try {
            HttpGet get = new HttpGet(lyricUrl.trim());
            HttpResponse response = client.execute(get);
            final HttpEntity resEntity = response.getEntity();
            // Traffic is counted from the declared Content-Length before the status is checked, so
            // error responses are counted too; an unknown length (-1) or 0 fails the check below.
            long contentLen = resEntity.getContentLength();
            FlowRateManagement.addFlowRate(contentLen);

            StatusLine sl = response.getStatusLine();
            int resultCode = sl.getStatusCode();
            // connectOk records only that the server answered 200 with a body; whether filePath
            // gets set decides if the whole action counts as successful.
            if (resultCode == HttpStatus.SC_OK && contentLen > 0) {
                connectOk = true;
                // save lyric to file
                urlSaveFile.createNewFile();
                iStream = resEntity.getContent();
                fStream = new FileOutputStream(urlSaveFile);

                int i = 0;
                while ((i = iStream.read()) != -1) {
                    fStream.write(i);
                }

                filePath = urlSaveFile.getAbsolutePath();

            } else {
                // This branch ends and sends the log itself because it returns early; the finally
                // block still closes the streams and shuts down the client.
                logController.endLyricConnect(procId, false);
                logController.endLyricAction(procId, false);
                logController.sendLyricLog(procId);
                return "";
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "download lyric error", e);
            // A partial file is deleted and filePath is set to empty so the result reports
            // failure.
            if (urlSaveFile.exists()) {
                urlSaveFile.delete();
            }
            filePath = "";
        } finally {
            try {
                if (fStream != null)
                    fStream.close();
                if (iStream != null)
                    iStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each call creates its own client, so its connection manager is shut down on every
            // path, including the early return.
            client.getConnectionManager().shutdown();
        }

        logController.endLyricConnect(procId, connectOk);
        // Both null and empty count as a failed action here.
        if (filePath == null || filePath.length() == 0) {
            // 加载失败
            logController.endLyricAction(procId, false);
        } else {
            // 加载成功
            logController.endLyricAction(procId, true);
        }
        logController.sendLyricLog(procId);

        showLog("+++downloadLyricile,end,path:" + filePath);
        return filePath;
    }

    static private void showLog(String log) {
        LogUtil.d(LyricNetworkHelper.class.getName(), log);
    }
}
