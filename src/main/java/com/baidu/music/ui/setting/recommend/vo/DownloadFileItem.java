/*
 * Holds the file names and on-disk paths for a recommended app's APK download and its partial temp
 * file, all derived in the two-argument constructor from the app name and an optional version;
 * toString renders the object as JSON through Gson.
 */
package com.baidu.music.ui.setting.recommend.vo;

import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.LogUtil;
import com.google.gson.Gson;

import java.io.Serializable;

/**
 * ClassName:DownloadFileItem.java
 * <p>
 * 下载文件的实体
 */
public class DownloadFileItem implements Serializable {
    private static final long serialVersionUID = -1160086320671499833L;

    public DownloadFileItem() {

    }

    /**
     * Example: appName "Foo" with versionName "1.2" gives appKey "Foov1.2", fileName "Foov1.2.apk"
     * and tempName "Foov1.2.apk.temp".
     */
    public DownloadFileItem(String appName, String versionName) {

        this.appName = appName;
        appKey = appName;
        // A null version leaves appKey equal to appName, so items for different versions without
        // one share the same file names.
        if (versionName != null) {
            appKey += ("v" + versionName);
        }

        fileName = appKey + ".apk";
        tempName = fileName + ".temp";

        // Paths are plain concatenation, so the directory separator must already end the string
        // returned by getSoftwareRecommendApkPath.
        filePathName = EnvironmentUtilities.getSoftwareRecommendApkPath() + fileName;
        tempPathName = EnvironmentUtilities.getSoftwareRecommendApkPath() + tempName;

        LogUtil.d("DownloadFileItem", fileName + "/" + tempName + "/"
                + filePathName + tempPathName);

    }

    /** 应用名称 */
    public String appName;

    /** 应用唯一key：应用名称加版本号 */
    public String appKey;

    /** 文件名 ： 如appKey.apk */
    public String fileName;

    /** 临时文件名：如appKey.apk.temp */
    public String tempName;

    /** 文件路径+文件名 */
    public String filePathName;

    /** 临时文件路径+文件名 */
    public String tempPathName;

    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
