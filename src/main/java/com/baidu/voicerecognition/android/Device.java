package com.baidu.voicerecognition.android;

import android.content.Context;

import com.baidu.android.common.util.DeviceId;

/**
 * Identity of this device as the recognition server sees it.
 */
final class Device {

    private static String sDeviceId;

    private Device() {
    }

    /**
     * The device id sent as "identity" with every request; computed once per process.
     */
    static synchronized String getDeviceID(Context context) {
        if (sDeviceId == null) {
            sDeviceId = DeviceId.getDeviceID(context);
        }
        return sDeviceId;
    }
}
