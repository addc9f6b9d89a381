/*
 * Stand-in for the product maker's device id helper (com.baidu.android.common.util), which can't
 * be had: an id for the device made from its ANDROID_ID and, where readable, its IMEI.
 */
package com.baidu.android.common.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public final class DeviceId {

    private DeviceId() {
    }

    /**
     * The upper-case MD5 of the IMEI (empty when not readable) and ANDROID_ID, so the same device
     * always gives the same id.
     */
    public static String getDeviceID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String imei = null;
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                imei = tm.getDeviceId();
            }
        } catch (SecurityException e) {
            // No READ_PHONE_STATE, or a platform that no longer gives the IMEI to apps.
        } catch (UnsupportedOperationException e) {
            // No telephony.
        }
        String source = (imei == null ? "" : imei) + (androidId == null ? "" : androidId);
        return Util.toMd5(source.getBytes(), true);
    }
}
