/*
 * Downloads application update packages and bundled extra packages on background threads, shows
 * their progress in status-bar notifications, and hands finished packages to the system installer.
 * update starts the main download and resets the shared counter and path list. update_attach adds
 * a download on top of them. Each UpdateDownloadRunnable decrements down_num when it ends, and the
 * thread that brings it to zero installs every path still in mapk_path. checkNewVersion turns the
 * update-check agent's response map into an UpdateInfo, and getAlreadyDownloadApkPath reuses a
 * cached archive only when its embedded version name matches the offered one.
 */
package com.baidu.music.logic.update;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.baidu.kirin.KirinAgent;
import com.baidu.kirin.objects.KirinCheckState;
import com.baidu.music.common.http.HttpHelper;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.JSONHelper;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.logic.model.UpdateBindInfo;
import com.baidu.music.logic.model.UpdateInfo;
import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

public class UpdateHelper {

    private static final String TAG = "UpdateHelper";
    public static final int NONE = 0;
    public static final int UPDATING = 1;
    public static final int UPDATE_TYPE_FORCE = 1;
    public static final int UPDATE_TYPE_OPTION = 2;
	// Downloads still running; when it drops to zero all downloaded packages are installed
	public static int down_num=0 ; 
	/**
	 * Full paths of packages waiting to be installed. update clears it and adds one entry,
	 * update_attach appends one, and a failed download removes its own path. The download thread
	 * that finishes last installs what remains and clears the list. Download threads change it
	 * only under the UpdateHelper class lock.
	 */
	public static ArrayList<String> mapk_path = new ArrayList<String>();

	/**
	 * Per-instance download state. update and update_attach set it to UPDATING, and a runnable's
	 * finally block sets it back to NONE after success or failure, which lets update start again.
	 */
	public int status = NONE;

	public enum CheckVersionState {
		ALREADY_UP_TO_DATE, NEWER_VERSION_FOUND, ERROR_CHECK_VERSION
	}
	
    /**
     * Streams one package from a URL into the download cache directory on its own thread. It shows
     * progress and the final outcome in a custom notification under the id passed to the
     * constructor.
     */
    class UpdateDownloadRunnable implements Runnable {
        private static final int STATUS_COMPLETED = 1;

        private static final int STATUS_ERROR = 2;

        private Context mContext;
        private String mUrl;
        private String mFilePath;
        private String mFileName = "Baidu_Music.apk";
        private String mFullName;
        private long mDownloadSize;
        private long mTotalSize;
        private Notification mNotification = null;
        private NotificationManager mNotificationManager;
        /**
         * Time of the last progress refresh; zero means none has been drawn yet, so the first call
         * always draws.
         */
        private long mLastShowNotificationTime = 0;

        private int NOTIFICATION_ID = 1789;
        /**
         * 0xA000 is 40960 bytes read per pass of the copy loop.
         */
        private static final int BUFFER_SIZE = 0xA000;

        public UpdateDownloadRunnable(Context context, String url, String version, String fileName, int notify_id) {
            mContext = context;
            mUrl = url;
            mFilePath = EnvironmentUtilities.getTingDownloadCachePath();;
            mFileName = fileName;
            // Built with the same getApkDownloadPath call that update and update_attach use for
            // mapk_path, so notifyStatus can remove this exact entry on failure.
            mFullName = getApkDownloadPath(fileName);
            NOTIFICATION_ID = notify_id;
        }

