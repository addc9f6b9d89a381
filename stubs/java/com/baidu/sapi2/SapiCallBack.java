// Stand-in for the sign-in SDK (com.baidu.sapi2), which can't be had: the answer callback of
// SapiHelper's requests.
package com.baidu.sapi2;

/**
 * Receives the answer of one request: 0 for success, otherwise an error code; obj carries the
 * response object (or the image bytes of a verify code).
 */
public interface SapiCallBack {
    void onEvent(int resultCode, Object obj);
}
