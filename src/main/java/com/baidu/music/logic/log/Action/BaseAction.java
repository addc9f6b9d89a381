/*
 * Builds the full click-log GET URL that every BaseAction subclass shares. The constructor fills
 * static caches once per process: the device UID, the market channel and its encrypted form, and
 * the app version. getUrl joins a fixed host path, the common pairs from getCommonUrl, and the
 * subclass's getActionParams. Each piece is a key/value pair from LogUrlHelper.getKeyAndValue, and
 * '&' joins them. Login state, push user ID, network type, carrier and device ID are read again on
 * every getUrl call, while the device model is cached the first time it is read.
 */
package com.baidu.music.logic.log.Action;

import com.baidu.algorithm.aes.AES;
import com.baidu.android.common.util.DeviceId;
import com.baidu.music.common.push.ClientPushManager;
import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.ProductChannelHelper;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.log.DeviceInfo;
import com.baidu.music.logic.log.LogUrlHelper;
import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.TingApplication;

public abstract class BaseAction implements ILogAction {
    //用户日志基本参数Action标记
    protected static final String TAG_ACTION = "action";
    //用户日志基本参数PID标记
    private static final String TAG_PID = "pid";
    //用户日志基本参数Product相关标记
    private static final String TAG_PRODUCT = "type";
    public static final String TAG_MARKET_CHANNEL = "mc";
    private static final String TAG_MARKET_CHANNEL_ENCODE = "mcs";
    //用户日志基本参数Url标记
    private static final String TAG_URL = "url";
    //用户日志基本参数Device标记
    private static final String TAG_DEVICE = "mod";
    //用户日志基本参数SoftwareVersion标记
    public static final String TAG_SOFTWARE_VERSION = "v";
    //用户日志基本参数设备UID标记
    private static final String TAG_UID = "uid";
    //用户日志基本参数LoginId标记
    public static final String TAG_USER_ID = "luid";
    //用户日志基本参数IsLogin标记
    public static final String TAG_IS_LOGIN = "islogin";
    //用户日志基本参数DeviceModel标记
    private static final String TAG_DEVICE_MODEL = "dm";
    //用户日志基本参数ClientID标记
    public static final String GALAXY_UID = "cuid";
    private static final String TAG_PUSH_FOR_RECTIME = "frompush";
    //用户日志基本参数PushUserId标记
    public static final String TAG_PUSH_USER_ID = "token";
    //用户日志基本参数Carrior标记
    private static final String TAG_CARRIOR = "carri";
    private static final String TAG_NETWORK_STATE = "ns";

    //用户产品相关参数
    private static final String PRODUCT_TING = "2";
    /**
     * Sent as the pid value of every URL. It is an instance field, but nothing here ever changes
     * it from 121.
     */
    private int mDefaultPid = 121;

    private static final String mDefaultProd = PRODUCT_TING;
    private static final String mDefaultUrl = "";
    private static final String mDefaultDev = "android";
    /**
     * These statics are shared by every subclass instance, so the first action built in a process
     * pays the lookup cost and later ones reuse the values.
     */
    private static String mMc;
    private static String mEncodedMc;
    private static String mAppVersion;
    private static String mUid = "";
    private static String mDeviceModel = "";

    private static final String PARAM_IMEI = "IMEI";
    private static final String PARAM_MEID = "MEID";

    /**
     * Runs before any subclass constructor body, so the caches are filled before a subclass can
     * call getUrl.
     */
    public BaseAction(){
        initUid();
        initMarketChannel();
        initAppVersion();
    }

    /**
     * Prefixes the device ID with "[IMEI]" for GSM phones or "[MEID]" for CDMA phones, and adds no
     * prefix otherwise. For example, a GSM phone with ID 123 yields "[IMEI]123". The work is
     * skipped once mUid is non-empty.
     */
    private void initUid(){
        if(StringUtils.isEmpty(mUid)){
            DeviceInfo info = new DeviceInfo(TingApplication.getAppContext());
            if(StringUtils.isEmpty(mUid)){
                String phoneType = info.getPhoneType();
                String deviceUid = info.getDeviceId();
                StringBuilder sb = new StringBuilder();
                // Assumes getPhoneType returns a non-null string; a null here would throw from the
                // constructor.
                if(phoneType.equalsIgnoreCase("GSM")){
                    sb.append("[");
                    sb.append(PARAM_IMEI);
                    sb.append("]");
                }else if(phoneType.equalsIgnoreCase("CDMA")){
                    sb.append("[");
                    sb.append(PARAM_MEID);
                    sb.append("]");
                }
                sb.append(deviceUid);
                mUid = sb.toString();
            }
        }
    }

    private void initMarketChannel(){
        // Only a null check guards this, so a channel ID loaded once is kept for the process even
        // if it is empty, and its encrypted form is computed exactly once.
        if(null == mMc){
            mMc = ProductChannelHelper.getInstance(TingApplication.getAppContext()).getChannelIdOfOriginal();
            mEncodedMc = encodeString(mMc);
        }
    }

    private void initAppVersion(){
        if(null == mAppVersion){
            mAppVersion = PreferencesController.getInstance().getAppVersion();
        }
    }

