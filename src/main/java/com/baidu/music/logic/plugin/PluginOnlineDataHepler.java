/*
 * Fetches the plugin list and downloads plugin packages, each on its own background thread, and
 * reports back through listener callbacks. A single shared instance holds the context and a map of
 * in-progress downloads keyed by package name. Download callbacks update the map's entries and
 * remove each one once its download ends. Listener callbacks run on these worker threads, not on
 * the caller's thread.
 */
package com.baidu.music.logic.plugin;

import android.content.Context;

import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.plugin.Plugin;
import com.baidu.music.common.plugin.PluginManager;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import java.util.HashMap;
import com.baidu.music.logic.model.BaseObject;
import com.baidu.music.logic.online.OnlineDataHelper;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.setting.recommend.MusicDownloadContinuousRunnable;
import com.baidu.music.ui.setting.recommend.MusicDownloadListener;

import java.io.File;

public class PluginOnlineDataHepler {
    static final String TAG = PluginOnlineDataHepler.class.getSimpleName();
    private Context mContext;
    HashMap<String, PluginDownloadObj> mDownloadingMap = new HashMap<String, PluginDownloadObj>();

    private static volatile PluginOnlineDataHepler mInstance;

    /**
     * This is double-checked locking on a volatile field. The first context passed in is kept for
     * the life of the process, and contexts given by later calls are ignored.
     */
    public static PluginOnlineDataHepler getInstance(Context context) {
        if (mInstance != null) {
            return mInstance;
        }
        synchronized (PluginOnlineDataHepler.class) {
            if (mInstance == null) {
                mInstance = new PluginOnlineDataHepler(context);
            }
        }
        return mInstance;
    }

    private PluginOnlineDataHepler(Context context) {
        mContext = context;
    }

    /**
     * Returns the live map itself. An entry exists from the moment a download starts until its
     * status becomes 1, 2, 3 or 4.
     */
    public HashMap<String, PluginDownloadObj> getDownloadingMap() {
        return mDownloadingMap;
    }

    public interface PluginListener {
        void onFetchSuccess(BaseObject obj);

        void onFetchFailure();
    }

    /**
     * The listener can be called twice: first with cached data, then with the network result. A
     * cached success may therefore be followed by a failure.
     */
    public void fetchPlugins(final PluginListener pluginListener) {
        final String url = WebConfig.getPluginsUrl();

        new Thread() {
            @Override
            public void run() {

                boolean hasCaches = false;

                // The cached JSON string is parsed and delivered before any network work, so
                // callers get data at once when a cache exists.
                String cacheInfo = PreferencesController.getPreferences(mContext).getPluginsCaches();
                if (!StringUtils.isEmpty(cacheInfo)) {
                    BaseObject baseObj = new BaseObject();
                    baseObj.parse(cacheInfo);
                    if (pluginListener != null) {
                        pluginListener.onFetchSuccess(baseObj);
                    }
                    hasCaches = true;
                }

                // When offline, failure is reported only if no cached data was already delivered.
                if (!NetworkHelpers.isNetworkAvailable(mContext)) {
                    if (!hasCaches) {
                        pluginListener.onFetchFailure();
                    }
                    return;
                }

                BaseObject obj = OnlineDataHelper.getPlugins(url);
                if (obj != null) {
                    // Error codes 22000 and 50000 both count as success. Any other code, or a null
                    // result, is reported as a failure.
                    if (obj.getErrorCode() == 22000 || obj.getErrorCode() == 50000) {
                        if (pluginListener != null) {
                            pluginListener.onFetchSuccess(obj);
                        }
                    } else {
                        if (pluginListener != null) {
                            pluginListener.onFetchFailure();
                        }
                    }
                } else {
                    if (pluginListener != null) {
                        pluginListener.onFetchFailure();
                    }
                }
            }
        }.start();
    }

    /**
     * 下载插件
     */
    public void startDownloadPlugin(final Plugin plugin) {

        // The entry is registered before the thread starts, so it is visible in the map at once.
        // Starting the same package again replaces its entry.
        final PluginDownloadObj downloadObj = new PluginDownloadObj();
        downloadObj.pkName = plugin.PkgName;
        mDownloadingMap.put(plugin.PkgName, downloadObj);

        String fileName = plugin.localPath();
        // Data is written to the plugin's local path with ".tmp" appended. The final file name
        // only appears after a completed download.
        MusicDownloadContinuousRunnable runnable = new MusicDownloadContinuousRunnable(
                mContext, plugin.PUrl, fileName + ".tmp", 0);

        runnable.addListener(new MusicDownloadListener() {
            @Override
            public void notifyStatus(int status) {
                // The status is recorded before the switch, so the entry holds the last status the
                // runnable reported.
                downloadObj.status = status;
                switch (status) {
                    // 下载完成：重命名临时文件并安装插件
                    case 1:
                    case 4:
                        // On status 1 or 4, the temporary file is renamed to the final path, the
                        // plugin is installed, and only then is the tracking entry dropped.
                        File newFile = new File(plugin.localPath() + ".tmp");
                        newFile.renameTo(new File(plugin.localPath()));
                        PluginManager.installPlugin(plugin);
                        mDownloadingMap.remove(plugin.PkgName);
                        break;
                    // On status 2 or 3, the entry is dropped without renaming or installing.
                    case 2:
                    case 3:
                        mDownloadingMap.remove(plugin.PkgName);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void notifyProgress(long readSize, long totalSize) {
                // Progress is written in place on the shared object, so anyone holding the entry
                // from the map sees the latest byte counts.
                downloadObj.downloadSize = readSize;
                downloadObj.totalSize = totalSize;
            }

        });

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Mutable progress record for one download, keyed in the map by pkName.
     */
    public static class PluginDownloadObj {
        public String pkName;
        public long downloadSize;
        public long totalSize;
        public int status;
    }

}
