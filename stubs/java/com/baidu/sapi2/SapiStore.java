// Stand-in for the sign-in SDK (com.baidu.sapi2), which can't be had. Not an SDK class: the
// stand-in's own storage, shared by BDAccountManager, SapiHelper and AccountAPI. It keeps the
// known accounts, the signed-in session and the remembered accounts in SharedPreferences.
package com.baidu.sapi2;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.sapi2.account.AccountType;
import com.baidu.sapi2.account.DisplayAccount;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SapiStore {
    private static final String PREFS = "sapi2_accounts";
    private static final String SESSION = "session.";
    private static final String ACCOUNT = "account.";
    private static final String HISTORY = "history.";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static Context sContext;

    private SapiStore() {
    }

    /** Keeps the application context of a caller, used when the process has no Application. */
    public static synchronized void setContext(Context context) {
        if (context != null) {
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /**
     * The SDK is used before any call hands it a context, so it takes the process's Application
     * first, and the context of a caller only where there is none.
     */
    static synchronized SharedPreferences prefs() {
        Context context = null;
        try {
            context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            context = null;
        }
        if (context == null) {
            context = sContext;
        }
        if (context == null) {
            throw new IllegalStateException("no context for the account store");
        }
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- session ----

    static synchronized String getSession(String key) {
        return prefs().getString(SESSION + key, null);
    }

    static synchronized void startSession(AccountType type, String name, JSONObject account) {
        long now = System.currentTimeMillis();
        String key = type.name() + ":" + name;
        String username = account.optString("username", "");
        String displayname = username;
        if (displayname.length() == 0) {
            displayname = type == AccountType.PHONE ? maskPhone(name) : name;
        }
        prefs().edit()
                .putString(SESSION + "account", key)
                .putString(SESSION + "bduss", bduss(account.optString("uid"), displayname, key, now))
                .putString(SESSION + "ptoken", hash("ptoken:" + key + ":" + now))
                .putString(SESSION + "stoken", hash("stoken:" + key + ":" + now))
                .putString(SESSION + "uid", account.optString("uid"))
                .putString(SESSION + "username", username)
                .putString(SESSION + "displayname", displayname)
                .putString(SESSION + "email", account.optString("email", ""))
                .putString(SESSION + "phone", account.optString("phone", ""))
                .commit();
    }

    /** The new name goes into a new bduss too. */
    static synchronized void setSessionUsername(String username) {
        String key = getSession("account");
        prefs().edit().putString(SESSION + "username", username)
                .putString(SESSION + "bduss", bduss(getSession("uid"), username, key, System.currentTimeMillis()))
                .putString(SESSION + "displayname", username).commit();
    }

    static synchronized void endSession() {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : new String[] { "account", "bduss", "ptoken", "stoken", "uid", "username",
                "displayname", "email", "phone" }) {
            editor.remove(SESSION + key);
        }
        editor.commit();
    }

    // ---- known accounts ----

    static synchronized JSONObject getAccount(AccountType type, String name) {
        String json = prefs().getString(ACCOUNT + type.name() + ":" + name, null);
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    static synchronized void putAccount(AccountType type, String name, JSONObject account) {
        prefs().edit().putString(ACCOUNT + type.name() + ":" + name, account.toString()).commit();
    }

    /** The account signed in now, or null. */
    static synchronized JSONObject getSessionAccount() {
        String key = getSession("account");
        if (key == null) {
            return null;
        }
        int colon = key.indexOf(':');
        return getAccount(AccountType.valueOf(key.substring(0, colon)), key.substring(colon + 1));
    }

    static synchronized void putSessionAccount(JSONObject account) {
        String key = getSession("account");
        if (key != null) {
            prefs().edit().putString(ACCOUNT + key, account.toString()).commit();
        }
    }

    /** True if an account other than the signed-in one already holds this username. */
    static synchronized boolean isUsernameTaken(String username) {
        String own = ACCOUNT + getSession("account");
        for (String key : prefs().getAll().keySet()) {
            if (key.startsWith(ACCOUNT) && !key.equals(own)) {
                try {
                    JSONObject account = new JSONObject(prefs().getString(key, "{}"));
                    if (username.equalsIgnoreCase(account.optString("username"))) {
                        return true;
                    }
                } catch (JSONException e) {
                    // skip a broken entry
                }
            }
        }
        return false;
    }

    // ---- remembered accounts ----

    public static synchronized List<DisplayAccount> getRemembered(AccountType type) {
        List<DisplayAccount> list = new ArrayList<DisplayAccount>();
        JSONArray array = history(type);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                list.add(new DisplayAccount(item.optString("name"), type, item.optString("mask")));
            }
        }
        return list;
    }

    /** Puts the account first in its list, with a new display password. */
    static synchronized void remember(AccountType type, String name) {
        JSONArray old = history(type);
        JSONArray array = new JSONArray();
        try {
            array.put(new JSONObject().put("name", name).put("mask", randomToken(8)));
            for (int i = 0; i < old.length(); i++) {
                JSONObject item = old.optJSONObject(i);
                if (item != null && !name.equals(item.optString("name"))) {
                    array.put(item);
                }
            }
        } catch (JSONException e) {
            return;
        }
        prefs().edit().putString(HISTORY + type.name(), array.toString()).commit();
    }

    /** The display password stored for a remembered account, or null. */
    static synchronized String getRememberedMask(AccountType type, String name) {
        JSONArray array = history(type);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && name.equals(item.optString("name"))) {
                return item.optString("mask");
            }
        }
        return null;
    }

    public static synchronized boolean forget(AccountType type, String name) {
        JSONArray old = history(type);
        JSONArray array = new JSONArray();
        boolean found = false;
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.optJSONObject(i);
            if (item != null && name.equals(item.optString("name"))) {
                found = true;
            } else if (item != null) {
                array.put(item);
            }
        }
        prefs().edit().putString(HISTORY + type.name(), array.toString()).commit();
        return found;
    }

    private static JSONArray history(AccountType type) {
        try {
            return new JSONArray(prefs().getString(HISTORY + type.name(), "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    // ---- helpers ----

    /**
     * A sign-in's bduss: the hex of "uid:name" of the account, so that the services it is sent to
     * know whose it is, then "-" and a part new at each sign-in.
     */
    static String bduss(String uid, String name, String key, long now) {
        return hex((uid + ":" + name).getBytes(StandardCharsets.UTF_8)) + "-" + hash("bduss:" + key + ":" + now);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(Integer.toHexString((b & 0xF0) >>> 4));
            sb.append(Integer.toHexString(b & 0xF));
        }
        return sb.toString();
    }

    static String hash(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String randomToken(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(Integer.toHexString(RANDOM.nextInt(16)));
        }
        return sb.toString();
    }

    /** 13812345678 becomes 138****5678. */
    static String maskPhone(String phone) {
        if (phone.length() < 8) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }
}
