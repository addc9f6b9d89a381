/*
 * Counts the mobile-data bytes used in the current calendar month, keeps that count in a private
 * file named "traffic", and stops downloads once a configured limit is passed. start() resets the
 * shared counters, loads the limit from preferences and reads the file, and stop() writes the
 * count back, so start() should run before traffic is counted. refreshNetwork() sets the
 * connection type, and addFlowRate() only adds bytes while that type is mobile. It then posts
 * handler messages that notify weakly held listeners and, while mDealOutFlag is set, trigger the
 * over-limit handling. Every field except mContext is static, so all callers share one counter.
 */
package com.baidu.music.common.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;

import com.baidu.music.logic.download.DownloadController2;
import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Android内部数据流量管理
 */
public class FlowRateManagement {
    public static final String TAG = FlowRateManagement.class.getSimpleName();

    /**
     * Broadcast by dealOutOfLimit when the limit is exceeded on a mobile connection.
     */
    public static String ACTION_UP_TRAFFIC_LIMIT = "com.ixderex.action.up_traffic_limit";
    // 流量变化更新
    private static final int MSG_NOTIFY_FLOWRATE = 0;
    // 流量超过处理
    private static final int MSG_NOTIFY_OVER = 1;
    public static final int FLOW_RATE_WIFI = 0;
    public static final int FLOW_RATE_GPRS = 1;
    public static final int FLOW_RATE_AUTO = 2;
    private Context mContext;
    private static FlowRateManagement mInstance;// 单例
    private static long mMobileFlowRate = 0;// 用户使用的流量
    /**
     * Arms the over-limit handling: dealOutOfLimit clears it so the broadcast and pause happen
     * once, and start() or setDealOutFlag(true) arms it again.
     */
    private static boolean mDealOutFlag = true;
    // 记录流量
    private static int mDate = 0;// 当前判断的月份

    // 判断网络连接方式, wifi is 0, gprs is 1
    private static int mType = FLOW_RATE_WIFI;

