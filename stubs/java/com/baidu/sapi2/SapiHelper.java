// Stand-in for the sign-in SDK (com.baidu.sapi2), which can't be had. No network: the requests
// run on a worker thread against the stand-in's own store (SapiStore). Any user name signs in
// with a non-empty password; the first login of a name creates the account, later logins must
// repeat its password, and after three wrong passwords a verify code is asked for.
package com.baidu.sapi2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.baidu.sapi2.account.AccountType;
import com.baidu.sapi2.account.DisplayAccount;
import com.baidu.sapi2.model.FillUnameResponse;
import com.baidu.sapi2.model.LoginResponse;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account uids come from a hash of the account type and name, and the auth value from a hash of
 * the session's bduss, where the real sign-in SDK gets them from Baidu's account service.
 * Verify-code images are drawn on the device as 120×40 PNGs of four characters taken from a hash
 * of vcodeStr, where the real SDK fetches them from the service.
 */
public class SapiHelper {
    private static final int RESULT_OK = 0;
    private static final int ERROR_FORMAT = 1;
    private static final int ERROR_PASSWORD_WRONG = 4;
    private static final int ERROR_VERIFYCODE_WRONG = 6;
    private static final int ERROR_NEED_VERIFYCODE = 257;
    private static final int ERROR_PASSWORD_FORMAT = 120013;
    private static final int ERROR_HAS_USERNAME = 160104;
    private static final int ERROR_USERNAME_EXIST = 160105;
    private static final int ERROR_RELOGIN = 160107;
    private static final int ERROR_USERNAME_LIMIT = 160110;

    private static final String TAG = "SapiHelper";
    /** Wrong passwords in a row after which a login needs a verify code. */
    private static final int MAX_FAILS = 3;
    private static final int MAX_USERNAME_LENGTH = 14;
    private static final String VCODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final long DYNAMIC_PWD_LIFETIME = 5 * 60 * 1000L;

    private static SapiHelper sInstance;

    /** Id of the newest request; a request answers only while it is still the newest. */
    private int mRequestId = 0;
    /** Phone number to {code, expiry} of the codes sent by getDynamicPwd. */
    private final Map<String, Object[]> mDynamicPwds = new HashMap<String, Object[]>();

    private SapiHelper() {
    }

    public static synchronized SapiHelper getInstance() {
        if (sInstance == null) {
            sInstance = new SapiHelper();
        }
        return sInstance;
    }

    /** Drops the answer of the request in flight. */
    public synchronized void cancelRequest() {
        mRequestId++;
    }

    /**
     * Signs in with a user name, email or phone number. displayAccount is the remembered account
     * picked in the form: its display password then stands for the stored one. Unless noRemember
     * is set, the account is remembered for the form's list.
     */
    public boolean login(SapiCallBack callback, final boolean isPhone, final String account,
            final String password, final String vcodeStr, final String verifyCode,
            final boolean noRemember, final DisplayAccount displayAccount) {
        return start(callback, new Request() {
            @Override
            public Answer run() throws JSONException {
                AccountType type = isPhone ? AccountType.PHONE : AccountType.NORMAL;
                if (!Utils.isValid(account) || (isPhone ? !Utils.isValidPhone(account)
                        : account.contains("@") && !Utils.isValidEmail(account))) {
                    return new Answer(ERROR_FORMAT, null);
                }
                String pass = password == null ? "" : password;
                boolean remembered = displayAccount != null && displayAccount.getAccountType() == type
                        && account.equals(displayAccount.getAccountName())
                        && pass.equals(SapiStore.getRememberedMask(type, account));
                if (!remembered && pass.length() == 0) {
                    return new Answer(ERROR_PASSWORD_FORMAT, null);
                }
                JSONObject record = SapiStore.getAccount(type, account);
                if (record == null) {
                    record = newAccount(type, account, pass);
                } else {
                    if (record.optInt("fails") >= MAX_FAILS) {
                        String expected = record.optString("vcode", "");
                        if (vcodeStr == null || !vcodeStr.equals(expected)) {
                            return needVerifyCode(type, account, record, ERROR_NEED_VERIFYCODE);
                        }
                        if (verifyCode == null || !codeOf(vcodeStr).equalsIgnoreCase(verifyCode)) {
                            return needVerifyCode(type, account, record, ERROR_VERIFYCODE_WRONG);
                        }
                    }
                    if (!remembered && !passwordHash(type, account, pass).equals(record.optString("pwd"))) {
                        record.put("fails", record.optInt("fails") + 1);
                        SapiStore.putAccount(type, account, record);
                        return new Answer(ERROR_PASSWORD_WRONG, null);
                    }
                    record.put("fails", 0);
                    record.remove("vcode");
                }
                SapiStore.putAccount(type, account, record);
                LoginResponse response = signIn(type, account, record, !noRemember);
                response.mWeakPass = !remembered && pass.length() < 6;
                return new Answer(RESULT_OK, response);
            }
        });
    }

