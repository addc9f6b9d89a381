/*
 * Runs the PC-to-phone music sync service and turns its device callbacks into app-level events.
 * ready() configures the shared ConnectDevice server, installs a callback listener and restarts it
 * on the sync directory; login, logout, upload and interrupt callbacks then update the counters
 * and the last client, build MusicFile records for uploaded files, and fan out to registered state
 * and song listeners. Fragments register listeners through the add/remove methods and read counts,
 * the verification code and the last client. Listener lists are Vectors and are iterated over
 * array snapshots, so a listener can unregister while it is being notified.
 */
package com.baidu.music.ui.pcsync.control;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.music.audiotag.MusicFile;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.download.DownloadHelper;
import com.baidu.music.logic.local.scan.ScanController;
import com.baidu.music.logic.pcsync.ConnectDevice;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * 管理类 
 *
 */
public class PCSyncController
{
    /**
     * Both listener lists stay null until the first add call creates them, which is why every
     * notify and remove method checks for null first.
     */
    private Vector<PCSyncStateChangeListener> mStateChangeListeners;
    private Vector<MusicSyncListener> mSyncListeners;
    
    /**
     * mReceivedCnt grows only when a finished upload decodes and rebuilds without an exception.
     * mTaskCnt goes up on each upload start and down on each upload end, so it counts uploads
     * still in flight, e.g. two starts and one end leave 1.
     */
    private int mReceivedCnt = 0;
    private int mTaskCnt = 0;
    private ScanController mScanController = new ScanController(TingApplication.getAppContext());
    /**
     * Set on device login and cleared on logout; getLastClientInfo returns it, so it is null
     * before the first login and after a logout.
     */
    private PCClientInfo mClientInfo;
    
    
    //状态
    public static final int STATE_READY = 1;//初始化完成，等未连接状态
    /**
     * Sent by the callbacks below: CONNECTED on login, SYNCMUSIC on an upload start with a usable
     * file, IDEL on that upload's end, DISCONNECTED on logout or service interrupt; READY comes
     * from ready() once the server is running.
     */
    public static final int STATE_CONNECTED = 2;//连接状态
    public static final int STATE_SYNCMUSIC = 3;//同步歌曲的状态
    public static final int STATE_IDEL = 4;//待机状态
    public static final int STATE_DISCONNECTED = 5;//退出同步
   
