/*
 * Supplies the recommended-app list for the settings screen and starts downloads from it. Server
 * data is fetched with the channel id appended, converted to persistence rows and compared with
 * the rows already in the local database. Only when they differ is the table rewritten and a list
 * returned, so a null result from the server methods means either no data or no change. The
 * database methods read the stored rows and fall back to built-in defaults when storage is
 * unmounted or the table is empty. Both paths convert entries into view objects with decoded
 * images, and showDialog checks network and storage before asking to confirm a download.
 */
package com.baidu.music.ui.setting.recommend;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.database.MusicDb;
import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.ProductChannelHelper;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.logic.loader.image.MusicImageHelper;
import com.baidu.music.logic.model.SoftwareRecommend;
import com.baidu.music.logic.online.OnlineDataHelper;
import com.baidu.music.ui.setting.recommend.po.SoftwareRecommendPo;
import com.baidu.music.ui.setting.recommend.vo.SoftwareRecommendItemVo;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 软件推荐界面的控制类
 *
 */
public final class SoftwareRecommendController {
    private static final String TAG = SoftwareRecommendController.class.getSimpleName();

    /**
     * Size of the shortened list shown in settings, and also the size of the built-in top list.
     */
    public static final int NUM_SHOW_IN_SETTING = 4;

    private Context mContext;

    /**
     * Created on first database access and reused afterwards.
     */
    private MusicDb musicDb;

    /**
     * Kept in a field so the button listeners can dismiss it; each showDialog call replaces it.
     */
    private Dialog mDialog;

    public SoftwareRecommendController(Context context) {
        mContext = context;
    }