    /** Answers with the PNG image of the code that belongs to vcodeStr. */
    public boolean getVerifyImg(SapiCallBack callback, final String vcodeStr) {
        if (vcodeStr == null || vcodeStr.length() == 0) {
            return false;
        }
        return start(callback, new Request() {
            @Override
            public Answer run() {
                return new Answer(RESULT_OK, drawCode(codeOf(vcodeStr)));
            }
        });
    }

    /** Gives the signed-in account, which has none yet, a username. */
    public boolean fillUname(SapiCallBack callback, final String bduss, final String ptoken,
            final String username) {
        return start(callback, new Request() {
            @Override
            public Answer run() throws JSONException {
                JSONObject record = SapiStore.getSessionAccount();
                if (record == null || bduss == null || !bduss.equals(SapiStore.getSession("bduss"))
                        || ptoken == null || !ptoken.equals(SapiStore.getSession("ptoken"))) {
                    return new Answer(ERROR_RELOGIN, null);
                }
                if (record.optString("username", "").length() > 0) {
                    return new Answer(ERROR_HAS_USERNAME, null);
                }
                if (!Utils.isValidUsername(username) || username.length() > MAX_USERNAME_LENGTH) {
                    return new Answer(ERROR_USERNAME_LIMIT, null);
                }
                if (SapiStore.isUsernameTaken(username)) {
                    return new Answer(ERROR_USERNAME_EXIST, null);
                }
                record.put("username", username);
                SapiStore.putSessionAccount(record);
                SapiStore.setSessionUsername(username);
                FillUnameResponse response = new FillUnameResponse();
                response.mBduss = SapiStore.getSession("bduss");
                response.mPtoken = SapiStore.getSession("ptoken");
                response.mStoken = SapiStore.getSession("stoken");
                return new Answer(RESULT_OK, response);
            }
        });
    }

    /** Creates an account with this username and password and signs it in. */
    public boolean regist(SapiCallBack callback, final String username, final String password) {
        return start(callback, new Request() {
            @Override
            public Answer run() throws JSONException {
                if (!Utils.isValidUsername(username)) {
                    return new Answer(ERROR_FORMAT, null);
                }
                if (username.length() > MAX_USERNAME_LENGTH) {
                    return new Answer(ERROR_USERNAME_LIMIT, null);
                }
                if (password == null || password.length() == 0) {
                    return new Answer(ERROR_PASSWORD_FORMAT, null);
                }
                if (SapiStore.getAccount(AccountType.NORMAL, username) != null
                        || SapiStore.isUsernameTaken(username)) {
                    return new Answer(ERROR_USERNAME_EXIST, null);
                }
                JSONObject record = newAccount(AccountType.NORMAL, username, password);
                SapiStore.putAccount(AccountType.NORMAL, username, record);
                LoginResponse response = signIn(AccountType.NORMAL, username, record, true);
                response.mWeakPass = password.length() < 6;
                return new Answer(RESULT_OK, response);
            }
        });
    }

    /**
     * Sends a one-time code for a phone login. No SMS can go out: the code is written to the log
     * under the tag "SapiSms", where the phone's inbox would be.
     */
    public boolean getDynamicPwd(SapiCallBack callback, final String phone) {
        return start(callback, new Request() {
            @Override
            public Answer run() {
                if (!Utils.isValidPhone(phone)) {
                    return new Answer(ERROR_FORMAT, null);
                }
                String code = String.valueOf(100000 + Integer.parseInt(SapiStore.randomToken(5), 16) % 900000);
                synchronized (mDynamicPwds) {
                    mDynamicPwds.put(phone, new Object[] { code,
                            System.currentTimeMillis() + DYNAMIC_PWD_LIFETIME });
                }
                Log.i("SapiSms", phone + ": " + code);
                return new Answer(RESULT_OK, null);
            }
        });
    }

