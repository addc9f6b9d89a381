/*
 * Declares the callback for network changes together with the Bundle keys and value codes that
 * travel with each call. Every key is the shared prefix plus its own suffix, so these keys stay
 * distinct from the keys the other observer interfaces build the same way. The nested holders pair
 * int code families with matching string-name families for connection state, transport type and
 * APN type.
 */
package com.baidu.music.logic.observer;

import android.os.Bundle;

public interface NetworkChangeObserver {
    final static String EXTRA_PREFIX = "com.baidu.music.ui.callback.NetworkChangeObserver.";
    final static String EXTRA_NETWORK_STATE = EXTRA_PREFIX+"EXTRA_NETWORK_STATE";
    final static String EXTRA_NETWORK_TYPE = EXTRA_PREFIX+"EXTRA_NETWORK_TYPE";
    final static String EXTRA_NETWORK_TYPE_NAME = EXTRA_PREFIX+"EXTRA_NETWORK_TYPE_NAME";
    final static String EXTRA_APN_TYPE = EXTRA_PREFIX+"EXTRA_APN_TYPE";
    final static String EXTRA_APN_TYPE_NAME = EXTRA_PREFIX+"EXTRA_APN_TYPE_NAME";
    
    /**
     * Values stored under EXTRA_NETWORK_STATE; only these two exist, with no separate unknown
     * state.
     */
    final static class NetworkState {
        public static final int DISCONNECTED = -1;
        public static final int CONNECTED = 1;
    }
    
    /**
     * Codes stored under EXTRA_NETWORK_TYPE; NULL (-1) means no network, and mobile connections
     * are split into 2G and 3G.
     */
    final static class NetworkType {
        public static final int NULL = -1;
        public static final int MOBILE_2G = 0;
        public static final int MOBILE_3G = 1;
        public static final int WIFI = 2;
    }
    
    /**
     * Codes stored under EXTRA_APN_TYPE; the values are not contiguous, so compare against the
     * constants rather than using them as indexes.
     */
    final static class ApnType {
        public static final int NULL = -1;
        public static final int CMWAP = 0;
        public static final int UNIWAP = 1;
        public static final int M3GWAP = 2;
        public static final int CTWAP = 3;
        public static final int CMNET = 5;
        public static final int UNINET = 6;
        public static final int M3GNET = 7;
        public static final int CTNET = 8;
        public static final int WIFI = 10;
    }
    
    /**
     * Names stored under EXTRA_NETWORK_TYPE_NAME; unlike NetworkType there is a single mobile
     * name, not one per generation.
     */
    final static class NetworkTypeName {
        public static final String NULL = "";
        public static final String MOBILE = "mobile";
        public static final String WIFI = "wifi";
    }
    
    /**
     * Names stored under EXTRA_APN_TYPE_NAME, one for each ApnType code including NULL.
     */
    final static class ApnTypeName {
        public static final String NULL = "";
        public static final String CMWAP = "cmwap";
        public static final String UNIWAP = "uniwap";
        public static final String M3GWAP = "3gwap";
        public static final String CTWAP = "ctwap";
        public static final String CMNET = "cmnet";
        public static final String UNINET = "uninet";
        public static final String M3GNET = "3gnet";
        public static final String CTNET = "ctnet";
        public static final String WIFI = "wifi";
    }

    /**
     * Called when network state change
     * @param isAvailable
     * @param extras
     *      {@link #EXTRA_NETWORK_STATE}
     *      {@link #EXTRA_NETWORK_TYPE}
     *      {@link #EXTRA_NETWORK_TYPE_NAME}
     *      {@link #EXTRA_APN_TYPE}
     *      {@link #EXTRA_APN_TYPE_NAME}
     */
    void onNetworkChange(boolean isAvailable, Bundle extras);
}