    /**
     * Network is checked before storage, so with neither available only the no-network toast
     * appears. Confirming creates a new download controller on each click and passes it the URL,
     * name and version; both buttons dismiss the dialog.
     */
    public void showDialog(final String appName, final String version, final String appUrl) {
        LogUtil.d(TAG, "showDialog, appName=" + appName + ", version=" + version + ", appUrl=" + appUrl);
        if (!NetworkHelpers.isNetworkAvailable(mContext)) {
            ToastUtils.showShortToast(mContext, R.string.software_recommend_download_no_network);
        } else if (!EnvironmentUtilities.isSdcardMounted()) {
            ToastUtils.showShortToast(mContext,
                mContext.getString(R.string.sdcard_unmounted));
        } else {
            String tip = mContext.getString(R.string.software_recommend_download_tip);
            tip = String.format(tip, appName);
            mDialog = DialogUtils.getMessageDialog(mContext,
                    mContext.getString(R.string.software_recommend_download_confirm),
                    tip,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mDialog != null) {
                                mDialog.dismiss();
                            }
                            MusicDownloadController downloadController = new MusicDownloadController(
                                    mContext);
                            downloadController.doDownload(appUrl, appName, version);
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mDialog != null) {
                                mDialog.dismiss();
                            }
                        }
                    });
            mDialog.show();
        }
    }

    /**
     * 从服务器端获取推荐信息
     *
     * @return SoftwareRecommend
     */
    private SoftwareRecommend getDataListFromServer() {
        // The configured URL is extended with the channel id as the qd parameter. Callers check
        // the parsed result for null.
        return OnlineDataHelper.getSoftwareRecommend(WebConfig.getSoftwareRecommendUrl() + "&qd=" + ProductChannelHelper.getInstance(mContext).getChannelIdOfPackage());
    }

    /**
     * 获取推荐信息
     */
    public List<SoftwareRecommendItemVo> getRecommendList() {
        LogUtil.d(TAG, "getRecommendList");
        List<SoftwareRecommendItemVo> recommendList = null;
        // With storage unmounted the server is not contacted and the result stays null.
        if (EnvironmentUtilities.isSdcardMounted()) {
            SoftwareRecommend softwareRecommend = getDataListFromServer();
            // A null response or a null item list also leaves the result null.
            if (softwareRecommend != null && softwareRecommend.softwareRecommendList != null) {
                // Returns null when the stored rows already match, so null here means the caller's
                // current data is still valid.
                if (!updateDbData(softwareRecommend)) {
                    LogUtil.d(TAG, "getRecommendList, don't need to refresh db");
                    return null;
                }
                LogUtil.d(TAG, "getRecommendList: " + softwareRecommend);
                recommendList = netToVo(softwareRecommend);
            }
        }
        return recommendList;
    }

    /**
     * 获取top 4个推荐信息
     */
    public List<SoftwareRecommendItemVo> getTopRecommendList() {
        LogUtil.d(TAG, "getTopRecommendList");
        List<SoftwareRecommendItemVo> recommendList = null;
        if (EnvironmentUtilities.isSdcardMounted()) {
            SoftwareRecommend softwareRecommend = getDataListFromServer();
            if (softwareRecommend != null && softwareRecommend.softwareRecommendList != null) {
                if (!updateDbData(softwareRecommend)) {
                    LogUtil.d(TAG, "getTopRecommendList, don't need to refresh db");
                    return null;
                }
                // Trimming happens after the database update, so the database holds the full list
                // while only the first four are returned. For example, 6 server items are all
                // saved, and items 0 to 3 are shown.
                SoftwareRecommend data = new SoftwareRecommend();
                if (softwareRecommend.softwareRecommendList.size() > NUM_SHOW_IN_SETTING) {
                    // subList is a view backed by the server list, not a copy.
                    data.softwareRecommendList = softwareRecommend.softwareRecommendList.subList(0, NUM_SHOW_IN_SETTING);
                } else {
                    // With four or fewer items the response itself is converted.
                    data = softwareRecommend;
                }
                LogUtil.d(TAG, "getTopRecommendList: " + data);
                recommendList = netToVo(data);
            }
        }
        return recommendList;
    }

    /**
     * 对比网络数据和DB中的数据是否相同
     *
     * @param softwareRecommend
     * @return true 则：1.删除DB中的旧数据, 2.插入新数据.
     */
    private boolean updateDbData(SoftwareRecommend softwareRecommend) {
        LogUtil.d(TAG, "updateDbData");
        if (musicDb == null) {
            musicDb = MusicDb.create(mContext);
        }
        List<SoftwareRecommendPo> poList = musicDb.findAll(SoftwareRecommendPo.class);
        // Only title, desc, pic, link and version are copied into fresh rows, in server order, so
        // the comparison sees exactly these fields.
        List<SoftwareRecommendPo> netPoList = new ArrayList<SoftwareRecommendPo>(softwareRecommend.softwareRecommendList.size());
        for (SoftwareRecommend.SoftwareRecommendItem item : softwareRecommend.softwareRecommendList) {
            SoftwareRecommendPo po = new SoftwareRecommendPo();
            po.setTitle(item.title);
            po.setDesc(item.desc);
            po.setPic(item.pic);
            po.setLink(item.link);
            po.setVersion(item.version);
            netPoList.add(po);
        }
        // On any mismatch every stored row is deleted (null condition) and each new row is saved
        // in server order, and the method returns true. When the rows match, the table is left
        // untouched and it returns false.
        if (!isDataEqual(poList, netPoList)) {
            musicDb.deleteByWhere(SoftwareRecommendPo.class, null);
            for (SoftwareRecommendPo po : netPoList) {
                musicDb.save(po);
            }
            return true;
        }
        return false;
    }

    /**
     * 判断list中数据是否相同
     */
    private boolean isDataEqual(List<SoftwareRecommendPo> poList,
            List<SoftwareRecommendPo> netPoList) {
        LogUtil.d(TAG, "isDataEqual, poList=" + poList + ", netPoList=" + netPoList);
        // The comparison depends on order: element i is compared with element i through
        // SoftwareRecommendPo.equals, so the same items in a swapped order count as different and
        // cause a rewrite. Lists of different sizes differ at once, and a null stored entry is
        // skipped instead of compared.
        if (poList.size() == netPoList.size()) {
            for (int i = 0; i < poList.size(); i++) {
                SoftwareRecommendPo po = poList.get(i);
                if (po != null && !po.equals(netPoList.get(i))) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * 从DB中读数据
     *
     * @return top 4个数据
     */
    public List<SoftwareRecommendItemVo> getTopRecommendListFromDb() {
        LogUtil.d(TAG, "getTopRecommendListFromDb");
        List<SoftwareRecommendItemVo> recommendList;
        // With storage unmounted the defaults are returned and the database is not opened.
        if (!EnvironmentUtilities.isSdcardMounted()) {
            recommendList = initDefaultTop4();
        } else {
            if (musicDb == null) {
                musicDb = MusicDb.create(mContext);
            }
            List<SoftwareRecommendPo> poList = musicDb.findAll(SoftwareRecommendPo.class);
            // An empty table, as before any successful fetch, also falls back to the four
            // defaults.
            if (poList == null || poList.size() == 0) {
                recommendList = initDefaultTop4();
            } else {
                if (poList != null && poList.size() > NUM_SHOW_IN_SETTING) {
                    // Keeps the first four rows in stored order; for example, 10 rows give rows 0
                    // to 3.
                    poList = poList.subList(0, NUM_SHOW_IN_SETTING);
                }
                LogUtil.d(TAG, "getTopRecommendListFromDb: " + poList);
                recommendList = poToVo(poList);
            }
        }
        return recommendList;
    }

    /**
     * 从DB中读数据
     *
     * @return 所有数据
     */
    public List<SoftwareRecommendItemVo> getRecommendListFromDb() {
        LogUtil.d(TAG, "getRecommendListFromDb");
        List<SoftwareRecommendItemVo> recommendList;
        if (!EnvironmentUtilities.isSdcardMounted()) {
            recommendList = initDefaultAll();
        } else {
            if (musicDb == null) {
                musicDb = MusicDb.create(mContext);
            }
            List<SoftwareRecommendPo> poList = musicDb.findAll(SoftwareRecommendPo.class);
            if (poList == null || poList.size() == 0) {
                // An empty table falls back to the ten built-in entries.
                recommendList = initDefaultAll();
            } else {
                LogUtil.d(TAG, "getRecommendListFromDb: " + poList);
                recommendList = poToVo(poList);
            }
        }
        return recommendList;
    }

    /**
     * Po==>Vo
     */
    private List<SoftwareRecommendItemVo> poToVo(List<SoftwareRecommendPo> poList) {
        // Builds a new list on each call. Each row's image is loaded through the image helper by
        // its stored pic value and decoded again every time.
        List<SoftwareRecommendItemVo> recommendList = new ArrayList<SoftwareRecommendItemVo>();
        for (SoftwareRecommendPo item : poList) {
            SoftwareRecommendItemVo vo = new SoftwareRecommendItemVo();
            vo.title = item.getTitle();
            vo.desc = item.getDesc();
            vo.link = item.getLink();
            vo.version = item.getVersion();
            vo.pic = MusicImageHelper.decodeOptimized(SoftwareRecommendImageHelper.getImage(item.getPic()));
            recommendList.add(vo);
        }
        return recommendList;
    }

    /**
     * Net==>Vo
     */
    private List<SoftwareRecommendItemVo> netToVo(SoftwareRecommend softwareRecommend) {
        // Same field mapping as poToVo, applied to server items in response order.
        List<SoftwareRecommendItemVo> recommendList = new ArrayList<SoftwareRecommendItemVo>();
        for (SoftwareRecommend.SoftwareRecommendItem item : softwareRecommend.softwareRecommendList) {
            SoftwareRecommendItemVo vo = new SoftwareRecommendItemVo();
            vo.title = item.title;
            vo.desc = item.desc;
            vo.link = item.link;
            vo.version = item.version;
            vo.pic = MusicImageHelper.decodeOptimized(SoftwareRecommendImageHelper.getImage(item.pic));
            recommendList.add(vo);
        }
        return recommendList;
    }

    /**
     * 默认的top 4个推荐
     */
    private List<SoftwareRecommendItemVo> initDefaultTop4() {
        // Built-in fallback of four entries with bundled drawables; version is left unset. Each
        // call creates new objects and decodes the images again.
        List<SoftwareRecommendItemVo> recommendList = new ArrayList<SoftwareRecommendItemVo>(
                NUM_SHOW_IN_SETTING);
        SoftwareRecommendItemVo vo_1 = new SoftwareRecommendItemVo();
        vo_1.title = "百度随心听";
        vo_1.desc = "不用为听什么再发愁，百度随心听，会让百万首好音乐主动来找你！";
        vo_1.pic = MusicImageHelper.decodeOptimized(R.drawable.software_recommend_1);
        vo_1.link = "http://downloads.example/apk/app_1.apk";
        recommendList.add(vo_1);
        SoftwareRecommendItemVo vo_2 = new SoftwareRecommendItemVo();
        vo_2.title = "张韶涵";
        vo_2.desc = "为张韶涵粉丝们打造的一款专属移动应用";
        vo_2.pic = MusicImageHelper.decodeOptimized(R.drawable.software_recommend_2);
        vo_2.link = "http://downloads.example/apk/app_2.apk";
        recommendList.add(vo_2);
        SoftwareRecommendItemVo vo_3 = new SoftwareRecommendItemVo();
        vo_3.title = "百度";
        vo_3.desc = "把百度装进手机";
        vo_3.pic = MusicImageHelper.decodeOptimized(R.drawable.software_recommend_3);
        vo_3.link = "http://downloads.example/apk/app_3.apk";
        recommendList.add(vo_3);
        SoftwareRecommendItemVo vo_4 = new SoftwareRecommendItemVo();
        vo_4.title = "百度贴吧";
        vo_4.desc = "爱直播、爱围观、不爱爆吧、我是全球最大的中文社区";
        vo_4.pic = MusicImageHelper.decodeOptimized(R.drawable.software_recommend_4);
        vo_4.link = "http://downloads.example/apk/app_4.apk";
        recommendList.add(vo_4);
        return recommendList;
    }

    /**
     * 默认的所有推荐
     */
    private List<SoftwareRecommendItemVo> initDefaultAll() {
        List<SoftwareRecommendItemVo> recommendList = new ArrayList<SoftwareRecommendItemVo>();
        // Starting from the top-four defaults keeps the first four entries identical to
        // initDefaultTop4. Six more follow, for ten in total.
        recommendList.addAll(initDefaultTop4());
        SoftwareRecommendItemVo vo_5 = new SoftwareRecommendItemVo();
        vo_5.title = "语音助手";
        vo_5.desc = "百度语音助手，语音版小黄鸡“笑傲江湖”";
        vo_5.pic = MusicImageHelper.decodeOptimized(R.drawable.software_recommend_5);
        vo_5.link = "http://downloads.example/apk/app_5.apk";
        recommendList.add(vo_5);
        SoftwareRecommendItemVo vo_6 = new SoftwareRecommendItemVo();
        vo_6.title = "百度新闻";
        vo_6.desc = "海量资讯，个性推荐!";
        vo_6.pic = MusicImageHelper.decodeOptimized(R.drawable.software_recommend_6);
        vo_6.link = "http://downloads.example/apk/app_6.apk";
        recommendList.add(vo_6);
        SoftwareRecommendItemVo vo_7 = new SoftwareRecommendItemVo();
        vo_7.title = "千千静听";
        vo_7.desc = "千千静听，尽听精彩";
        vo_7.pic = MusicImageHelper.decodeOptimized(R.drawable.software_recommend_7);
        vo_7.link = "http://downloads.example/apk/app_7.apk";
        recommendList.add(vo_7);
        SoftwareRecommendItemVo vo_8 = new SoftwareRecommendItemVo();
        vo_8.title = "好123";
        vo_8.desc = "手机上网，安全快捷，一键直达";
        vo_8.pic = MusicImageHelper.decodeOptimized(R.drawable.software_recommend_8);
        vo_8.link = "http://downloads.example/apk/app_8.apk";
        recommendList.add(vo_8);
        SoftwareRecommendItemVo vo_9 = new SoftwareRecommendItemVo();
        vo_9.title = "百度地图";
        vo_9.desc = "百度地图 开启智能生活";
        vo_9.pic = MusicImageHelper.decodeOptimized(R.drawable.software_recommend_9);
        vo_9.link = "http://downloads.example/apk/app_9.apk";
        recommendList.add(vo_9);
        SoftwareRecommendItemVo vo_10 = new SoftwareRecommendItemVo();
        vo_10.title = "奇艺";
        vo_10.desc = "追剧利器，离线下载超清观看！";
        vo_10.pic = MusicImageHelper.decodeOptimized(R.drawable.software_recommend_10);
        vo_10.link = "http://downloads.example/apk/app_10.apk";
        recommendList.add(vo_10);
        return recommendList;
    }
}