        @Override
        public void run() {
            FileOutputStream outputStream = null;
            InputStream iputStream = null;
            try {
                // Failures from URI parsing, the request or the file write all land in the catch
                // block, which reports STATUS_ERROR so the shared counter is still decremented.
                HttpGet httpRequest = new HttpGet(new URI(mUrl));
                DefaultHttpClient httpClient = HttpHelper.createHttpClientSimple();
                HttpResponse httpResponse = httpClient.execute(httpRequest);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                // Both 200 and 206 are accepted; any other code counts as a failure and the body
                // is never read.
                if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_PARTIAL) {
                    HttpEntity resEntity = httpResponse.getEntity();
                    // getContentLength is negative when the server sends no length; progress then
                    // shows 0% and the size check below cannot confirm completeness.
                    mTotalSize = resEntity.getContentLength();
                    notifyProgress(mDownloadSize, mTotalSize);
                    iputStream = resEntity.getContent();
                    // false truncates an older file of the same name, so a stale partial package
                    // is overwritten from the start.
                    outputStream = new FileOutputStream(mFullName, false);
                    byte[] buf = new byte[BUFFER_SIZE];
                    int ch = -1;
                    while ((ch = iputStream.read(buf)) >= 0) {
                        outputStream.write(buf, 0, ch);
                        mDownloadSize += ch;
                        notifyProgress(mDownloadSize, mTotalSize);
                    }
                    iputStream.close();
                    outputStream.close();

                    // Example: a 1,000,000-byte entity read in full gives mDownloadSize ==
                    // mTotalSize and counts as complete, while a stream ending at 600,000 bytes is
                    // an error. With an unknown length of -1, any clean end of stream counts as
                    // complete.
                    if (mTotalSize < 0 || mDownloadSize == mTotalSize) {
                        notifyStatus(STATUS_COMPLETED);
                    } else {
                        notifyStatus(STATUS_ERROR);
                    }
                } else {
                    notifyStatus(STATUS_ERROR);
                }
                httpClient.getConnectionManager().shutdown();
            } catch (Exception e) {
                e.printStackTrace();
                notifyStatus(STATUS_ERROR);
            } finally {
                try
                {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (iputStream != null) {
                        iputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Runs after both success and failure, so the outer helper's status is reset and
                // update can start a new download.
                status = NONE;
            }
        }

        private void updateNotification() {
            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        }

        private void cancelNotification() {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }

        /**
         * Switches the notification from the progress view to the text view. It cancels the old
         * notification and posts it again with auto-cancel, replacing the insistent progress
         * notification.
         */
        private void notifyStatus(int status) {
            if (mNotification == null) {
                initNotification();
            }

            cancelNotification();

            mNotification.flags = Notification.FLAG_AUTO_CANCEL;

            mNotification.contentView.setViewVisibility(R.id.progress_layout, View.GONE);
            mNotification.contentView.setViewVisibility(R.id.text_layout, View.VISIBLE);

            if (status == STATUS_COMPLETED) {
                LogUtil.d(TAG, "download completed.");
                Intent updateIntent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.fromFile(new File(mFullName));
                updateIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                // Tapping the finished notification opens the installer for this one package,
                // separately from the batch install below.
                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, updateIntent, 0);
                mNotification.contentIntent = pendingIntent;
                mNotification.contentView.setTextViewText(R.id.status_1, "\u6587\u4ef6\u4e0b\u8f7d\u5b8c\u6210");
				
				// The class lock serializes changes to the counter and the list across download
				// threads. Example: with two downloads, the first to finish drops down_num to 1
				// and waits, and the second drops it to 0 and installs both listed paths.
				synchronized (UpdateHelper.class) {
				down_num--;
				if(down_num==0){
					installAllSoftware(); 
					mapk_path.clear();
				}
				}
            } else if (status == STATUS_ERROR) {
                LogUtil.d(TAG, "download error.");
                setNullIntent();
                mNotification.contentView.setTextViewText(R.id.status_1, "\u6587\u4ef6\u4e0b\u8f7d\u5931\u8d25");
				synchronized (UpdateHelper.class) {
				down_num--;
				// A failed package is removed from the list, so the batch install covers only
				// finished files. The batch still runs if this failure was the last outstanding
				// download.
				mapk_path.remove(mFullName);
				if(down_num==0){
					installAllSoftware();
					mapk_path.clear();
				}
				}

            }

            updateNotification();
        }

