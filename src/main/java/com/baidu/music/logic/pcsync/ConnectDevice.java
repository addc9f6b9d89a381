/*
 * A process-wide singleton that runs a native file-sharing service over Wi-Fi, in either app mode
 * (guarded by a verification code) or browser mode (reached at a URL on port 8888). start() checks
 * the folders and the Wi-Fi link, hands the settings to the native side, and then holds a wake
 * lock, watches the folders, listens for Wi-Fi broadcasts and runs a repeating local check thread.
 * setContext() must be called before start(), because the network checks and the receiver
 * registration need mContext. Native events come back through postEventFromNative() to
 * EventHandler, which calls the registered listener. A folder or Wi-Fi change posts
 * interruptRunnable to the same handler; it stops the service and reports the interruption.
 */
package com.baidu.music.logic.pcsync;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ConnectDevice {

    static {
	// The native library is loaded and initialised once per class load, before any instance calls
	// native_setup() in the constructor.
	System.loadLibrary("connectdevice");
	native_init();
    }

    private static final String TAG = "ConnectDevice";
    // 扫描间隔,10秒
    private static final String CHECK_CONNECT_URL = "http://127.0.0.1:8888/internal_api?method=check_connect";
    /**
     * Delay the check thread sleeps before each local request.
     */
    private static final int CHECK_TIMEOUT_MS = 10000;
    /**
     * Port used in the browser URL, and the same port as the local check URL.
     */
    private static final int SHARE_PORT = 8888;
    private Context mContext;
    private EventHandler mEventHandler;
    private PowerManager.WakeLock mWakeLock = null;
    private boolean mStayAwake;
    private boolean mIsRunning;
    private Random mRandom;
    private WifiMonitor wifiMonitor;
    /**
     * The IP in WifiInfo's byte order, recorded at start so WifiMonitor can tell whether the
     * network changed; it is reset to 0 when the service stops.
     */
    private int mIPAddress = 0;
    // 在分享父文件夹下预览内容文件夹
    private String mSharePath, mPagePath;
    // 验证码
    private String mVerifyCode;
    // wifi ssid
    private String mWifiSSID;
    // 浏览器地址
    private String mBrowerUrl;
    // 分享类型
    private int mShareType;

    // 文件夹监听接口
    private ShareFolderObserver shareFolderObserver, PageFolderObserver;
    // 当前扫描线程
    private Thread mCheckThread;

    /**
     * 分享类型的内部类
     */
    public class ShareType {
	public static final int INVALID = 0;
	public static final int APP = 1;
	public static final int BROWER = 2;
    }

    /**
     * 静态内部类,实现单例模式
     */
    private static class SingletonHolder {
	/**
	 * Created lazily by the JVM on the first getInstance() call, so the constructor runs on
	 * whichever thread calls it first.
	 */
	static final ConnectDevice INSTANCE = new ConnectDevice();
    }

    /**
     * 私有构造函数,实现单例模式
     */
    private ConnectDevice() {
	// Prefers the calling thread's looper, otherwise the main looper, so listener callbacks and
	// interruptions run on that thread.
	Looper looper;
	if ((looper = Looper.myLooper()) != null) {
	    mEventHandler = new EventHandler(this, looper);
	} else if ((looper = Looper.getMainLooper()) != null) {
	    mEventHandler = new EventHandler(this, looper);
	} else {
	    mEventHandler = null;
	}

	mRandom = new SecureRandom();
	
	wifiMonitor = new WifiMonitor();

	// The native side holds only a weak reference, so postEventFromNative() can drop events once
	// this object has been collected.
	native_setup(new WeakReference<ConnectDevice>(this));
	_set_environment(new StringBuilder(String.valueOf(Build.BRAND)).append("-")
		.append(Build.MODEL).toString(), Build.VERSION.RELEASE);
    }

    /**
     * 获取单例对象
     * 
     * @return
     */
    public static ConnectDevice getInstance() {
	return SingletonHolder.INSTANCE;
    }

    /**
     * 装载一个Context 将在wifi变化的监听中用到
     * 
     * @param context
     */
    public void setContext(Context context) {
	// Stops before replacing the context, so reset() still unregisters the receiver with the
	// context it was registered on.
	if (context == null) {
	    stop();
	}
	mContext = context;
    }

    @SuppressLint("Wakelock")
    public void setWakeMode(Context context, int mode) {
	Log.d(TAG, "setWakeMode start.");
	// Rebuilds the lock with the new mode and reacquires it only if the old one was held, so a
	// running service keeps the device awake across the switch.
	boolean washeld = false;
	if (mWakeLock != null) {
	    if (mWakeLock.isHeld()) {
		washeld = true;
		mWakeLock.release();
	    }
	    mWakeLock = null;
	}

	PowerManager pm = (PowerManager) context
		.getSystemService(Context.POWER_SERVICE);
	mWakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE,
		ConnectDevice.class.getName());
	// With reference counting off, a single release() undoes any number of acquire() calls, which
	// matches the on/off use in stayAwake().
	mWakeLock.setReferenceCounted(false);
	if (washeld) {
	    mWakeLock.acquire();
	}
	Log.d(TAG, "setWakeMode end.");
    }

    /**
     * 保持唤醒设备
     * 
     * @param awake
     */
    @SuppressLint("Wakelock")
    private void stayAwake(boolean awake) {
	Log.d(TAG, "stayAwake start.");
	// Does nothing to the device until setWakeMode() has created a lock; only the flag is
	// recorded.
	if (mWakeLock != null) {
	    if (awake && !mWakeLock.isHeld()) {
		mWakeLock.acquire();
	    } else if (!awake && mWakeLock.isHeld()) {
		mWakeLock.release();
	    }
	}
	mStayAwake = awake;
	Log.d(TAG, "stayAwake end.");
    }

    /**
     * @param sharePath
     *            所要分享的文件夹所在的父文件夹
     * @param pagePath
     *            要自定义预览页面的父文件夹
     * @param shareType
     *            分享类型 APP或BROWER
     * @return 是否已经启动服务
     */
    public boolean start(String sharePath, String pagePath, int shareType) {
	Log.d(TAG, "start start.sharePath:" + sharePath + ",pagePath:"
		+ pagePath + ",shareType:" + shareType + ".");
	boolean result = false;
	// Holds the instance lock so that start, stop and the check thread's respawn decision never
	// interleave.
	synchronized (this) {
	    // 检查是否已经启动
	    if (!mIsRunning) {
		// 检查参数合法性
		if (!(shareType == ShareType.APP || shareType == ShareType.BROWER)) {

		} else if (!isFloderExist(sharePath)) {

		} else if (shareType == ShareType.BROWER
			&& !isFloderExist(pagePath)) {

		} else {
		    // 检查wifi环境是否合适
		    if (checkNetWork(shareType)) {
			// checkNetWork() has just filled mVerifyCode and mWifiSSID, so it must run before this
			// native call.
			if (_start(sharePath, pagePath, mVerifyCode, mWifiSSID,
				shareType)) {
			    result = true;
			    // 保持唤醒
			    stayAwake(true);
			    mSharePath = sharePath;
			    mPagePath = pagePath;
			    mShareType = shareType;
			    // 增加监听
			    registerShareFolderListener();
			    // 启动扫描线程
			    mCheckThread = new Thread(runnableCheckTimeout);
			    // The check thread sees mIsRunning from the moment it starts, because both happen
			    // under the same lock before the lock is released.
			    mCheckThread.start();
			    mIsRunning = true;
			}
		    }
		}
	    }
	}
	// Undoes partial work from a failed attempt, such as the SSID, IP and registered receiver left
	// by checkNetWork(). It is skipped when a previous start is still running.
	if (!result && !mIsRunning) {
	    reset();
	}
	Log.d(TAG, "start end.result:" + result + ".");
	return result;
    }

    public void stop() {
	Log.d(TAG, "stop start.");
	synchronized (this) {
	    if (mIsRunning) {
		// Cleared first, so the check thread and a queued interruptRunnable see the stop and do
		// not repeat it.
		mIsRunning = false;
		mShareType = ShareType.INVALID;
		reset();
	    }
	}
	Log.d(TAG, "stop end.");
    }

    public String getVerifyCode() {
	return mVerifyCode;
    }

    public String getWifiSSID() {
	return mWifiSSID;
    }

    public String getBrowserURL() {
	return mBrowerUrl;
    }

    public boolean isRunning() {
	return mIsRunning;
    }

    public void setSupportedExtensions(String supportedextensions) {
	_setSupportedExtensions(supportedextensions);
    }

    private void reset() {
	// unregisterNetListener() tolerates a receiver that was never registered, so reset() can run
	// after a start that failed at any step.
	unregisterNetListener();
	unregisterShareFolderListener();
	_stop();
	mSharePath = null;
	mPagePath = null;
	mVerifyCode = null;
	mWifiSSID = null;
	mBrowerUrl = null;
	mIPAddress = 0;
	stayAwake(false);
    }

    private boolean checkNetWork(int shareType) {
	boolean result = false;
	// Succeeds only when a connected Wi-Fi network exists and WifiInfo is available; it also
	// registers the Wi-Fi receiver as a side effect.
	if (mContext != null && isWiFiActive(mContext)) {
	    WifiManager wifiManager = (WifiManager) mContext
		    .getApplicationContext().getSystemService(
			    Context.WIFI_SERVICE);
	    WifiInfo wifiinfo = wifiManager.getConnectionInfo();
	    if (wifiinfo != null) {
		result = true;
		// Both values are kept so WifiMonitor can later compare against them.
		mIPAddress = wifiinfo.getIpAddress();
		mWifiSSID = wifiinfo.getSSID();
		if (shareType == ShareType.BROWER) {
		    mBrowerUrl = new StringBuilder("http://")
			    .append(ipAddressIntToString(mIPAddress)).append(":")
			    .append(SHARE_PORT).toString();
		} else if (shareType == ShareType.APP) {
		    // 由IP的主机位与随机数组合生成验证码
		    int ip = ntohl(mIPAddress);
		    int mask = ntohl(wifiManager.getDhcpInfo().netmask);
		    mask = mask << 3;
		    ip &= (~mask);
		    // When the host part is small, random bits are added only above the host bits, so the
		    // low bits still identify the device. With 261 and nextInt = 5000 (0x1388), mask &
		    // 5000 = 4096, giving 4357 and the code "4357". A result of 261 alone would be padded
		    // to "0261".
		    if (ip < 10000 && (~mask) < 2500) {
			ip |= (mask & mRandom.nextInt(10000));
		    } else if (ip < 100000) {
			ip |= (mask & mRandom.nextInt(65536));
		    }
		    mVerifyCode = String.format("%04d", ip);
		}

		registerNetListener();
	    }
	}
	return result;
    }

    private static boolean isWiFiActive(Context inContext) {
	boolean result = false;
	ConnectivityManager connectivity = (ConnectivityManager) inContext
		.getApplicationContext().getSystemService(
			Context.CONNECTIVITY_SERVICE);
	if (connectivity != null) {
	    NetworkInfo[] info = null;
	    if ((info = connectivity.getAllNetworkInfo()) != null) {
		for (int i = 0; i < info.length; i++) {
		    // Matches by network type name and takes the first connected WIFI entry.
		    if (info[i].getTypeName().equals("WIFI")
			    && info[i].isConnected()) {
			result = true;
			break;
		    }
		}
	    }
	}
	return result;
    }

    private static boolean isFloderExist(String path) {
	if (path != null) {
	    File file = new File(path);
	    // Accepts only an existing directory; a null path or a regular file yields false.
	    if (file != null && file.exists() && file.isDirectory()) {
		return true;
	    }
	}
	return false;
    }

    private static int ntohl(int n) {
	int h = 0;
	h |= (n & 0x000000FF) << 24;
	h |= (n >> 8 & 0x000000FF) << 16;
	h |= (n >> 16 & 0x000000FF) << 8;
	h |= (n >> 24 & 0x000000FF);
	return h;
    }

    private static String ipAddressIntToString(int ipAddress) {
	StringBuilder builder = new StringBuilder();
	builder.append(ipAddress & 0xFF).append(".");
	builder.append(ipAddress >> 8 & 0xFF).append(".");
	builder.append(ipAddress >> 16 & 0xFF).append(".");
	builder.append(ipAddress >> 24 & 0xFF);
	return builder.toString();
    }

    @Override
    protected void finalize() {
	native_finalize();
    }

    private void registerNetListener() {
	if (mContext != null) {
            mContext.getApplicationContext().registerReceiver(wifiMonitor,
                        new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
                    mContext.getApplicationContext().registerReceiver(wifiMonitor,
                        new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	// 增加网络监听
                    mContext.getApplicationContext().registerReceiver(wifiMonitor,
	            new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}
    }

    private void unregisterNetListener() {
	if (mContext != null) {
	    // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
	    // for example when start failed before checkNetWork registered it.
	    try {
		// 关闭网络监听
		mContext.getApplicationContext().unregisterReceiver(
			wifiMonitor);
	    } catch (IllegalArgumentException e) {
	    }
	}
    }

    private void registerShareFolderListener() {
	if (mShareType == ShareType.APP) {
	    shareFolderObserver = new ShareFolderObserver(mSharePath);
	    shareFolderObserver.startWatching();
	} else if (mShareType == ShareType.BROWER) {
	    shareFolderObserver = new ShareFolderObserver(mSharePath);
	    shareFolderObserver.startWatching();

	    PageFolderObserver = new ShareFolderObserver(mPagePath);
	    PageFolderObserver.startWatching();
	}
    }

    private void unregisterShareFolderListener() {
	if (shareFolderObserver != null) {
	    shareFolderObserver.stopWatching();
	    shareFolderObserver = null;
	}
	if (PageFolderObserver != null) {
	    PageFolderObserver.stopWatching();
	    PageFolderObserver = null;
	}
    }

    private Runnable runnableCheckTimeout = new Runnable() {

	@Override
	public void run() {
	    try {
		// Each thread makes one request and then starts a successor, so a request is made about
		// every 10 seconds while the service runs. A failed request is only logged.
		Thread.sleep(CHECK_TIMEOUT_MS);
	    } catch (InterruptedException e) {
		e.printStackTrace();
	    }
	    if (isRunning()) {
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(CHECK_CONNECT_URL);
		try {
		    client.execute(get);
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
		    client.getConnectionManager().shutdown();
		}
		synchronized (ConnectDevice.this) {
		    // Only the current check thread may spawn the next one, so a thread left over from an
		    // earlier start–stop cycle ends instead of running a second chain.
		    if (isRunning() && Thread.currentThread() == mCheckThread) {
			mCheckThread = new Thread(this);
			mCheckThread.start();
		    }
		}
	    }
	}
    };

    private Runnable interruptRunnable = new Runnable() {
	public void run() {
	    // Several interruptions can be queued at once, and the isRunning check makes only the
	    // first one stop the service and notify the listener, with code 0.
	    if (isRunning()) {
		stop();
		if (mOnConnectDevicesInfoListener != null) {
		    mOnConnectDevicesInfoListener.OnServiceInterrupt(
			    getInstance(), 0);
		}
	    }
	};
    };

    /**
     * 文件夹监听
     */
    static class ShareFolderObserver extends FileObserver {
	public ShareFolderObserver(String path) {
	    super(path);
	}

	/**
	 * Any event in a watched folder rechecks that the share folder (and, in browser mode, the page
	 * folder) still exists. A missing folder posts the interruption to the handler thread rather
	 * than stopping from the observer's thread.
	 */
	@Override
	public void onEvent(int mask, String path) {
	    // 检查父文件夹
	    if (!isFloderExist(getInstance().mSharePath)
		    || (getInstance().mShareType == ShareType.BROWER && !isFloderExist(getInstance().mPagePath))) {
		getInstance().mEventHandler.post(getInstance().interruptRunnable);
	    }
	}
    }

    /**
     * 监听wifi状态变化,wifi断开或切换时中断服务
     */
    private final class WifiMonitor extends BroadcastReceiver {
	@Override
	public void onReceive(Context con, Intent intent) {
	    if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent
		    .getAction())
		    || WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent
			    .getAction())) {
		boolean interrupt = true;
		if (mContext != null && isWiFiActive(mContext)) {
		    WifiManager wifiManager = (WifiManager) mContext
			    .getApplicationContext().getSystemService(
				    Context.WIFI_SERVICE);
		    WifiInfo wifiinfo = wifiManager.getConnectionInfo();
		    int ipAddress = 0;
		    String wifiSSID = null;
		    if (wifiinfo != null) {
			ipAddress = wifiinfo.getIpAddress();
			wifiSSID = wifiinfo.getSSID();
		    }
		    // The service continues only on the same SSID and the same IP recorded by
		    // checkNetWork(). Losing Wi-Fi, switching networks or getting a new address interrupts
		    // it.
		    if (wifiSSID != null && wifiSSID.equals(mWifiSSID) && ipAddress == mIPAddress) {
			interrupt = false;
		    }
		}
		if (interrupt) {
		    mEventHandler.post(interruptRunnable);
		}
	    }
	}
    };

    private class PrivateMassage {
	public String arg1, arg2, arg3;
	public int arg4;
    }

    @SuppressLint("HandlerLeak")
    private class EventHandler extends Handler {
	private ConnectDevice mConnectDevice;

	public EventHandler(ConnectDevice cs, Looper looper) {
	    super(looper);
	    mConnectDevice = cs;
	}

	@Override
	public void handleMessage(Message msg) {
	    PrivateMassage pmsg;
	    switch (msg.what) {
	    // Native event codes: 1 login, 2 logout, 3 upload start, 4 upload end. Any other code is
	    // ignored.
	    case 1:
		if (mOnConnectDevicesInfoListener != null) {
		    pmsg = (PrivateMassage) msg.obj;
		    mOnConnectDevicesInfoListener.OnDeviceLogin(mConnectDevice,
			    pmsg.arg1, pmsg.arg2);
		}
		break;
	    case 2:
		if (mOnConnectDevicesInfoListener != null) {
		    pmsg = (PrivateMassage) msg.obj;
		    mOnConnectDevicesInfoListener.OnDeviceLogout(mConnectDevice,
			    pmsg.arg1, pmsg.arg2);
		}
		break;
	    case 3:
		if (mOnConnectDevicesInfoListener != null) {
		    pmsg = (PrivateMassage) msg.obj;
		    mOnConnectDevicesInfoListener.OnDeviceUploadStart(
			    mConnectDevice, pmsg.arg1, pmsg.arg2, pmsg.arg3);
		}
		break;
	    case 4:
		if (mOnConnectDevicesInfoListener != null) {
		    pmsg = (PrivateMassage) msg.obj;
		    // Native reports upload success as arg4 == 1; any other value means failure.
		    mOnConnectDevicesInfoListener.OnDeviceUploadEnd(
			    mConnectDevice, pmsg.arg1, pmsg.arg2, pmsg.arg3,
			    pmsg.arg4 == 1 ? true : false);
		}
		break;

	    default:
		break;
	    }
	}
    }

    private static void postEventFromNative(Object ConnectDevice_ref,
	    int what, String arg1, String arg2, String arg3, int arg4) {

	// The argument is the WeakReference given to native_setup(). The event is dropped if the
	// object has been collected.
	ConnectDevice cs = (ConnectDevice) ((WeakReference) ConnectDevice_ref)
		.get();
	if (cs == null) {
	    return;
	}

	PrivateMassage msg = cs.new PrivateMassage();
	msg.arg1 = arg1;
	msg.arg2 = arg2;
	msg.arg3 = arg3;
	msg.arg4 = arg4;
	if (cs.mEventHandler != null) {
	    // Sends the message to the handler's looper thread, so native threads never call the
	    // listener directly.
	    Message m = cs.mEventHandler.obtainMessage(what, 0, 0, msg);
	    cs.mEventHandler.sendMessage(m);
	}
    }

    /**
     * 连接设备监听接口
     * 
     */
    public interface OnConnectDevicesInfoListener {
	public void OnDeviceLogin(ConnectDevice connectDevice,
		String deviceName, String deviceInfo);

	public void OnDeviceLogout(ConnectDevice connectDevice,
		String deviceName, String deviceInfo);

	public void OnDeviceUploadStart(ConnectDevice connectDevice,
		String deviceName, String name, String md5);

	public void OnDeviceUploadEnd(ConnectDevice connectDevice,
		String deviceName, String name, String md5, boolean success);

	public void OnServiceInterrupt(ConnectDevice connectDevice,
		int interruptCode);
    }

    /**
     * Read on the handler thread for each event. It may be null, in which case events are
     * discarded.
     */
    private OnConnectDevicesInfoListener mOnConnectDevicesInfoListener;

    public void setDevicesConnectListenerListener(
	    OnConnectDevicesInfoListener listener) {
	mOnConnectDevicesInfoListener = listener;
    }

    private native void _setSupportedExtensions(String supportedextensions);

    private native void _set_environment(String environment, String version);

    /**
     * Receives the verification code and SSID that checkNetWork() computed. The service counts as
     * running only when this returns true.
     */
    private native boolean _start(String sharePath, String pagePath,
	    String verifyCode, String wifiSSID, int shareType);

    private native void _stop();

    private final native void native_finalize();

    private static final native void native_init();

    private final native void native_setup(Object connectDeviceRef);

}
