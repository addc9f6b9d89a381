package com.baidu.music.logic.log;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.baidu.music.common.utils.LogUtil;

import java.util.Random;

/**
 * Reads device fields for logging. Missing values come back as the literal NULL string rather than
 * null. The exceptions are getIMEI and getMACAddress, which can give "", "0" or null.
 */
public class DeviceInfo {

    /** The Constant TAG. */
    private static final String TAG = "DeviceInfo";

    /** The Constant NULL. */
    public final static String NULL = "NULL";

    /** The m context. */
    Context mContext;

    /** The m tm. */
    TelephonyManager mTm;

    /**
     * Instantiates a new device info.
     * 
     * @param context
     *            the context
     */
    public DeviceInfo(Context context) {
        mContext = context;
        mTm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Gets the phone version.
     * 
     * @return the phone version
     */
    public static String getPhoneVersion() {
        // An absent or empty model becomes "NULL", so the log field is never blank.
        String dv = android.os.Build.MODEL;
        if (dv == null || dv.length() == 0)
            dv = NULL;
        return dv;
    }

    /**
     * Gets the sdk version.
     * 
     * @return the sdk version
     */
    public static String getSdkVersion() {
        String sv = android.os.Build.VERSION.RELEASE;
        if (sv == null || sv.length() == 0)
            sv = NULL;
        return sv;
    }

    /**
     * Gets the phone type.
     * 
     * @return the phone type
     */
    public String getPhoneType() {
        String phoneType = NULL;
        // Only GSM is named. CDMA and every other type report NULL.
        if (mTm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
            phoneType = "GSM";
        return phoneType;
    }

    /**
     * Gets the device id.
     * 
     * @return the device id
     */
    public String getDeviceId() {
        String dv = mTm.getDeviceId();
        if (dv == null || dv.length() == 0)
            dv = NULL;
        return dv;
    }

    /**
     * Gets the network type.
     * 
     * @return the network type
     */
    public String getNetworkType() {
        String netType = NULL;
        int type = mTm.getNetworkType();
        // Only EDGE, GPRS and UMTS are named. Any other type, LTE included, reports NULL.
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_EDGE:
                netType = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                netType = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                netType = "UMTS";
                break;
        }
        return netType;
    }

    /**
     * Gets the random string.
     * 
     * @param length
     *            the length
     * @return the random string
     */
    public static String getRandomString(int length) {
        Random random = new Random();
        int digit = 0;
        String result = "";
        // Each character is a digit from 0 to 9 and leading zeros are kept, so a length of 4 can
        // give "0381". A length of zero or less gives "".
        for (int i = 0; i < length; i++) {
            digit = random.nextInt(10);
            result += String.valueOf(digit);
        }
        return result;
    }

    /** The i m e i. */
    private static String IMEI;

    /**
     * Gets the iMEI.
     * 
     * @param context
     *            the context
     * @return the iMEI
     */
    public static String getIMEI(Context context) {
        // A null context returns "" and leaves the cached IMEI untouched.
        if (context == null) {
            return "";
        }

        // After the first lookup the cache is never empty. A failed parse stores "0", and that
        // value is never retried.
        if (TextUtils.isEmpty(IMEI)) {
            String imeiString = ((TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE))
                    .getDeviceId();
            Long imeiLong = 0l;

            try {
                // Parsing drops leading zeros, so "0123" becomes "123". A null id, a non-digit id
                // or one above Long.MAX_VALUE throws, and the result stays 0.
                imeiLong = Long.parseLong(imeiString);
            } catch (NumberFormatException e) {
                LogUtil.w(TAG, "NumberFormatException : " + e.getMessage());
            }
            IMEI = String.valueOf(imeiLong);
        }
        return IMEI;
    }

    /**
     * Gets the mAC address.
     * 
     * @param context
     *            the context
     * @return the mAC address
     */
    public static String getMACAddress(Context context) {
        if (context == null) {
            return "";
        }

        // Stays null when there is no WifiManager or no connection info. A null context gives ""
        // instead.
        String address = null;
        // 获得WifiManager对象
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = (null == wifiMgr ? null : wifiMgr.getConnectionInfo());
        if (null != info) {
            address = info.getMacAddress();
        }
        return address;
    }
}