        /**
         * The parameters shadow the fields of the same names. Refreshes are limited to one every
         * 1500 ms so that the per-buffer calls from run do not flood the notification manager.
         * Example: 12,000,000 of 48,000,000 bytes gives 12000000*100/48000000 = 25. The value is
         * computed as a long before the cast, so large byte counts do not overflow an int.
         */
        private void notifyProgress(long mDownloadSize, long mTotalSize) {
            if (mNotification == null) {
                initNotification();
            }

            if (mLastShowNotificationTime == 0 || (System.currentTimeMillis() - mLastShowNotificationTime) > 1500) {
                mLastShowNotificationTime = System.currentTimeMillis();

                LogUtil.d(TAG, "download progress: " + (mTotalSize > 0 ? mDownloadSize * 100 / mTotalSize : 0));

                setNullIntent();
                // Insistent while the download runs; notifyStatus sets auto-cancel back when the
                // download ends.
                mNotification.flags = Notification.FLAG_INSISTENT;

                mNotification.contentView.setViewVisibility(R.id.progress_layout, View.VISIBLE);
                mNotification.contentView.setViewVisibility(R.id.text_layout, View.GONE);

                int percent = mTotalSize > 0 ? (int) (mDownloadSize * 100 / mTotalSize) : 0;
                mNotification.contentView.setProgressBar(R.id.download_progress, 100, percent, false);
                mNotification.contentView.setTextViewText(R.id.percent, percent + "%");

                updateNotification();
            }
        }

        /**
         * Builds the notification lazily on the first progress or status call, using the
         * notification_update layout with the file name filled in.
         */
        private void initNotification() {
            mNotificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotification = new Notification();

            RemoteViews rv =
                    new RemoteViews(mContext.getPackageName(), R.layout.notification_update);
            mNotification.contentView = rv;
            mNotification.flags = Notification.FLAG_AUTO_CANCEL;
            mNotification.icon = R.drawable.information_icon;
            mNotification.contentView.setTextViewText(R.id.file_name, mFileName);
        }

