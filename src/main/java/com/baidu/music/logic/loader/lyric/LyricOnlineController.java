/*
 * Resolves a lyric URL for a title and artist, either from a given url or by asking
 * LyricPicController. It then downloads that URL into the lyric directory unless a file with the
 * built name already exists. getLyric chains getLyricUrl and the two private downloadLyric
 * overloads: the first picks the file name and reuses an existing file, and the second performs
 * the HTTP GET and writes the body. Unlike LyricNetworkHelper, an existing file is returned as is
 * rather than replaced, and no action log is sent.
 */
package com.baidu.music.logic.loader.lyric;

import com.baidu.music.common.http.HttpHelper;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.FilenameUtils;
import com.baidu.music.common.utils.FlowRateManagement;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.online.LyricPicController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 联网请求歌词访问类
 */
public class LyricOnlineController {

    /**
     * 联网请求歌词
     * 
     * @param aTitle ： 标题
     * @param aArtist ： 歌手
     * @return ： 获取到的歌词路径；没有歌词地址时为空串，下载失败时为 null
     */
    public static String getLyric(String aTitle, String aArtist, String url) {
        // The SD card folders are checked before anything is written; lrcPath stays empty when no
        // usable link is found.
        LocalController.checkSdcardFolder();
        String lrcPath = "";
        // 根据歌手和歌名给出的歌词地址
        String lrcLink = getLyricUrl(aTitle, aArtist, url);
        // 下载歌词文件并返回歌词存放的路径
        if (!StringUtils.isEmpty(lrcLink)) {
            lrcPath = downloadLyric(aTitle, aArtist, lrcLink);
        }

        return lrcPath;
    }

    /**
     * 获取歌词Url
     * 
     * @param aTitle ： 标题
     * @param aArtist ： 歌手
     * @return 歌词Url
     */
    public static String getLyricUrl(String aTitle, String aArtist, String url) {
        // A caller-supplied url wins; only an empty one triggers the online lookup by title and
        // artist.
        String lrcLink = url;
        if (StringUtils.isEmpty(lrcLink)) {
            lrcLink = LyricPicController.getLyric(aTitle, aArtist);
        }

        // Links ending in txt are rejected along with empty ones. A link without an http or https
        // scheme is treated as a path on a fixed host and prefixed with it, so /a.lrc becomes that
        // host followed by /a.lrc.
        if (StringUtils.isEmpty(lrcLink) || lrcLink.endsWith("txt")) {
            lrcLink = "";
        } else {
            if (!lrcLink.startsWith("http://") && !lrcLink.startsWith("https://")) {
                lrcLink = "http://music.example" + lrcLink;
            }
            LogUtil.d("+++lyricLink is:" + lrcLink);
        }

        return lrcLink;
    }

    private static String downloadLyric(final String aTitle, final String aArtist, String lyricUrl) {
        String filePath = null;
        // The name comes from title and artist, so the same song maps to the same file and a
        // previous download is found again by the exists check below.
        String fileName = LocalController.buildLyricName(aTitle, aArtist);
        LogUtil.v("+++lyricLink is:" + lyricUrl);

        if (StringUtils.isEmpty(fileName))
            return filePath;
        if (StringUtils.isEmpty(lyricUrl)) {
            lyricUrl = "";
        }
        if (StringUtils.isEmpty(lyricUrl))
            return filePath;
        // 下面开始下载
        String extName = FilenameUtils.getExtension(lyricUrl);
        if (StringUtils.isEmpty(extName)) {
        }

        String lyricFileName = fileName;

        // The extension is taken from the URL as is, so a URL ending in .lrc gives a file named
        // name.lrc.
        lyricFileName = lyricFileName + "." + FilenameUtils.getExtension(lyricUrl);

        String lyricPath = EnvironmentUtilities.getTingLyricPath();

        File file = new File(lyricPath + EnvironmentUtilities.SYSTEM_SEPARATOR + lyricFileName);
        // An existing file is returned without downloading again; null is returned when the
        // download fails.
        if (file.exists()) {
            filePath = file.getAbsolutePath();
        } else {
            if (downloadLyric(file, lyricUrl)) {
                filePath = file.getAbsolutePath();
            }
        }

        return filePath;
    }

    /**
     * Returns true only after a 200 response with a positive Content-Length has been copied fully
     * into urlSaveFile; any exception deletes the partial file and leaves the result false.
     */
    private static boolean downloadLyric(File urlSaveFile, final String url) {
        boolean result = false;

        DefaultHttpClient mHttpClient = HttpHelper.createHttpClientSimple2();
        InputStream iStream = null;
        FileOutputStream fStream = null;
        try {
            HttpGet get = new HttpGet(url.trim());
            HttpResponse response = mHttpClient.execute(get);
            final HttpEntity resEntity = response.getEntity();
            long contentLen = resEntity.getContentLength();
            // Traffic is counted before the status check, so a non-200 response still adds its
            // declared length.
            FlowRateManagement.addFlowRate(contentLen);

            StatusLine sl = response.getStatusLine();
            int resultCode = sl.getStatusCode();
            if (resultCode == HttpStatus.SC_OK && contentLen > 0) {
                // save lyric to file
                urlSaveFile.createNewFile();
                iStream = resEntity.getContent();
                fStream = new FileOutputStream(urlSaveFile);

                int i = 0;
                while ((i = iStream.read()) != -1) {
                    fStream.write(i);
                }
                // Streams are closed here on success and in the catch block on failure; a non-200
                // response opens none.
                fStream.close();
                iStream.close();
                result = true;
            }
        } catch (Exception e) {
            LogUtil.v("+++download lyric file error," + e);
            try {
                if (fStream != null)
                    fStream.close();
            } catch (Exception ignored) {
            }
            try {
                if (iStream != null)
                    iStream.close();
            } catch (Exception ignored) {
            }
            if (urlSaveFile.exists())
                urlSaveFile.delete();
        }
        // The per-call client is shut down on every path, since the catch block does not rethrow.
        mHttpClient.getConnectionManager().shutdown();
        return result;
    }
}