    /**
     * Limit in bytes; 0 means no limit, and addFlowRate then never reports an overrun.
     */
    private static long mLimit = 0;// 流量阈值
    public static final Long MB = 1048576L;

    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class, so
     * listener callbacks and dealOutOfLimit run there, not on the thread calling addFlowRate.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_NOTIFY_FLOWRATE:
                // 提示流量的监听
                notifyFlowrateChange();
                break;
            case MSG_NOTIFY_OVER:
                // addFlowRate puts the context in obj; without it nothing is handled.
                if (msg.obj != null) {
                    Context context = (Context) msg.obj;
                    dealOutOfLimit(context);
                }
                break;
            default:
                break;
            }
        }
    };
    // 流量变化回调的接口
    public interface FlowrateChangedListener {
        void mobileFlowRateChanged();
    }

    /**
     * Weak references keep registration from holding listeners alive; cleared entries stay in the
     * list and are skipped when notifying.
     */
    private static ArrayList<WeakReference<FlowrateChangedListener>> mListeners = new ArrayList<WeakReference<FlowrateChangedListener>>();

    /**
     * @return FlowRateManagement的对象
     */
    public static synchronized FlowRateManagement getInstance(Context context) {
        // Synchronized so only one instance is built; the context passed on later calls is
        // ignored.
        if (mInstance == null) {
            mInstance = new FlowRateManagement(context);
        }
        return mInstance;
    }

    private FlowRateManagement(Context context) {
        mContext = context;
    }

    /**
     * 启动方法
     */
    public void start() {
        // Resetting mDate to 0 here matters: readmMobileFlowRate sets it to the current month and
        // only then trusts the stored count. Example for the limit below: a remind value of 50
        // gives 50 * 1048576 = 52428800 bytes.
        mMobileFlowRate = 0;
        mDate = 0;
        mDealOutFlag = true;
        mType = FLOW_RATE_WIFI;
        PreferencesController mSp = PreferencesController.getPreferences(mContext);
        if (mSp.getTraficRemindCkeck()) {
            mLimit = mSp.getTraficRemind() * MB;
        } else {
            mLimit = 0;
        }
        readmMobileFlowRate(mContext);
    }

    /**
     * 停止方法
     */
    public void stop() {
        writemMobileFlowRate(mContext);
    }

    /**
     * 查找引用该监听的位置，WeakReference 不按所引用对象比较
     * 
     * @param listener
     * @return 位置，不存在时为 -1
     */
    private static int indexOfListener(FlowrateChangedListener listener) {
        for (int i = 0; i < mListeners.size(); i++) {
            if (mListeners.get(i).get() == listener) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 添加一个监听
     * 
     * @param listener
     * @return 添加状态
     */
    public synchronized boolean addListener(FlowrateChangedListener listener) {
        LogUtil.d(TAG, "addListener");
        boolean ret = false;
        if (null != listener) {
            WeakReference<FlowrateChangedListener> ref = new WeakReference<FlowrateChangedListener>(
                    listener);
            // A listener already present is not added again and the call returns false.
            if (indexOfListener(listener) < 0) {
                ret = mListeners.add(ref);
            }
        }
        return ret;
    }

    /**
     * 移除一个监听
     * 
     * @param listener
     * @return 移除状态
     */
    public synchronized boolean removeListener(FlowrateChangedListener listener) {
        LogUtil.d(TAG, "removeListener");
        boolean ret = false;
        if (null != listener) {
            int index = indexOfListener(listener);
            if (index >= 0) {
                mListeners.remove(index);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * 设置流量阈值
     * 
     * @param limit limit
     */
    public static void setFlowrateLimit(long limit) {
        // Takes the limit in MB and stores it in bytes.
        mLimit = MB * limit;
    }

    /**
     * 检查网络连接方式
     */
    public static void refreshNetwork() {
        try {
            // 消除NPE异常
            Context context = TingApplication.getAppContext();
            if (null == context) {
                return;
            }
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null) {
                if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    mType = FLOW_RATE_WIFI;
                } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    mType = FLOW_RATE_GPRS;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * 检查当前系统时间判断是否需要清零
     */
    public static void refreshMonthDay() {
        LogUtil.d(TAG, "refreshMonthDay");
        Time time = new Time();
        time.setToNow();
        // A change of month zeroes the counter and notifies listeners directly on the calling
        // thread.
        int nowDate = time.year * 100 + (time.month + 1);
        LogUtil.d(TAG, "refreshMonthDay, nowDate=" + nowDate + ", mDate=" + mDate);
        if (nowDate != mDate) {
            mDate = nowDate;
            mMobileFlowRate = 0;
            notifyFlowrateChange();
        }
    }

    /**
     * 通知各个监听，流量发生了变化
     */
    private static void notifyFlowrateChange() {
        if (mListeners != null) {
            int size = mListeners.size();
            for (int i = 0; i < size; i++) {
                FlowrateChangedListener listener = mListeners.get(i).get();
                if (listener != null) {
                    listener.mobileFlowRateChanged();
                }
            }
        }
    }

    public static void setDealOutFlag(boolean flag) {
        mDealOutFlag = flag;
    }

    public static boolean dealOutFlag() {
        return mDealOutFlag;
    }

    /**
     * 读流量
     */
    private void readmMobileFlowRate(Context context) {
        if (context == null) {
            return;
        }
        Time time = new Time();
        time.setToNow();
        mDate = time.year * 100 + (time.month + 1);

        // 如果文件不存在就创建
        File file = new File(context.getFilesDir() + "/" + "traffic");
        if (!file.exists()) {
            // 创建文件
            try {
                // A new file gets a record holding only the current month, so the read below has
                // data in the expected layout.
                file.createNewFile();
                // 初次创建文件，写入初始流量记录
                FlowRateRecord newFlowRateRecord = new FlowRateRecord();
                newFlowRateRecord.setDate(mDate);
                WriteFlowRateRecord(context, newFlowRateRecord);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        FlowRateRecord flowByteUsed = ReadFlowRateRecord(context);
        if (mDate == flowByteUsed.getDate()) {
            mMobileFlowRate = flowByteUsed.getGprsFlowRate();
        }

        // 检查网络连接方式，移动网络下超过提醒值则退出下载
        if (1 == NetworkHelpers.getConnectType(context)) {
            PreferencesController mSp = PreferencesController.getPreferences(context);
            if (mSp.getTraficRemindCkeck()
                    && mMobileFlowRate / (double) 1048576 >= mSp.getTraficRemind()) {
                DownloadController2.getInstance(mContext).quit();
            }
        }
    }

    /**
     * 使用流量计数器，每更新一次流量，便调用此方法。
     * 
     * @param flowByte 更新的流量数值,byte为单位
     * @return 是否超出流量阈值
     */
    public static boolean addFlowRate(long flowByte) {
        // 消除NPE异常
        Context context = TingApplication.getAppContext();
        if (null == context) {
            return false;
        }

        // Bytes arriving while mType is not mobile are not counted and the method returns false.
        boolean overLimit = false;
        if (mType == FLOW_RATE_GPRS) {// 移动网络

            Time time = new Time();
            time.setToNow();
            int nowDate = time.year * 100 + (time.month + 1);
            long newValue = mMobileFlowRate;

            // On the first update of a new month the count restarts at flowByte instead of adding
            // to last month's total.
            if (nowDate == mDate) {
                newValue += flowByte;
            } else {
                mDate = nowDate;
                // 此处为新一个月的第一次计算，新值为flowByte
                newValue = flowByte;
            }

            // A negative flowByte larger than the total would make the count negative; it is
            // clamped to 0.
            if (newValue < 0) {
                newValue = 0;
            }
            double d = mLimit - 204800;
            mMobileFlowRate = newValue;
            // Needs a non-zero limit, a strictly greater count and an armed flag; e.g. a limit of
            // 52428800 with a count of 52428000 plus 1000 gives 52429000, which is over.
            if (mLimit != 0 && newValue > mLimit && mDealOutFlag) {
                overLimit = true;

                // The return value reports the overrun even when the device is no longer on mobile
                // data, but handling is only posted while it still is.
                if (NetworkHelpers.isUsingMobileNetwork(context)) {
                    // 处理超出流量的情况
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage(MSG_NOTIFY_OVER, context);
                        mHandler.sendMessage(msg);
                    }
                }
            }

            // Each counted update posts a change notice, so listeners also hear of updates below
            // the limit.
            if (mListeners != null) {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_NOTIFY_FLOWRATE);
                }
            }
        }
        return overLimit;
    }

    /**
     * 写流量
     */
    private void writemMobileFlowRate(Context context) {
        // 更新流量文件
        FlowRateRecord flowByteUsed = new FlowRateRecord(FLOW_RATE_GPRS, mMobileFlowRate);
        if (mDate == flowByteUsed.getDate()) {
            WriteFlowRateRecord(TingApplication.getAppContext(), flowByteUsed);
        } else {
            flowByteUsed.clear(); // 新的一个月之清零
            flowByteUsed.setDate(mDate); // 新的提醒日期
            WriteFlowRateRecord(context, flowByteUsed);
        }
    }

    /**
     * Broadcasts the limit action, pauses all downloads while ignoring any exception, then disarms
     * the flag so later updates do not repeat this.
     */
    private static void dealOutOfLimit(Context context) {
        PreferencesController.getPreferences(context);

        // 向外发出广播
        Intent traficLimitIntent = new Intent();
        traficLimitIntent.setAction(ACTION_UP_TRAFFIC_LIMIT);
        context.sendBroadcast(traficLimitIntent);

        // 停止所有的下载
        try {
            DownloadController2 dc = DownloadController2.getInstance(context);
            dc.pauseAllDownload();
        } catch (Exception e) {
            // 暂停失败时忽略
        }
        setDealOutFlag(false);
    }

    /**
     * 返回MB为单位的已经使用流量
     * 
     * @return MB为单位的已经使用流量
     */
    public static String getTrafficByMB() {
        // Bytes to MB with two decimals; e.g. 1572864 bytes gives "1.50".
        double flow = mMobileFlowRate / (double) 1048576;
        DecimalFormat dcmFmt = new DecimalFormat("0.00");
        return dcmFmt.format(flow);
    }

    /**
     * 返回KB为单位的已经使用流量
     * 
     * @return KB为单位的已经使用流量
     */
    public static long getTrafficByKB() {
        // Integer division truncates, e.g. 1536 bytes gives 1.
        return mMobileFlowRate / (long) 1024;
    }

    /**
     * The file holds an int date, then the Wi-Fi long, then the mobile long, 20 bytes in all, and
     * MODE_PRIVATE overwrites any earlier record.
     */
    private void WriteFlowRateRecord(Context context, FlowRateRecord flowRateRecord) {
        FileOutputStream fOut = null;
        DataOutputStream dOut = null;
        try {
            // 流量存入
            fOut = context.openFileOutput("traffic", Context.MODE_PRIVATE);
            dOut = new DataOutputStream(fOut);
            dOut.writeInt(flowRateRecord.getDate());
            dOut.writeLong(flowRateRecord.getWifiFlowRate());
            dOut.writeLong(flowRateRecord.getGprsFlowRate());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed only when both were opened.
            if (dOut != null && fOut != null) {
                try {
                    dOut.close();
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads fields in the same order WriteFlowRateRecord writes them; any failure leaves the
     * remaining fields at the defaults of a new FlowRateRecord.
     */
    private static FlowRateRecord ReadFlowRateRecord(Context context) {
        FlowRateRecord dataFlowRate = new FlowRateRecord();
        if (context != null) {
            FileInputStream fIn = null;
            DataInputStream dIn = null;
            try {
                fIn = context.openFileInput("traffic");
                dIn = new DataInputStream(fIn);
                dataFlowRate.setDate(dIn.readInt());
                dataFlowRate.setWifiFlowRate(dIn.readLong());
                dataFlowRate.setGprsFlowRate(dIn.readLong());
            } catch (FileNotFoundException e) {
                // 文件不存在时返回默认记录
            } catch (IOException e) {
                // 读取失败时返回已读到的记录
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (dIn != null && fIn != null) {
                    try {
                        dIn.close();
                        fIn.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return dataFlowRate;
    }
}