        /**
         * Points the notification at an empty intent, so tapping it during progress or after a
         * failure does not launch the installer.
         */
        private void setNullIntent() {
            Intent updateIntent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, updateIntent, 0);
            mNotification.contentIntent = pendingIntent;
        }

    }
	
	/**
	 * Starts the main package on a new thread when this instance is not already downloading;
	 * otherwise it only shows a short toast. The shared counter and path list are reset and then
	 * set to this single download, and the update settings in preferences are reset.
	 */
	public void update(Context cxt, String url, String version, String file_name) {
		if (status == UPDATING) {
			Toast.makeText(cxt, "\u6b63\u5728\u4e0b\u8f7d\u5347\u7ea7\u5305\uff0c\u8bf7\u7b49\u5f85", Toast.LENGTH_SHORT).show();
			return;
		}else{
			status = UPDATING;
			down_num = 0;
			mapk_path.clear();
			informOnceOnly("\u6b63\u5728\u4e0b\u8f7d\u6700\u65b0\u7248\u672c");
			down_num ++ ;
			mapk_path.add(getApkDownloadPath(file_name));
			PreferencesController.getPreferences(cxt).resetUpdateConfig();
			
			// An empty url is only logged. The thread is still started, and run's catch block
			// reports any resulting failure as a download error.
			String url2download = url;
			if(StringUtils.isEmpty(url)){
				LogUtil.d(TAG, "download url is null.");
			}else{
				LogUtil.d(TAG, "download url is: "+url2download);
			}
			UpdateDownloadRunnable downloadRunnable =
					new UpdateDownloadRunnable(cxt, url, version, file_name, 1789);
			new Thread(downloadRunnable).start();
		}

	}
	/**
	 * Starts an extra package download only when this instance is idle and the url is non-empty;
	 * otherwise it does nothing. Unlike update, it adds to the shared counter and list instead of
	 * resetting them.
	 */
	public void update_attach(Context cxt, String url, String version, String file_name) {
			if (status != UPDATING && !StringUtils.isEmpty(url)) {
					status = UPDATING;
					informOnceOnly("\u6b63\u5728\u4e0b\u8f7d\u5b89\u88c5\u5305\uff0c\u8bf7\u7b49\u5f85");
					down_num ++ ;
					mapk_path.add(getApkDownloadPath(file_name));
					String url2download = url;
					if(StringUtils.isEmpty(url)){
						LogUtil.d(TAG, "download url is null.");
					}else{
						LogUtil.d(TAG, "download url is: "+url2download);
						UpdateDownloadRunnable downloadRunnable =
								new UpdateDownloadRunnable(cxt, url, version, file_name, 1788);
						new Thread(downloadRunnable).start();
					}
			}
	}
    /**
     * Posts a notification whose ticker is content and then cancels it under the same id, so no
     * entry stays in the notification list. The id is the current time truncated to an int, so
     * successive calls use different ids. Devices above API level 10 get a different small icon.
     */
    public static void informOnceOnly(String content) {
    		 int notification_id = (int) System.currentTimeMillis();
             RemoteViews rv =
                     new RemoteViews(TingApplication.getAppContext().getPackageName(),
                             R.layout.statusbar_downloadlisten);
             rv.setImageViewResource(R.id.nc_notify_icon, R.drawable.large_information_icon);
             rv.setTextViewText(R.id.nc_notyify_text, content);

             int icon = R.drawable.large_information_icon;
             if (Build.VERSION.SDK_INT > 10) {
                 icon = R.drawable.information_icon_4;
             }
             CharSequence tickerText = content;
             long when = System.currentTimeMillis();
             Notification notification = new Notification(icon, tickerText, when);
             notification.contentView = rv;
             notification.flags = Notification.FLAG_AUTO_CANCEL;

             // Tapping opens the activity registered for the app's main-view action, reusing it if
             // it is already on top.
             notification.contentIntent =
                     PendingIntent
                             .getActivity(
                                     TingApplication.getAppContext(),
                                     0,
                                     new Intent("com.ixderex.mp3.oemc.android.VIEW_UIMAIN")
                                             .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                     | Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

             NotificationManager nNotificationManager;
             nNotificationManager =
                     (NotificationManager) TingApplication.getAppContext().getSystemService(
                             Context.NOTIFICATION_SERVICE);
             nNotificationManager.notify(notification_id, notification);
             nNotificationManager.cancel(notification_id);
         }
    
	/**
	 * Asks the update-check agent, which fills mResponseMap with string fields. Up-to-date and
	 * check-error both give erroNumber "1" with no other fields set. Any other state copies the
	 * fields, and updatetype "2" selects a forced update while any other or missing value selects
	 * an optional one. attach is parsed as a JSON array of UpdateBindInfo; malformed JSON leaves
	 * attach at UpdateInfo's default.
	 */
	public static UpdateInfo checkNewVersion(Context context, boolean isStart) {

		UpdateInfo checkVersionInfo = new UpdateInfo();
        HashMap<String, String> mResponseMap = new HashMap<String, String>();
        mResponseMap.clear();
        KirinCheckState stat = KirinAgent.checkUpdate(context, isStart, mResponseMap);
        Log.d("zhou", "stat= "+stat);
        if (stat==KirinCheckState.ALREADY_UP_TO_DATE
                ||stat==KirinCheckState.ERROR_CHECK_VERSION) {
            checkVersionInfo.erroNumber="1";
        } else {
            checkVersionInfo.version=mResponseMap.get("version");
            checkVersionInfo.name=mResponseMap.get("appname");
            checkVersionInfo.pubDate=mResponseMap.get("time");
            checkVersionInfo.newFeature=mResponseMap.get("note");
            checkVersionInfo.url=mResponseMap.get("appurl");
            checkVersionInfo.description=mResponseMap.get("note");
            Log.d("zhou", "version= "+checkVersionInfo.version+" name= "+checkVersionInfo.name);
          	String up_type = mResponseMap.get("updatetype");
          	if((null != up_type)&&(up_type.equals("2"))){
          		checkVersionInfo.erroNumber="22461";
          		checkVersionInfo.updateType = UpdateHelper.UPDATE_TYPE_FORCE;
          	}else{
          		checkVersionInfo.erroNumber="22464";
          		checkVersionInfo.updateType = UpdateHelper.UPDATE_TYPE_OPTION;
          	}
            String soft_attach = mResponseMap.get("attach");
            try {
                JSONArray jArr = new JSONArray(soft_attach);
                JSONHelper<UpdateBindInfo> jh = new JSONHelper<UpdateBindInfo>();
                checkVersionInfo.attach=(ArrayList<UpdateBindInfo>) jh.parseJSONArray(jArr, new UpdateBindInfo());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
		return checkVersionInfo;

	}
	/**
	 * Starts the installer once for each listed path, in the order the paths were added. When
	 * called from notifyStatus, it runs while the class lock is held.
	 */
	public static void installAllSoftware(){
		for (String apkPath : mapk_path) {
			 installSoftware(apkPath);
		}
	}

	/**
	 * A missing file only shows a toast. An existing file is opened through a file URI with the
	 * package-archive MIME type. NEW_TASK is required because the application context is not an
	 * activity.
	 */
	public static void installSoftware(String strpath) {
		File file = new File(strpath);
		if (!file.exists()) {
			ToastUtils.showLongToast(TingApplication.getAppContext(), "\u5b89\u88c5\u6587\u4ef6\u4e0d\u5b58\u5728");
		} else {
			LogUtil.d(TAG, "STATUS_COMPLETED:" + strpath);
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.setDataAndType(Uri.parse("file://" + strpath),
					"application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			TingApplication.getAppContext().startActivity(intent);
		}
	}

	/**
	 * Returns the path of an archive already downloaded for the offered version, or null. It
	 * applies only when a forced or optional update with a non-empty version is offered. The file
	 * name is a fixed prefix, then the version, then .apk. If the file exists but its embedded
	 * version name differs or cannot be read, the file is deleted so it is not reused.
	 */
	public static String getAlreadyDownloadApkPath(Activity context, UpdateInfo mCheckVersionInfo) {

		String version = mCheckVersionInfo == null ? null : mCheckVersionInfo.getVersion();
		
		if (mCheckVersionInfo != null && !StringUtils.isEmpty(version) &&
		        (mCheckVersionInfo.isUpdateForce() || mCheckVersionInfo.isUpdateOption())
		        ) {

			String apkpath = getApkDownloadPath("Baidu_Music" + version + ".apk");
			File apkFile = new File(apkpath);
			if (!StringUtils.isEmpty(version) && apkFile.exists()) {
				String versionCode = getApkVersionCode(apkpath);
				
				if (version.equals(versionCode)) {
					return apkpath;
				}
				
				try {
					apkFile.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
    
    /**
     * Parses the archive's manifest through PackageManager and returns its versionName, not the
     * numeric versionCode. It returns null when the file cannot be parsed.
     */
    public static String getApkVersionCode(String archiveFilePath) {
        String version = null;
        PackageManager pm = TingApplication.getAppContext().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(archiveFilePath, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            version = info.versionName;
            @SuppressWarnings("unused")
            int versionCode = info.versionCode;
        }
        return version;
    }
	
	/**
	 * Joins the download cache directory and the given name with the platform separator.
	 */
	public static String getApkDownloadPath(String apkName) {
		return new StringBuilder(String.valueOf(EnvironmentUtilities.getTingDownloadCachePath())).append(File.separator).append(apkName)
				.toString();
	}
}
