// Stand-in for the sign-in SDK (com.baidu.sapi2.account), which can't be had: one remembered
// account as the login screen lists it.
package com.baidu.sapi2.account;

public class DisplayAccount {
    private final String mAccountName;
    private final AccountType mAccountType;
    private final String mDisplayPassword;

    /**
     * The display password stands for the stored password in the form; SapiHelper.login accepts
     * it for this account in place of the real one.
     */
    public DisplayAccount(String accountName, AccountType accountType, String displayPassword) {
        mAccountName = accountName;
        mAccountType = accountType;
        mDisplayPassword = displayPassword;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public AccountType getAccountType() {
        return mAccountType;
    }

    public String getDisplayPassword() {
        return mDisplayPassword;
    }
}
