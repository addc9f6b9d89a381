/*
 * Acts as the base result object for server responses, holding an error code and description and
 * the raw JSON text. parse(String) is the single entry point. It reads error fields, then hands
 * off to HttpHelper.parseSeverError, and then dispatches to the subclass hook for a JSON object or
 * array. The raw text is held only through a transient weak reference. The cache methods rely on
 * that reference, so cached data exists only while the string is still reachable.
 */
package com.baidu.music.logic.model;

import com.baidu.music.common.http.HttpHelper;
import com.baidu.music.common.http.cache.Cacheable;
import com.baidu.music.common.utils.TextUtil;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseObject implements Cacheable, Serializable, Cloneable{

    public static final int SERVER_SUCCESS = 22000;
    public static final int OK = 50000;
    public static final int SERVER_SUCCESS2 = 22322;
    public static final int SERVER_FAIL = 22001;
    public static final int SERVER_SYSTEM_FAIL = 22003;
    public static final int ERROR_PARAM = 22005;
    public static final int ERROR_TIME_NOTMATCH = 22013;
    public static final int ERROR_FREQUENT = 22011;
    public static final int ERROR_CONNECT_ERROR = 22014;
    public static final int ERROR_DECODE_ERROR = 22015;
    public static final int ERROR_FOREIGN_IP = 22463;
    public static final int ERROR_MUSIC_UNLOGIN_USER = 22452;
    /**
     * Negative codes are produced on the client side for network, parsing and parameter failures,
     * unlike the positive server codes.
     */
    public static final int ERROR_AUTHORIZATION_FAIL = -905;
    public static final int ERROR_CLOUD_FULL = 22331;

    // 付费状态码
    public static final int ERROR_MUSIC_CHARGED = 22465;
    public static final int ERROR_MUSIC_CHARGED2 = 22466;
    public static final int ERROR_MUSIC_PESSMISSION_DENY = 22467;

    public static final int ERROR_AFP_DATA_INVALID = 22900;

    public static final int ERROR_AFP_SYS_BUSY = 22901;

    public static final int ERROR_AFP_SERVICE_CLOSED = 22902;

    public static final int ERROR_AFP_MATCH_FAIL = 22903;

    public static final int ERROR_AFP_PSVR_NORESULT = 22904;
    public static final int ERROR_AFP_OTHER_ERR = 22905;
    public static final int ERROR_NETWORK_UNAVAILABLE = -900;
    public static final int ERROR_NETWORK_TIMEOUT = -901;
    public static final int ERROR_INVALID_DATA_FORMAT = -902;
    public static final int ERROR_INVALID_SERVER_STATE = -903;
    public static final int ERROR_INVALID_PARAMETER = -904;
    public static final int ERROR_UNKNOWN_SERVER_ERROR = -906;
    public static final int ERROR_HTTP_REQUEST_ERROR = -907;
    public static final int ERROR_UNKNOWN_ERROR = -908;
    public static final int NO_DATA = -800;
    public static final String ERROR_TAG = "error_code";
    public static final String ERROR_DESP = "error_msg";

    // cache control
    public static final int ERROR_CACHE_TIMEOUT = 30000;
    public static final int ERROR_CACHE_UNCACHED = 30001;

    /**
     * Gson maps the JSON keys error_code and error_msg onto these fields; parse(String) fills them
     * by hand.
     */
    @SerializedName(value = ERROR_TAG)
    protected int mErrorCode = NO_DATA;
    @SerializedName(value = ERROR_DESP)
    protected String mErrorDescription;
    /**
     * Kept separate from mErrorCode, so setting one never changes the other.
     */
    protected int mNativeErrorCode;

    public void setNativeErrorCode(final int error) {
        this.mNativeErrorCode = error;
    }

    public int getNativeErrorCode() {
        return this.mNativeErrorCode;
    }

    public int getErrorCode() {
        return this.mErrorCode;
    }

    public void setErrorCode(final int error) {
        this.mErrorCode = error;
    }

    /**
     * True only when mErrorCode equals OK; the initial NO_DATA and every error code give false.
     */
    public boolean isAvailable() {
        return (!(this.mErrorCode != OK));
    }

    /**
     * Puts the code back to its initial NO_DATA value, so isAvailable is false until a new result
     * is set.
     */
    public void resetState() {
        this.mErrorCode = NO_DATA;
    }

    public String getErrorDescription() {
        return this.mErrorDescription;
    }

    public void setErrorDescription(final String description) {
        this.mErrorDescription = description;
    }

    /**
     * Transient and weak, so the text is not serialized and may be collected at any time; after
     * either, getJSON returns null.
     */
    private transient WeakReference<String> mJsonReference;

    public WeakReference<String> getmJsonReference() {
        return mJsonReference;
    }

    public void setmJsonReference(WeakReference<String> mJsonReference) {
        this.mJsonReference = mJsonReference;
    }

    public String getJSON() {
        String reponse = null;
        if (mJsonReference != null) {
            reponse = mJsonReference.get();
        }
        return reponse;
    }

    /**
     * Should <b>NOT</b> be override by subclasses
     */
    public final void parse(String response) {
        // Catches both null and empty input before any JSON parsing is tried.
        if (TextUtil.isEmpty(response)) {
            setErrorCode(ERROR_INVALID_DATA_FORMAT);
        } else {
            JSONObject json = null;
            try {
                json = new JSONObject(response);
                // The text is remembered only after it parses as an object, so invalid input never
                // becomes cacheable.
                mJsonReference = new WeakReference<String>(response);
                // The fields are only set when their keys are present, so a response without
                // error_code keeps the earlier code, such as NO_DATA.
                if (json.has(ERROR_TAG)) {
                    setErrorCode(json.optInt(ERROR_TAG));
                }
                if (json.has(ERROR_DESP)) {
                    setErrorDescription(json.optString(ERROR_DESP));
                }
                // Runs after the raw error fields are read and before the subclass parse, so
                // subclasses see the adjusted state.
                HttpHelper.parseSeverError(this);
                this.parse(json);
            } catch (JSONException e) {
                try {
                    // The text is not an object, so it is tried again as a top-level array, for
                    // endpoints that return a bare list.
                    JSONArray array = new JSONArray(response);
                    mJsonReference = new WeakReference<String>(response);
                    HttpHelper.parseSeverError(this);
                    this.parse(array);
                } catch (JSONException ee) {
                    ee.printStackTrace();
                    // Neither form parsed, so the object is marked invalid instead of the
                    // exception being passed on.
                    setErrorCode(ERROR_INVALID_DATA_FORMAT);
                }
            }
        }

    }

    /**
     * Called by {@link #parse(String)}.<br>
     * The default implementation does nothing.
     */
    protected void parse(JSONObject json) {
    }

    protected void parse(JSONArray json) {
    }

    @Override
    public String toString() {
        return "BaseObject [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription
                + "]";
    }

    @Override
    public BaseObject clone() {
        // Makes a shallow copy with Object.clone: list and object fields are shared between the
        // copy and the original.
        BaseObject cloned;
        try {
            cloned = (BaseObject) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
        return cloned;
    }

    /**
     * calculate the item's mem size
     */
    @Override
    public long calculateMemSize() {
        // The default size is 0; subclasses override it to add up string lengths and child sizes.
        return 0;
    }

    /**
     * A null-tolerant form of the instance check: null gives false.
     */
    public static boolean isAvailable(BaseObject data) {
        boolean isValid = false;
        if (data != null && data.isAvailable()) {
            isValid = true;
        }
        return isValid;
    }

    // for cache

    @Override
    public String buildCacheData() {
        // May return null if the weakly held text has been collected or was never set.
        return getJSON();
    }

    @Override
    public BaseObject parseCacheData(String cachedData) {
        // Parses again into this same instance, overwriting its fields, and returns it for
        // chaining.
        parse(cachedData);
        return this;
    }

    @Override
    public boolean isCacheable() {
        // Requires both a successful code and live non-empty JSON; otherwise buildCacheData would
        // have nothing to store.
        return isAvailable() && !TextUtil.isEmpty(getJSON());
    }

}