    /**
     * 启动同步服务
     */
    public String ready(Context context)
    {
        // The server is a shared instance, so the listener set here replaces any earlier one, and
        // stop()/getCaptcha()/isReady() act on this same server.
        ConnectDevice server = ConnectDevice.getInstance();
        server.setContext(TingApplication.getAppContext());
        // Semicolon-separated list of the audio extensions the server is told to accept.
        server.setSupportedExtensions("mp3;aac;flac;m4a;wma;wav;ape");
        ConnectDevice.OnConnectDevicesInfoListener listener = new ConnectDevice.OnConnectDevicesInfoListener() {

			@Override
			public void OnDeviceUploadStart(ConnectDevice server, String deviceName,
					String deviceID, String filePath) {
				LogUtil.v("PCSyncController", "OnDeviceUploadStart:deviceName["
	                    + deviceName + "," + deviceID + "," + filePath + "]");
				MusicFile musicfile = null;
	            // Counted before the file check, so a start whose path is empty or resolves
	            // outside the sync directory still raises the in-flight count; the matching end
	            // callback lowers it again.
	            mTaskCnt++;
	            // No music-file check here (false), so at start any non-empty path inside the sync
	            // directory yields a MusicFile.
	            musicfile = getMusicFile(filePath, false);
	            LogUtil.v("PCSyncController", "file : " + musicfile); 
	            if (musicfile != null)
	            {
	            	LogUtil.v("PCSyncController", "notifySyncStart : " + musicfile); 
	                notifySyncStart(musicfile);
	                LogUtil.v("PCSyncController", "notifySyncStateChange : " + musicfile); 
	                notifySyncStateChange(getClientInfo(server, deviceName), STATE_SYNCMUSIC);
	            }
			}

			@Override
			public void OnDeviceUploadEnd(ConnectDevice server, String deviceName,
					String deviceID, String filePath, boolean isSuccess) {
				LogUtil.v("PCSyncController", "OnDeviceUploadEnd:deviceName["
	                    + deviceName + "," + deviceID + "," + filePath + ","
	                    + isSuccess + "]");
	            MusicFile musicfile = null;
	            mTaskCnt--;
                // At the end the file must also pass ScanController.isMusicFile; if it fails, no
                // finish or IDEL event is sent, though mTaskCnt has already been lowered.
                musicfile = getMusicFile(filePath, true);
                if (musicfile != null)
                {
                    if (isSuccess && musicfile != null)
                    {
                        try
                        {
                            // decode fills the tag fields that buildMusicFile then relies on; if
                            // either throws, the exception is printed and mReceivedCnt is not
                            // incremented.
                            mScanController.decode(musicfile);
                            buildMusicFile(musicfile);
                            mReceivedCnt++;
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // The reported result follows only the server's isSuccess flag, so a decode
                    // exception above still reports FAIL_REASON_SUCCESS. mReceivedCnt is already
                    // updated at this point, so listeners that read it in onMusicSyncFinish see
                    // the new count.
                    notifySyncFinish(musicfile, isSuccess ?
                        MusicSyncListener.FAIL_REASON_SUCCESS : MusicSyncListener.FAIL_REASON_FAIL_UNKNOWN);
                    notifySyncStateChange(getClientInfo(server, deviceName), STATE_IDEL);
                }
			}

			@Override
			public void OnDeviceLogout(ConnectDevice server, String deviceName,
					String deviceID) {
				LogUtil.v("PCSyncController", "OnDeviceLogout");
	            // The client info is rebuilt from the callback's device name, not taken from
	            // mClientInfo, and mClientInfo is cleared only after listeners are notified.
	            PCClientInfo client_info = getClientInfo(server, deviceName);
	            notifySyncStateChange(client_info, PCSyncController.STATE_DISCONNECTED);
	            mClientInfo = null;
			}

			@Override
			public void OnDeviceLogin(ConnectDevice server, String deviceName,
					String deviceID) {
				LogUtil.v("PCSyncController", "OnDeviceLogin");
	            // Stored so that fragments created later can show the connected device name
	            // through getLastClientInfo.
	            mClientInfo = getClientInfo(server, deviceName);
	            notifySyncStateChange(mClientInfo, PCSyncController.STATE_CONNECTED);
			}

			@Override
			public void OnServiceInterrupt(ConnectDevice server, int reason) {
				// No device name is available here, so listeners receive a PCClientInfo whose
				// mDeviceName is null.
				PCClientInfo client_info = getClientInfo(server, null);
	            notifySyncStateChange(client_info, PCSyncController.STATE_DISCONNECTED);
			}
        	
        };
        server.setDevicesConnectListenerListener(listener);
        // Stopping first means each call to ready() restarts the server with the listener and
        // directory set just above, instead of leaving an earlier run in place.
        server.stop();
        server.start(EnvironmentUtilities.getTingPcsyncDirectory().getAbsolutePath(), null, 1);
        String result;
        // The result is the server's verification code when it is running after start, otherwise
        // null; READY is only announced in the running case, with a null client.
        if (server.isRunning())
        {
            notifySyncStateChange(null, STATE_READY);
            result = server.getVerifyCode();
            LogUtil.v("PCSyncController", "verifyCode: " + result);
        }
        else
        {
            LogUtil.v("PCSyncController", "launch fail!!!");
            result = null;
        }
        return result;
    }
    
    public int getReceivedCnt()
    {
        return mReceivedCnt;
    }
    
    public int getTaskCnt()
    {
        return mTaskCnt;
    }
    /**
     * Fills the display fields after decode: an empty title comes from the file name without its
     * extension ("song.mp3" gives "song"), or "<unknown>" with no file name; an empty album
     * becomes "<unknown>". The file name is then replaced by a display name built from artist,
     * album, title and a bitrate of 128.
     */
    private void buildMusicFile(MusicFile file)
    {
        //set title & album
        if (StringUtils.isEmpty(file.title))
        {
            if (!StringUtils.isEmpty(file.filename))
            {
                int index = file.filename.lastIndexOf(".");
                file.title = file.filename.substring(0, index);
            }
            else
            {
                file.title = "<unknown>";
            }
        }
        if (StringUtils.isEmpty(file.album))
        {
            file.album = "<unknown>";
        }
        //加文件前缀
        String filename = DownloadHelper.generateDisplayName(
                    		MusicUtils.buildSongNameWithBitrate(
                    						file.artist, file.album, file.title, 128));
		// From here on the MusicFile's filename no longer matches the name of the file on disk,
		// while path and savepath still point at the received file.
		file.filename = filename;
    }
   
    /**
     * Resolves filePath against the sync directory and returns a MusicFile with path, parent
     * directory, name, size and modification time, or null when the path is empty, resolves
     * outside that directory, or (with isCheckFile) is not a music file.
     */
    private MusicFile getMusicFile(String filePath, boolean isCheckFile) {
    	MusicFile result = null;
        if (TextUtils.isEmpty(filePath)) 
        	result = null;
        else {
        	result = new MusicFile();
	        File baseDir = EnvironmentUtilities.getTingPcsyncDirectory();
	        File file = new File(baseDir, filePath);
	        // Relative paths such as "../x.mp3" could resolve above the sync directory; such files
	        // are rejected here before any field is filled.
	        if (!isInsideDirectory(baseDir, file)) {
	        	result = null;
	        } else if (isCheckFile && !mScanController.isMusicFile(file)) {
	        	result = null;
	        } else {
		        result.path = file.getAbsolutePath();
		        result.modifyTime = file.lastModified();
		        result.size = file.length();
		        result.savepath = file.getParentFile().getAbsolutePath();
		        result.filename = file.getName();
	        }
        }
        return result;
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved first. With base
     * /sdcard/pcsync, "a/b.mp3" passes, "../other/b.mp3" becomes /sdcard/other/b.mp3 and fails,
     * and an I/O error while resolving also returns false.
     */
    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            // The trailing separator keeps sibling directories out: /sdcard/pcsync2/x.mp3 does not
            // start with "/sdcard/pcsync/", and the base directory itself fails as well.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * The server argument is not read; only the device name is copied, and mPCIp stays unset.
     */
    private PCClientInfo getClientInfo(ConnectDevice server, String CFName)
    {
        PCClientInfo client_info = new PCClientInfo();
        client_info.mDeviceName = CFName;
        return client_info;
    }

    /**
     * 停止同步服务
     */
    public void stop()
    {
        // Any exception from stopping the shared server is printed and swallowed, so callers never
        // see a failure.
        try
        {
            ConnectDevice.getInstance().stop();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 返回验证码
     * 
     * @return 返回null：未验证码; 非空: 验证码
     */
    public String getCaptcha()
    {
        String result;
        try
        {
            // Returns null instead of throwing if the server cannot supply a code.
            result = ConnectDevice.getInstance().getVerifyCode();
        } catch (Exception e)
        {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * 同步是否可使用
     * 
     * @return true: 可使用 , false: 不可使用
     */
    public boolean isReady()
    {
        // Reflects the shared server's running state directly; nothing is cached in this
        // controller.
        return ConnectDevice.getInstance().isRunning();
    }

    public int getSyncState()
    {
        return 1;
    }

    /**
     * 获取可连接的终端设备
     */
    public List<PCClientInfo> getPCClientInfo()
    {
        return null;
    }

    /**
     * 获取最后一次成功连接的设备
     */
    public PCClientInfo getLastClientInfo()
    {
        return mClientInfo;
    }

    private void notifySyncStateChange(PCClientInfo pcInfo, int state)
    {
        LogUtil.v("PCSyncController", "notifySyncStateChange");
        if (mStateChangeListeners != null)
        {
            // toArray makes a snapshot, so a listener that removes itself during the callback does
            // not disturb this loop.
            for (PCSyncStateChangeListener listener : mStateChangeListeners.toArray(new PCSyncStateChangeListener[0]))
            {
            	LogUtil.v("PCSyncController", "listener: " + listener.getClass().getSimpleName());
                listener.onSyncStateChange(pcInfo, state);
            }
        }
    }

    /**
     * 歌曲同步开始时系统会回调此接口
     * 
     * @param musicFile
     */
    private void notifySyncStart(MusicFile musicFile)
    {
        if (mSyncListeners != null)
        {
            for (MusicSyncListener listener : mSyncListeners.toArray(new MusicSyncListener[0]))
            {
                listener.onMusicSyncStarted(musicFile);
            }
        }
    }

    /**
     * 歌曲同步结束时系统会回调此接口,通过failReason判断是否成功(FAIL_REASON_SUCCESS)
     * 
     * @param musicFile
     */
    private void notifySyncFinish(MusicFile musicFile,int failReason)
    {
        if (mSyncListeners != null)
        {
            for (MusicSyncListener listener : mSyncListeners.toArray(new MusicSyncListener[0]))
            {
                listener.onMusicSyncFinish(musicFile, failReason);
            }
        }
    }

    /**
     * 添加数据状态的监听
     * @param listener
     */
    public void addPCSyncStateChangeListener(PCSyncStateChangeListener listener)
    {
        // contains() keeps a listener from being added twice, so it is notified only once per
        // event.
        if (mStateChangeListeners == null)
        {
            mStateChangeListeners = new Vector<PCSyncController.PCSyncStateChangeListener>();
        }
        if (!mStateChangeListeners.contains(listener))
        {
            mStateChangeListeners.add(listener);
        }
    }

    /**
     * 移除数据状态的监听
     * @param listener
     */
    public void removePCSyncStateChangeListener(PCSyncStateChangeListener listener)
    {
        if (mStateChangeListeners != null)
        {
            mStateChangeListeners.remove(listener);
        }
    }

    /**
     * 添加同步歌曲的监听
     * @param listener
     */
    public void addMusicSyncListener(MusicSyncListener listener)
    {
        if (mSyncListeners == null)
        {
            mSyncListeners = new Vector<PCSyncController.MusicSyncListener>();
        }
        if (!mSyncListeners.contains(listener))
        {
            mSyncListeners.add(listener);
        }
    }
    /**
     * 移除同步歌曲的监听
     * @param listener
     */
    public void removeMusicSyncListener(MusicSyncListener listener)
    {
        if (mSyncListeners != null)
        {
            mSyncListeners.remove(listener);
        }
    }

    public interface MusicSyncListener
    {
        /**
         * failReason values passed to onMusicSyncFinish; only these two are produced by the
         * controller.
         */
        public static final int FAIL_REASON_SUCCESS = 0;
        public static final int FAIL_REASON_FAIL_UNKNOWN = 1;
        void onProgress(MusicFile musicFile, int bytesRead, int contentLength);

        void onMusicSyncStarted(MusicFile musicFile);
        
        void onMusicSyncFinish(MusicFile musicFile,int failReason);
    }

    public interface PCSyncStateChangeListener
    {
        void onSyncStateChange(PCClientInfo pcInfo, int state);
    }

    /**
     * 客户端对象信息
     * 
     *
     */
    public static class PCClientInfo
    {
        /**
         * Holds the device name from the login, logout or upload callback, or null for a service
         * interrupt.
         */
        public String mDeviceName;
        public String mPCIp;
    }
}