    @Override
    public String getUrl() {
        return "http://nsclick.baidu.com/v.gif?" + getCommonUrl() +"&"+ getActionParams();
    }

    /**
     * The pair order is fixed. getProduct itself expands to three pairs (type, mc, mcs), so the
     * common part has sixteen pairs in all.
     */
    private String getCommonUrl(){
        return getPid() + "&" +
                getProduct() + "&" +
                getProductUrl() + "&" +
                getDevice() + "&" +
                getSoftwareVersion() + "&" +
                getDeviceUID() + "&" +
                getGalaxyUID()+ "&" +
                getIsLogin() + "&" + 
                getLoginId() + "&" + 
                getDeviceModel() + "&" +
                getNetworkState() + "&" + 
                getCarrior() + "&" + 
                getPushForRecTime() + "&" +
                getPushUserId();
    }

    private String getPid(){
        return LogUrlHelper.getKeyAndValue(TAG_PID, mDefaultPid);
    }

    /**
     * Encrypts the market channel with AES under a fixed key. On any exception it prints the stack
     * trace and returns "", so the mcs value is sent empty instead of construction failing.
     */
    private static String encodeString(String sourceString){
        String str = "AES_KEY_PLACEHOLDER";
        String preResult = "";
        try {
            preResult = AES.encrypt(str,sourceString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return preResult;
    }

    private String getMCEncode() {
        return LogUrlHelper.getKeyAndValue(TAG_MARKET_CHANNEL_ENCODE, mEncodedMc);
    }

    private String getProduct(){
        // The product pair is concatenated by hand as "type=2" rather than through LogUrlHelper,
        // and is then followed by the plain and encrypted channel pairs.
        return TAG_PRODUCT + "=" + mDefaultProd + "&" + getMarketChannel() + "&" + getMCEncode();
    }

    private String getMarketChannel() {
        return LogUrlHelper.getKeyAndValue(TAG_MARKET_CHANNEL, mMc);
    }

    private String getProductUrl(){
        return LogUrlHelper.getKeyAndValue(TAG_URL, mDefaultUrl);
    }

    private String getDevice(){
        return LogUrlHelper.getKeyAndValue(TAG_DEVICE, mDefaultDev);
    }

    private String getSoftwareVersion(){
        return LogUrlHelper.getKeyAndValue(TAG_SOFTWARE_VERSION, mAppVersion);
    }

    private String getIsLogin() {
        LoginHelper lh = LoginHelper.getInstance(TingApplication.getAppContext());
        // A missing LoginHelper instance is treated as logged out.
        boolean isSuccess = (null == lh) ? false : lh.isLoginSuccess();
        return LogUrlHelper.getKeyAndValue(TAG_IS_LOGIN, isSuccess);
    }

    private String getLoginId(){
        LoginHelper lh = LoginHelper.getInstance(TingApplication.getAppContext());
        String userId = "";
        // When the user is logged out, the literal text "(null)" is sent as luid rather than an
        // empty value.
        if (null == lh || (!lh.isLoginSuccess())) {
            userId = "(null)";
        } else {
            userId = lh.getUsrId();
        }
        return LogUrlHelper.getKeyAndValue(TAG_USER_ID, userId);
    }

    private String getDeviceUID() {
        return LogUrlHelper.getKeyAndValue(TAG_UID, mUid);
    }

    private String getDeviceModel() {
        // Caches only a non-empty result, so an empty phone version is looked up again on the next
        // call.
        if (mDeviceModel == null || mDeviceModel.length() == 0) {
            mDeviceModel = DeviceInfo.getPhoneVersion();
        }
        return LogUrlHelper.getKeyAndValue(TAG_DEVICE_MODEL, mDeviceModel);
    }

    private String getGalaxyUID() {
        return LogUrlHelper.getKeyAndValue(GALAXY_UID, DeviceId.getDeviceID(TingApplication.getAppContext()));
    }

    private String getPushForRecTime() {
        // Reads the static TingApplication.isFromPush flag at the moment the URL is built.
        return LogUrlHelper.getKeyAndValue(TAG_PUSH_FOR_RECTIME, TingApplication.isFromPush);
    }

    private String getCarrior() {
        return LogUrlHelper.getKeyAndValue(TAG_CARRIOR, NetworkHelpers.getNetworkCarrier(TingApplication.getAppContext()));
    }

    private String getNetworkState() {
        return LogUrlHelper.getKeyAndValue(TAG_NETWORK_STATE, NetworkHelpers.getConnectType(TingApplication.getAppContext()));
    }

    /**
     * Subclasses return their own '&'-joined pairs, normally starting with getAction() so the
     * action code comes first.
     */
    protected abstract String getActionParams();

    public abstract String getActionCode();

    /**
     * Pairs the action key with whatever code the concrete subclass returns from getActionCode.
     */
    protected String getAction(){
        return LogUrlHelper.getKeyAndValue(TAG_ACTION, this.getActionCode());
    }

    private String getPushUserId(){
    	String userId=ClientPushManager.getInstance(TingApplication.getAppContext()).getLastPushRegisteredUserId();
    	return LogUrlHelper.getKeyAndValue(TAG_PUSH_USER_ID, userId);
    }
}
