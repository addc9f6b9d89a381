// Stand-in for the sign-in SDK (com.baidu.sapi2), which can't be had: receives the bduss of the
// signed-in account.
package com.baidu.sapi2;

public interface ITokenCallback {
    void onResult(String bduss);
}
