/*
 * Supplies cover images for songs: it decodes bitmaps with memory-saving options, creates thread
 * pools for image work, builds cache file names and tag strings from artist, album and song, looks
 * up cached files in the music image directory, and downloads images over HTTP into that
 * directory. The main path is handleRemoteImage. It first fills the image URL on a MusicImageInfo,
 * either from song details fetched by id or from a lyric/picture lookup by track and artist. It
 * then picks a cache file name from the picture type and returns the cached file if it exists;
 * otherwise it downloads through fetchRemoteImage and writeToFile. When the lookup supplies a
 * missing artist or album, refreshSongInfo writes it back to the local library, so the file name
 * chosen afterwards uses the new values.
 */
package com.baidu.music.logic.loader.image;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.baidu.music.common.config.Constants;
import com.baidu.music.common.http.HttpHelper;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.model.LyricPic;
import com.baidu.music.logic.model.Music;
import com.baidu.music.logic.online.LyricPicController;
import com.baidu.music.logic.online.MusicController;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class MusicImageHelper {
    private static final String TAG = MusicImageHelper.class.getName();

    private static final int CORE_POOL_SIZE = 0;
    private static final int MAX_POOL_SIZE = 3;
    private static final long KEEP_ALIVE_TIME = 15;
    private static final int CONN_TIMEOUT = 30;

    /**
     * Base folders for small images, split into online and local; the only reader in this class is
     * fetchRemoteSmallImage.
     */
    private static String LOCAL_SMALL_IMAGE_PATH = MusicUtils.LOCAL_IMAGE_BASE_PATH;
    private static String ONLINE_SMALL_IMAGE_PATH = MusicUtils.ONLINE_IMAGE_BASE_PATH;

    /**
     * DiscardPolicy drops a task the executor refuses, for example after shutdown, instead of
     * throwing RejectedExecutionException to the caller.
     */
    private static final RejectedExecutionHandler DISCARD_POLICY = new ThreadPoolExecutor.DiscardPolicy();

    /**
     * Each call builds a separate pool whose threads come from MusicImageThreadFactory; with a
     * core size of 0, idle threads end after KEEP_ALIVE_TIME seconds (15), so an unused pool holds
     * no threads.
     */
    public static ExecutorService newCachedThreadPoolExecutor() {
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
                KEEP_ALIVE_TIME, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new MusicImageThreadFactory());
        threadPoolExecutor.setRejectedExecutionHandler(DISCARD_POLICY);
        return threadPoolExecutor;
    }

    /**
     * Threads in this pool stay alive until shutdown, and tasks beyond three wait in its unbounded
     * queue; the default abort policy applies here, not DISCARD_POLICY.
     */
    public static ExecutorService newFixedThreadPoolExecutor() {
        return Executors.newFixedThreadPool(MAX_POOL_SIZE, new MusicImageThreadFactory());
    }

    /**
     * Collects the package of every activity that answers the HOME intent, then reports true only
     * when the base activity of the most recent running task belongs to one of those packages.
     */
    public boolean isLauncherOnTop(Context context) {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);

        PackageManager pm = context.getPackageManager();

        List<ResolveInfo> launchers = pm.queryIntentActivities(homeIntent, 0);

        ArrayList<String> launcherPackages = new ArrayList<String>();
        for (ResolveInfo resolveInfo : launchers) {
            launcherPackages.add(resolveInfo.activityInfo.packageName);
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        boolean onAndroidTop = false;
        // Asking for one task limits the loop to at most one entry; an empty list, a task with no
        // running activities or a null base activity all leave the result false.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        for (ActivityManager.RunningTaskInfo taskInfo : tasks) {
            if (taskInfo != null && taskInfo.numRunning > 0) {
                ComponentName componentName = taskInfo.baseActivity;
                if (componentName != null) {
                    String packageName = componentName.getPackageName();

                    if (launcherPackages.contains(packageName)) {
                        onAndroidTop = true;
                        break;
                    }
                }
            }
        }
        return onAndroidTop;
    }

    /**
     * RGB_565 stores 2 bytes per pixel instead of 4, so a 1000x1000 image takes about 2 MB instead
     * of 4 MB; inPurgeable lets the system reclaim pixel memory on the Android versions that
     * honour it.
     */
    public static Bitmap decodeOptimized(String path) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            TingApplication.gc();
        }
        return bitmap;
    }

    /**
     * Same low-memory decode for a resource id, but without inPurgeable and without the gc call;
     * both Exception and Error (including out-of-memory) yield null.
     */
    public static Bitmap decodeOptimized(int id) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inInputShareable = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Context context = TingApplication.getAppContext();
            bitmap = BitmapFactory.decodeResource(context.getResources(), id, options);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Deprecated
    public static Bitmap decodeOptimized_bigImage(int id) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass only reads the dimensions into options.outWidth and options.outHeight,
            // without allocating pixels.
            options.inJustDecodeBounds = true;
            Context context = TingApplication.getAppContext();
            BitmapFactory.decodeResource(context.getResources(), id, options);
            int ratio = 1;
            // Doubles the sample size while halving once more still leaves both sides at least
            // 300. Example 1280x960: at ratio 1, 640 and 480 pass, so ratio becomes 2; then 320
            // passes but 240 fails, so the image decodes at 640x480.
            while ((options.outWidth / ratio / 2 >= 300) && (options.outHeight / ratio / 2 >= 300)) {
                ratio *= 2;
            }
            // A fresh Options object clears inJustDecodeBounds so the second pass returns real
            // pixels, decoded with the default config.
            options = new BitmapFactory.Options();
            options.inSampleSize = ratio;
            bitmap = BitmapFactory.decodeResource(context.getResources(), id, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Decodes at full size from the raw resource's file descriptor; openRawResourceFd only works
     * for resources stored uncompressed in the package, and any failure is caught and gives null.
     */
    public static Bitmap decodeOptimizedAlbumImage(int resId) {
        Bitmap retBitmap = null;
        try {
            Context context = TingApplication.getAppContext();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            AssetFileDescriptor fd = context.getResources().openRawResourceFd(resId);
            retBitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
            fd.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retBitmap;
    }

    /**
     * Hashes the UTF-8 bytes of the text with MD5 and appends each byte as unpadded hex, so a byte
     * of 0x0a contributes just "a" and the name can be shorter than 32 characters. Cached files on
     * disk are named by this exact form, so changing it stops existing caches from being found. An
     * empty string is returned if MD5 or UTF-8 is unavailable.
     */
    private static String md5(String text) {
        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(text.getBytes("UTF-8"));
            byte[] digest = md.digest();
            for (int i = 0; i < digest.length; i++) {
                sb.append(Integer.toHexString(0xFF & digest[i]));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    @Deprecated
    public static String fetchRemoteLargeImage(String artist, String album, String remoteUrl) {
        MusicImageLoader.debuginfo("fetchRemoteLargeImage artist=" + artist + " album=" + album + " remoteUrl="
                + remoteUrl);
        // A null or empty artist gives a null file name, which makes fetchRemoteImage return null
        // without any network access.
        String fileName = formatLargeMusicImageFileName(artist, album);
        String savePath = getMusicImagePath();

        MusicImageLoader.debuginfo("fetchRemoteLargeImage fileName=" + fileName + " savePath=" + savePath);
        return fetchRemoteImage(savePath, fileName, remoteUrl);
    }

    @Deprecated
    private static String fetchRemoteSmallImage(boolean isOnline, String fileName, String remoteUrl) {
        // The file name is used as given; only the folder depends on isOnline.
        String savePath = isOnline ? ONLINE_SMALL_IMAGE_PATH : LOCAL_SMALL_IMAGE_PATH;
        return fetchRemoteImage(savePath, fileName, remoteUrl);
    }

    /**
     * Returns the canonical path of the saved file, or null on empty arguments, a non-200 status
     * or any exception. A new client is created per call and its connection manager is shut down
     * in finally, so no connection is reused between downloads.
     */
    public static String fetchRemoteImage(String savePath, String fileName, String remoteUrl) {
        MusicImageLoader.debuginfo("fetchRemoteImage savePath=" + savePath + " fileName=" + fileName + " remoteUrl="
                + remoteUrl);
        String savePicPath = null;
        if (StringUtils.isEmpty(remoteUrl) || StringUtils.isEmpty(fileName) || StringUtils.isEmpty(savePath)) {
            return null;
        }
        HttpClient httpClient = HttpHelper.createHttpClientSimple2();
        InputStream inputStream = null;
        try {
            // A malformed URL throws URISyntaxException here and takes the same catch path as
            // network errors.
            URI uri = new URI(remoteUrl);
            HttpGet get = new HttpGet(uri);
            HttpResponse response;
            response = httpClient.execute(get);
            // Only a 200 response is written; any other status leaves savePicPath null and the
            // body unread.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                inputStream = entity.getContent();
                savePicPath = writeToFile(inputStream, savePath, fileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "fetchRemoteImage, e=" + e);
            // Removes whatever sits at the target name, so a partly written download is not later
            // found by checkFile and served as a cached image.
            File saveToFile = new File(savePath, fileName);
            if (saveToFile != null && saveToFile.exists()) {
                LogUtil.d(TAG, "exception occur, delete file=" + saveToFile.getName());
                saveToFile.delete();
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Runs after the stream is closed, releasing the client's connections whether or not
            // the download succeeded.
            httpClient.getConnectionManager().shutdown();
        }
        return savePicPath;
    }

    /**
     * 将InputStream写入到文件中
     * 
     * @param inputStream
     * @param basePath
     * @param fileName
     * @return 文件的规范路径
     */
    private static String writeToFile(InputStream inputStream, String basePath, String fileName) {
        MusicImageLoader.debuginfo("writeToFile inputStream=" + inputStream + " path=" + basePath + " fileName="
                + fileName);
        String savePicPath = null;
        // A null stream or empty name or folder returns null without creating a file.
        if (inputStream == null || StringUtils.isEmpty(fileName) || StringUtils.isEmpty(basePath)) {
            return null;
        }
        File saveToFile = new File(basePath, fileName);
        try {
            // An existing file is kept and the stream is not read, so a repeat download of the
            // same name returns the old file's path; FileUtils.copyInputStreamToFile creates
            // missing parent directories.
            if (!saveToFile.exists()) {
                FileUtils.copyInputStreamToFile(inputStream, saveToFile);
            }
            // The canonical path resolves "." and ".." parts; if that or the copy throws
            // IOException, the file is deleted and null returned.
            savePicPath = saveToFile.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            saveToFile.delete();
        }
        return savePicPath;
    }

    public static String getMusicImagePath() {
        return EnvironmentUtilities.getImageMusicPath();
    }

    /**
     * Any state other than MEDIA_MOUNTED counts as no card, including storage mounted read-only.
     */
    public static boolean isNoSDCard() {
        String status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            return true;
        }
        return false;
    }

    @Deprecated
    public static String checkArtistLargeMusicImage(String artist) {
        String resPath = null;
        // Gives the same result as getArtistLargeImagePath: a lookup only, never a download.
        if (!StringUtils.isEmpty(artist)) {
            String fileName = formatLargeMusicImageFileName(artist, null);
            resPath = checkFile(fileName);
        }
        return resPath;
    }

    @Deprecated
    public static String checkAlbumLargeMusicImage(String artist, String album) {
        String resPath = null;
        // Gives the same result as getAlbumLargeImagePath; both artist and album must be
        // non-empty.
        if (!StringUtils.isEmpty(artist) && !StringUtils.isEmpty(album)) {
            String fileName = formatLargeMusicImageFileName(artist, album);
            resPath = checkFile(fileName);
        }
        return resPath;
    }

    /**
     * Builds the large-image cache key: the artist alone, or "artist-album", hashed by md5.
     * Example: ("A", "B") hashes "A-B", while ("A", null) hashes "A", so artist pictures and album
     * pictures are separate cache entries. handleRemoteImage depends on this split.
     */
    public static String formatLargeMusicImageFileName(String artist, String album) {
        if (StringUtils.isEmpty(artist)) {
            return null;
        }

        String fileName = null;
        if (StringUtils.isEmpty(album)) {
            fileName = artist;
        } else {
            fileName = String.format("%s-%s", artist, album);
        }
        LogUtil.i("MusicImageHelper, fileName=" + fileName);
        fileName = md5(fileName);

        return fileName;
    }

    private static String formatSmallMusicImageFileName(boolean isOnline, String artist, String album) {
        // Small image names are not hashed and carry an online/local prefix, e.g. (true, "A", "B")
        // gives "online-A-B".
        return String.format("%s-%s-%s", (isOnline ? "online" : "local"), artist, album);
    }

    private static String checkSmallMusicImage(boolean isOnline, String artist, String album) {
        String resPath = null;
        if (!StringUtils.isEmpty(artist) && !StringUtils.isEmpty(album)) {
            String fileName = formatSmallMusicImageFileName(isOnline, artist, album);
            resPath = checkFile(fileName);
        }
        return resPath;
    }

    private static String formatSmallMusicImageFileName(boolean isOnline, String artist) {
        return String.format("%s-%s", (isOnline ? "online" : "local"), artist);
    }

    /**
     * Unlike the album variant, this checks only the artist; an empty artist returns null before
     * any disk access.
     */
    private static String checkSmallMusicImage(boolean isOnline, String artist) {
        String resPath = null;
        if (StringUtils.isEmpty(artist)) {
            return resPath;
        }
        String fileName = formatSmallMusicImageFileName(isOnline, artist);
        resPath = checkFile(fileName);
        return resPath;
    }

    /**
     * Resolves the name under getMusicImagePath() rather than the small-image folders, and returns
     * the canonical path only when something exists there. A null name returns null without
     * touching the disk, and a failure while resolving the path is swallowed and also gives null.
     */
    private static String checkFile(String fileName) {
        String resPath = null;
        if (fileName != null) {
            String basePath = getMusicImagePath();
            File file = new File(basePath, fileName);
            if (file.exists() || file.isFile()) {
                try {
                	MusicImageLoader.debuginfo("checkFile path="+file.getCanonicalPath());
                    resPath = file.getCanonicalPath();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        return resPath;
    }

    @Deprecated
    public static String createImageTag(String artist, String album) {
        String imageTag = null;
        if (StringUtils.isEmpty(artist)) {
            return imageTag;
        }
        imageTag = artist;
        if (!StringUtils.isEmpty(album)) {
            imageTag = artist + "$$" + album;
        }
        return imageTag;
    }
    /**
     * Always starts with "artist$$album" (a null part is appended as "null") and adds the song
     * name only when the artist or album counts as unknown. Songs sharing a known artist and album
     * therefore share one tag, while songs with missing metadata stay apart. Example: ("A",
     * "<unknown>", "S") gives "A$$<unknown>$$S".
     */
    public static String createImageTag(String artist, String album, String songName) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(artist);
        buffer.append("$$");
        buffer.append(album);
        if (isArtistEmpty(artist) || isAlbumEmpty(album)) {
            buffer.append("$$");
            buffer.append(songName);
        }
        return buffer.toString();
    }

    public static String createFullImageTag(String artist, String album, String songName) {
        // Always three parts; string concatenation turns a null part into "null".
        return artist + "$$" + album + "$$" + songName;
    }

    /**
     * A non-null id whose intValue is non-zero wins, e.g. 42L gives "42"; a null or zero id falls
     * back to the full three-part tag.
     */
    public static String createSongTag(Long songID, String artist, String album, String songName) {
        String songTag = null;
        if ((songID != null) && (songID.intValue() != 0)) {
            songTag = songID.toString();
        } else {
            songTag = createFullImageTag(artist, album, songName);
        }
        return songTag;
    }

    @Deprecated
    public static String createImageQuery(String artist, String album) {
        // Unlike createImageTag this does not check the artist, so a null artist with an album
        // gives "null$$album".
        if (!StringUtils.isEmpty(album)) {
            return artist + "$$" + album;
        }
        return artist;
    }

    @Deprecated
    public static String getLargeImagePath(String artist, String album) {
        // Chooses the artist-only key when the album is empty and the artist-album key otherwise;
        // both are lookups only.
        String resPath = null;
        if (!StringUtils.isEmpty(artist)) {
            if (StringUtils.isEmpty(album)) {
                resPath = getArtistLargeImagePath(artist);
            } else {
                resPath = getAlbumLargeImagePath(artist, album);
            }
        }
        MusicImageLoader.debuginfo("getLargeImagePath artist=" + artist + " album=" + album + " path=" + resPath);
        return resPath;
    }

    /**
     * Lookup only: returns the cached artist-album file or null, and never downloads.
     */
    public static String getAlbumLargeImagePath(String artist, String album) {
        String resPath = null;
        if (!StringUtils.isEmpty(artist) && !StringUtils.isEmpty(album)) {
            String fileName = formatLargeMusicImageFileName(artist, album);
            resPath = checkFile(fileName);
        }
        return resPath;
    }

    /**
     * Lookup only for the artist-only key; an empty artist returns null.
     */
    public static String getArtistLargeImagePath(String artist) {
        String resPath = null;
        if (!StringUtils.isEmpty(artist)) {
            String fileName = formatLargeMusicImageFileName(artist, null);
            resPath = checkFile(fileName);
        }
        return resPath;
    }

    @Deprecated
    private static String getSongLargeImagePath(String songName) {
        if (StringUtils.isEmpty(songName)) {
            return null;
        }
        // TODO 歌曲名是否可以得到专辑图片
        return "";
    }

    @Deprecated
    public static String checkSmallImagePath(String artist, String album) {
        String resPath = null;
        ArrayList<String> fileNames = new ArrayList<String>();
        if (StringUtils.isEmpty(artist)) {
            return resPath;
        }

        // Album names are tried first, local before online, and then the artist-only names in the
        // same order; the loop stops at the first name that resolves to an existing file.
        if (!StringUtils.isEmpty(album)) {
            fileNames.add(formatSmallMusicImageFileName(false, artist, album));
            fileNames.add(formatSmallMusicImageFileName(true, artist, album));
        }

        fileNames.add(formatSmallMusicImageFileName(false, artist));
        fileNames.add(formatSmallMusicImageFileName(true, artist));

        for (String fileName : fileNames) {
            resPath = checkFile(fileName);
            if (!StringUtils.isEmpty(resPath)) {
                break;
            }
        }

        fileNames.clear();
        return resPath;
    }

    @Deprecated
    public static String getSmallImagePath(boolean isOnline, String artist, String album) {
        MusicImageLoader.debuginfo("getSmallImagePath isOnline=" + isOnline + " artist=" + artist + " album=" + album);
        if (StringUtils.isEmpty(artist)) {
            return null;
        }

        // An empty album goes straight to the artist-only name; otherwise the album name is tried
        // first with an artist-only fallback.
        return StringUtils.isEmpty(album) ? getArtistSmallImagePath(isOnline, artist) : getAlbumSmallImagePath(
                isOnline, artist, album);
    }

    @Deprecated
    public static String getAlbumSmallImagePath(boolean isOnline, String artist, String album) {
        MusicImageLoader.debuginfo("getArtistSmallImagePath artist=" + artist);
        String resPath = null;
        if (StringUtils.isEmpty(artist)) {

        } else {
            // Falls back to the artist-only small image when no artist-album file is found.
            resPath = checkSmallMusicImage(isOnline, artist, album);
            if (StringUtils.isEmpty(resPath)) {
                resPath = checkSmallMusicImage(isOnline, artist);
            }
        }
        return resPath;
    }

    private static String getArtistSmallImagePath(boolean isOnline, String artist) {
        MusicImageLoader.debuginfo("getArtistSmallImagePath artist=" + artist);
        // Returns null for an empty artist; otherwise looks up the artist-only small image name.
        if (StringUtils.isEmpty(artist)) {
            return null;
        }
        return checkSmallMusicImage(isOnline, artist);
    }

    /**
     * Looks up song details by id and takes the first non-empty of mPicPremium, mPicHuge,
     * mPicRadio and mPicBig as an album picture. If all are empty it uses the artist avatar and
     * switches the type to PIC_TYPE_ARTIST.
     */
    private static void fetchOnlineMusicImageUrl(MusicImageInfo info) {
        String albumPicUrl = null;
        Integer picType = LyricPic.PIC_TYPE_ALBUM;
        Music music = MusicController.getMusicInfo(info.getSongId());
        if (music != null) {
            if (!StringUtils.isEmpty(music.mPicPremium)) {
                albumPicUrl = music.mPicPremium;
            } else if (!StringUtils.isEmpty(music.mPicHuge)) {
                albumPicUrl = music.mPicHuge;
            } else if (!StringUtils.isEmpty(music.mPicRadio)) {
                albumPicUrl = music.mPicRadio;
            } else if (!StringUtils.isEmpty(music.mPicBig)) {
                albumPicUrl = music.mPicBig;
            }
            
            if (StringUtils.isEmpty(albumPicUrl)) {
                albumPicUrl = music.mArtistAvatar;
                picType = LyricPic.PIC_TYPE_ARTIST;
            }
            
            // Only a null album name is filled in; an existing one, even a placeholder, is kept.
            if (info.getAlbumName() == null) {
                info.setAlbumName(music.mAlbumTitle);
            }
        }
        // These run even when no song was found, leaving the URL null and the type set to album.
        info.setImageUrl(albumPicUrl);
        info.setPicType(picType);

        LogUtil.i("fetchOnlineMusicImageUrl, info=" + info);
    }

    /**
     * Looks up a picture by track and artist name; only when the result and its songInfo are
     * non-null are the URL and type overwritten and missing metadata refreshed, otherwise the info
     * object is left unchanged.
     */
    private static void fetchRemoteImageUrl(MusicImageInfo info) {
        String songName = info.getTrackName();
        String artistName = info.getArtistName();
        LyricPic lyricPic = LyricPicController.getLyricPic(songName, artistName);
        String albumPicUrl = null;
        Integer picType = LyricPic.PIC_TYPE_ALBUM;
        if (lyricPic != null&&lyricPic.songInfo!=null) {
            picType = lyricPic.songInfo.picType;
            albumPicUrl = lyricPic.getPicLink();
            info.setImageUrl(albumPicUrl);
            info.setPicType(picType);
            refreshSongInfo(info, lyricPic);
        }
        LogUtil.i("fetchRemoteImageUrl, info=" + info);
    }

    // 本地歌手或专辑信息缺失时，用服务器返回的歌曲信息更新本地曲库
    private static void refreshSongInfo(MusicImageInfo mLoadItem, LyricPic lyricPic) {
        // Fills only the fields that isArtistEmpty or isAlbumEmpty treat as missing, and only with
        // non-empty server values. The in-memory item is updated first, so handleRemoteImage
        // builds its file name from the new values. The local library, keyed by track path, is
        // written only when something changed.
        boolean needToMod = false;
        if (isArtistEmpty(mLoadItem.getArtistName())) {
            if (!StringUtils.isEmpty(lyricPic.songInfo.artistName)) {
                mLoadItem.setArtistName(lyricPic.songInfo.artistName);
                needToMod = true;
            }
        }
        if (isAlbumEmpty(mLoadItem.getAlbumName())) {
            if (!StringUtils.isEmpty(lyricPic.songInfo.albumName)) {
                mLoadItem.setAlbumName(lyricPic.songInfo.albumName);
                needToMod = true;
            }
        }
        if (needToMod) {
            LogUtil.i("refreshSongInfo, mLoadItem=" + mLoadItem.getTrackPath());
            LocalController mLocalController = new LocalController(TingApplication.getAppContext());
            mLocalController.updateMusicInfo(TingApplication.getAppContext(), mLoadItem.getTrackPath(),
                    mLoadItem.getArtistName(), mLoadItem.getAlbumName());
        }
    }

    /**
     * An empty string, the literal "<unknown>" and the app's unknown-singer constant all count as
     * no artist.
     */
    public static boolean isArtistEmpty(String artist) {
        return StringUtils.isEmpty(artist) || "<unknown>".equals(artist) || Constants.SONGINFO.UNKNOWN_SINGER.equals(artist);
    }
    
    /**
     * An empty string, "<unknown>" and the app's unknown-album constant all count as no album.
     */
    public static boolean isAlbumEmpty(String album) {
        return StringUtils.isEmpty(album) || "<unknown>".equals(album) || Constants.SONGINFO.UNKNOWN_ALBUM.equals(album);
    }

    // 从网络加载图片
    public static boolean handleRemoteImage(MusicImageInfo mLoadItem) {
        // External storage must be mounted because images are saved under the music image path
        // there.
        if (isNoSDCard() || (mLoadItem == null)) {
            return false;
        }
        boolean ret = false;
        String fileName = null;
        // Online songs with a positive id and no URL get one from song details first.
        if (mLoadItem.isOnline() && StringUtils.isEmpty(mLoadItem.getImageUrl()) && (mLoadItem.getSongId() > 0)) {
            fetchOnlineMusicImageUrl(mLoadItem);
        }
        // The lyric/picture lookup runs when there is still no URL, or whenever the song id is not
        // positive, so songs without an id always go through it even if a URL was already set.
        if (StringUtils.isEmpty(mLoadItem.getImageUrl()) || mLoadItem.getSongId() <= 0) {
            fetchRemoteImageUrl(mLoadItem);
        }
        // The picture type picks the cache key: an artist picture uses the artist alone, an album
        // picture uses artist and album, and any other type (the server's 0 for no match) falls
        // back to the artist alone. An empty artist gives a null name, so both the lookup and the
        // download return null.
        if (LyricPic.PIC_TYPE_ARTIST.equals(mLoadItem.getPicType())) {
            fileName = formatLargeMusicImageFileName(mLoadItem.getArtistName(), null);
        } else if (LyricPic.PIC_TYPE_ALBUM.equals(mLoadItem.getPicType())){
            fileName = formatLargeMusicImageFileName(mLoadItem.getArtistName(), mLoadItem.getAlbumName());
        }else{
            //picType 0 不匹配
            LogUtil.i("picType=0 no pic match on server");
            fileName = formatLargeMusicImageFileName(mLoadItem.getArtistName(), null);
        }
        // A cached file returns true without any network access; otherwise the image is downloaded
        // into the same folder under the same name.
        String localPath = checkFile(fileName);
        if (!StringUtils.isEmpty(localPath)) {
            mLoadItem.setLocalPath(localPath);
            ret = true;
            LogUtil.i("handleRemoteImage, pic exist in SDcard, song=" + mLoadItem.getTrackName()
                    + ", localPath" + localPath);
        } else {
            LogUtil.i("handleRemoteImage, http download, song=" + mLoadItem.getTrackName() + ", remoteUrl="
                    + mLoadItem.getImageUrl());
            // The local path is set even when the download fails, so it becomes null and the
            // method returns false.
            String path = fetchRemoteImage(getMusicImagePath(), fileName, mLoadItem.getImageUrl());
            mLoadItem.setLocalPath(path);
            if(!StringUtils.isEmpty(path)){
            	ret = true;
            }else{
            	LogUtil.i("handleRemoteImage, return false");
            }
        }
        return ret;
    }

}
