// Stand-in for the sign-in SDK (com.baidu.sapi2.account), which can't be had: answers of
// AccountAPI.
package com.baidu.sapi2.account;

import java.util.List;

public interface LocalAccountsListener {
    /** The remembered accounts of one type. */
    void getResult(List<DisplayAccount> accounts);

    /** Whether a change of the remembered accounts succeeded. */
    void getResult(boolean isSuccess);
}
