// Stand-in for the sign-in SDK (com.baidu.sapi2.account), which can't be had: kinds of remembered
// accounts.
package com.baidu.sapi2.account;

public enum AccountType {
    NORMAL, PHONE
}