    /** Signs in the phone's account with the code sent to it; a new number gets an account. */
    public boolean dynamicLogin(SapiCallBack callback, final String phone, final String code) {
        return start(callback, new Request() {
            @Override
            public Answer run() throws JSONException {
                if (!Utils.isValidPhone(phone)) {
                    return new Answer(ERROR_FORMAT, null);
                }
                Object[] sent;
                synchronized (mDynamicPwds) {
                    sent = mDynamicPwds.get(phone);
                }
                if (sent == null || (Long) sent[1] < System.currentTimeMillis() || !sent[0].equals(code)) {
                    return new Answer(ERROR_VERIFYCODE_WRONG, null);
                }
                synchronized (mDynamicPwds) {
                    mDynamicPwds.remove(phone);
                }
                JSONObject record = SapiStore.getAccount(AccountType.PHONE, phone);
                if (record == null) {
                    record = newAccount(AccountType.PHONE, phone, "");
                    SapiStore.putAccount(AccountType.PHONE, phone, record);
                }
                return new Answer(RESULT_OK, signIn(AccountType.PHONE, phone, record, true));
            }
        });
    }

    private JSONObject newAccount(AccountType type, String name, String password) throws JSONException {
        JSONObject record = new JSONObject();
        record.put("pwd", passwordHash(type, name, password));
        // A stable numeric id computed from the account.
        record.put("uid", String.valueOf(Long.parseLong(SapiStore.hash(type + ":" + name).substring(0, 12), 16)));
        boolean isEmail = type == AccountType.NORMAL && name.contains("@");
        record.put("username", type == AccountType.NORMAL && !isEmail ? name : "");
        record.put("email", isEmail ? name : "");
        record.put("phone", type == AccountType.PHONE ? name : "");
        record.put("fails", 0);
        return record;
    }

    private LoginResponse signIn(AccountType type, String name, JSONObject record, boolean remember) {
        SapiStore.startSession(type, name, record);
        if (remember) {
            SapiStore.remember(type, name);
        }
        BDAccountManager.getInstance().onLogin();
        LoginResponse response = new LoginResponse();
        response.mUsername = record.optString("username", "");
        response.mUid = record.optString("uid");
        response.mEmail = record.optString("email", "");
        response.mBduss = SapiStore.getSession("bduss");
        response.mPtoken = SapiStore.getSession("ptoken");
        response.mStoken = SapiStore.getSession("stoken");
        response.mAuth = SapiStore.hash("auth:" + response.mBduss);
        return response;
    }

    /** Issues a new verify image token for the account and answers with it. */
    private Answer needVerifyCode(AccountType type, String name, JSONObject record, int code)
            throws JSONException {
        String vcodeStr = SapiStore.randomToken(16);
        record.put("vcode", vcodeStr);
        SapiStore.putAccount(type, name, record);
        LoginResponse response = new LoginResponse();
        response.mVcodeStr = vcodeStr;
        return new Answer(code, response);
    }

    private static String passwordHash(AccountType type, String name, String password) {
        return SapiStore.hash("pwd:" + type + ":" + name + ":" + password);
    }

    /** The four characters shown in the image of vcodeStr. */
    private static String codeOf(String vcodeStr) {
        String hash = SapiStore.hash("vcode:" + vcodeStr);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            sb.append(VCODE_CHARS.charAt(Integer.parseInt(hash.substring(i * 2, i * 2 + 2), 16)
                    % VCODE_CHARS.length()));
        }
        return sb.toString();
    }

    private static byte[] drawCode(String code) {
        Bitmap bitmap = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(28);
        canvas.drawText(code, 12, 30, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    private interface Request {
        Answer run() throws Exception;
    }

    private static class Answer {
        final int code;
        final Object obj;

        Answer(int code, Object obj) {
            this.code = code;
            this.obj = obj;
        }
    }

    /** Runs the request on a worker thread; the answer is dropped if a newer request started. */
    private boolean start(final SapiCallBack callback, final Request request) {
        if (callback == null) {
            return false;
        }
        final int id;
        synchronized (this) {
            id = ++mRequestId;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Answer answer;
                try {
                    answer = request.run();
                } catch (Exception e) {
                    Log.w(TAG, "request failed", e);
                    answer = new Answer(-1, null);
                }
                synchronized (SapiHelper.this) {
                    if (id != mRequestId) {
                        return;
                    }
                }
                callback.onEvent(answer.code, answer.obj);
            }
        }, TAG).start();
        return true;
    }
}
