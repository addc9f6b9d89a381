package com.baidu.music.ui.setting.recommend.vo;

import android.graphics.Bitmap;

/**
 * One recommended app as the recommend screens show it: its texts, the decoded icon and the
 * address of its package.
 */
public class SoftwareRecommendItemVo {
    public String title;
    public String desc;
    public Bitmap pic;
    public String link;
    public String version;

    @Override
    public String toString() {
        return "SoftwareRecommendItemVo[title=" + title + ", link=" + link + ", version=" + version + "]";
    }
}
