/*
 * Static entry point for an update-check client. init stores the Application, starts a background
 * HandlerThread and keeps its Handler, which postUserChoice later uses to move work off the main
 * thread. doUpdateQuery asks StrategyController whether a query is allowed, then either sends one
 * through UpdateQuery or builds a local "no update" reply, and records the return code in shared
 * static state. checkUpdate runs that query and reads the code right afterwards, so the two calls
 * must stay in that order. It then maps the reply to a KirinCheckState and copies the version
 * fields into the caller's map.
 */
package com.baidu.kirin;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.baidu.kirin.collector.KirinCollector;
import com.baidu.kirin.controller.StrategyController;
import com.baidu.kirin.objects.KirinCheckState;
import com.baidu.kirin.realtime.UpdateQuery;
import com.baidu.kirin.realtime.UserChoiceInfo;
import com.baidu.kirin.util.KirinLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class KirinAgent {
    private static Application mApplication;
    private static Handler mHandler;

    public static boolean mUseLocationService = false;
    public static boolean isInited = false;
    
    /**
     * Code of the most recent query: -1 until a query completes, 0 when the strategy blocked the
     * query, otherwise whatever UpdateQuery reported; a failed send leaves the previous value.
     */
    private static int mReturnCode = -1;

    /**
     * Written only in DEBUG_MODE; holds the last exchange of either an update query or a
     * user-choice post, whichever ran last.
     */
    private static JSONObject mRequest = null;
    private static JSONObject mResponse = null;
    
    /**
     * Changes global KirinConfig fields, so every later query and log call in the process is
     * affected, not just the next one.
     */
    public static void setTestMode() {
    	KirinConfig.PREURL = KirinConfig.PREURL_OFFLINE;
    	KirinConfig.DEBUG_MODE = true;
    	KirinConfig.DEFAULT_UPDATE_INTERVAL = 0;
    }
    
    public static void setFreqencyControl() {
    	KirinConfig.DEFAULT_UPDATE_INTERVAL = 0;
    }
    
    /**
     * Later calls are ignored even with a different Application; the thread is started once and is
     * never quit here.
     */
    public static void init(Application context) {
        if (!isInited) {
            mApplication = context;

            // 开启HandlerThread
            HandlerThread localHandlerThread = new HandlerThread("KirinAgent");
            localHandlerThread.start();
            // Runnables posted to this Handler run on the "KirinAgent" thread rather than the
            // caller's thread.
            mHandler = new Handler(localHandlerThread.getLooper());
            
            KirinLog.init(mApplication);
            
            isInited = true;
        }
    }

    public static Handler getHandler() {
        return mHandler;
    }

    public static void setBaseURL(String url) {
        KirinConfig.PREURL = url;
    }

    public static void setAppChannel(String channel) {
        KirinCollector.setAppChannel(channel);
    }

    public static void setLogLevel(int level) {
        KirinConfig.LOG_LEVEL = level;
    }

    public static void setAutoLocation(boolean AutoLocation) {
        mUseLocationService = AutoLocation;
    }

    public static int getRetCode() {
    	return mReturnCode;
    }

	public static JSONObject getRequest() {
		return mRequest;
	}

	public static JSONObject getResponse() {
		return mResponse;
	}
	
	public static JSONObject doUpdateQueryAtStart(Context context) {
		return doUpdateQuery(context, "atStart");
	}
	
	public static JSONObject doUpdateQueryAtSetting(Context context) {
		return doUpdateQuery(context, "atSetting");
	}
	

    /**
     * 软件更新轮询接口(同步方法).<br>
     * 应用通过调用此接口，将自身的参数发送给服务器端。<br>
     * 服务器端对信息进行处理后，返回最新版本信息。<br>
     * 
     * @param context
     * @param moment 轮询时机
     * @return 服务器信息（最新版本信息），若发送请求失败则返回null。
     */
    public static JSONObject doUpdateQuery(Context context, String moment) {
        JSONObject retJSONObj = null;

        // When the strategy refuses, nothing is sent; the local reply carries need_update "0" and
        // code 0, which checkUpdate turns into ALREADY_UP_TO_DATE.
        if (StrategyController.instance(context).isCanUpdateQuery(moment)) {
            KirinLog.d("can update!");
            UpdateQuery updateQuery = new UpdateQuery(context, "/kirinsdk/updatequery");
            updateQuery.fillOtherData("updateMoment", moment);
            try {
            	retJSONObj = updateQuery.sendData();
			} catch (Exception e) {
				KirinLog.e("send update query error!!");
				return null;
			}
            
            if(KirinConfig.DEBUG_MODE) {
                mRequest = updateQuery.getSendInfo();
                mResponse = retJSONObj;
            }
            
            mReturnCode = updateQuery.getRetCode();
            
            KirinLog.d("updateResult is : " + retJSONObj.toString());
        } else {
            KirinLog.d("can not update");
            retJSONObj = new JSONObject();
            try {
                retJSONObj.put("need_update", "0");
                mReturnCode = 0;
                if(KirinConfig.DEBUG_MODE) {
                    mRequest = new JSONObject();
                    mRequest.put("Send", "didn't send request! at moment : " + moment);
                    mResponse = retJSONObj;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return retJSONObj;
    }

    /**
     * 用户选择通知接口.<br>
     * 向服务器发送用户选择信息。<br>
     * 在主线程中调用时，会自动将其抛到后台线程执行
     * 
     * @param context
     * @param choice
     *            用户的选择
     */
    public static void postUserChoice(final Context context, final int choice) {
        // On the main thread the network call is posted to the background Handler, so init must
        // already have run; on any other thread it runs synchronously.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Runnable postUserChoiceRunnable = new Runnable() {
                public void run() {
                    doPostUserChoice(context, choice);
                }
            };
            mHandler.post(postUserChoiceRunnable);
        } else {
            doPostUserChoice(context, choice);
        }
    }

    /**
     * 主动调用Kirin监测版本更新的方法
     * 
     * @param context
     * @param isStart
     *            true表示启动时检查，false表示在设置中检查
     * @param dataContainer
     *            用于存放新版本信息
     * @return 如果SDK认为需要更新,就返回NEWER_VERSION_FOUND,并将新版本信息放入dataContainer
     *         如果Kirin SDK认为不需要更新，就返回ALREADY_UP_TO_DATE, 你可以选择不做任何动作
     *         若返回ERROR_CHECK_VERSION,你可以选择提示网络错误还是其他错误
     */
    public static final KirinCheckState checkUpdate(Context context, boolean isStart,
            HashMap<String, String> dataContainer) {

        // Looper.prepare throws if the thread already has a Looper; the exception is only logged
        // so the check still proceeds.
        try {
            Looper.prepare();
        } catch (Exception e) {
            KirinLog.e("checkUpdate need looper, some machine loop error!!");
            e.printStackTrace();
        }

        KirinCheckState state = KirinCheckState.ERROR_CHECK_VERSION;
		try {
			JSONObject updateResult;
			if(isStart) {
				updateResult = doUpdateQueryAtStart(context);
			} else {
				updateResult = doUpdateQueryAtSetting(context);
			}
			if (updateResult == null) {
				KirinLog.e("updateResult is null, net error!");
			} else {
				// Read immediately after this thread's own query; a query finishing on another
				// thread in between would replace the value.
				int retCode = getRetCode();
				KirinLog.d("updateQuery's retCode is : " + retCode);
				
				// A non-zero code is reported as ALREADY_UP_TO_DATE, not as an error, so callers
				// see no prompt rather than a failure.
				if(retCode == 0) {
					
					// need_update arrives as a string; a missing key or non-numeric text throws
					// and is caught by the outer handler, giving ERROR_CHECK_VERSION.
					int needUpdate = Integer.parseInt(updateResult.getString("need_update"));
					if(needUpdate == 1) {
						int lastVersionCode = Integer.parseInt(updateResult.getString("buildid"));
						
						// Example: a server buildid of "120" against an installed version code of
						// 118 continues to parsing, while "118" yields ALREADY_UP_TO_DATE.
						if(lastVersionCode > KirinCollector.getVersionCode(context)) {
							
							// A parse failure downgrades to ALREADY_UP_TO_DATE, but dataContainer
							// may already hold the fields copied before the missing key.
							if(!parserResponse(updateResult, dataContainer)) {
						        state = KirinCheckState.ALREADY_UP_TO_DATE;
								
							} else {
								if (!"".endsWith(updateResult.getString("appurl")) && updateResult.getString("appurl") != null) {
									if (!updateResult.getString("appurl").startsWith("http://") && !updateResult.getString("appurl").startsWith("https://")) {
										KirinLog.e("appurl is not start with http:// or https://");
										state = KirinCheckState.ERROR_CHECK_VERSION;
									} else {
										state = KirinCheckState.NEWER_VERSION_FOUND;
									}
								} else {
									KirinLog.e("appurl is null or appurl'size is 0!");
									state = KirinCheckState.ALREADY_UP_TO_DATE;
								}
							}
						} else {
							state = KirinCheckState.ALREADY_UP_TO_DATE;
						}
					} else {
						state = KirinCheckState.ALREADY_UP_TO_DATE;
					}
					
				} else {
					KirinLog.w("KirinSDK protocol error when mutual with backend");
					state = KirinCheckState.ALREADY_UP_TO_DATE;
				}
			}
			
		} catch (Exception ex) {
            // Any JSON, number-format or other runtime failure in the steps above ends here, so
            // callers always receive a state rather than an exception.
            state = KirinCheckState.ERROR_CHECK_VERSION;
            KirinLog.e("Error checking online version: " + ex.getMessage());
            ex.printStackTrace();
        }
		return state;

    }

    /**
     * Sends only when the strategy allows server contact; the reply is discarded unless DEBUG_MODE
     * keeps it for getResponse.
     */
    private static void doPostUserChoice(Context context, int choice) {
        if (StrategyController.instance(context).isCanMutualWithServer()) {
            UserChoiceInfo userChoiceDealer = new UserChoiceInfo(context, "/kirinsdk/updatecommit");
            // The choice integer is sent as its decimal text, for example 2 becomes "2".
            userChoiceDealer.fillOtherData("updateType", choice + "");
            JSONObject choiceResponse = userChoiceDealer.sendData();
            
            if (KirinConfig.DEBUG_MODE) {
                mRequest = userChoiceDealer.getSendInfo();
                mResponse = choiceResponse;
            }
        }
    }
    
    /**
     * Fields are copied in a fixed order and the first missing key stops the copy, so earlier
     * entries stay in the map while the result is false. The "attach" array is stored as its JSON
     * text.
     */
    private static boolean parserResponse(JSONObject updateResult, HashMap<String, String> dataContainer) {
        boolean parsed = true;
        try {
            dataContainer.put("updatetype", updateResult.getString("updatetype"));

            String noteInfo = updateResult.getString("note");
            dataContainer.put("note", noteInfo);

            String publicTime = updateResult.getString("time");
            dataContainer.put("time", publicTime);

            String appUrl = updateResult.getString("appurl");
            dataContainer.put("appurl", appUrl);

            String appName = updateResult.getString("appname");
            dataContainer.put("appname", appName);

            String newVersionName = updateResult.getString("version");
            dataContainer.put("version", newVersionName);

            String newVersionCode = updateResult.getString("buildid");
            dataContainer.put("buildid", newVersionCode);
            
            dataContainer.put("attach", updateResult.getJSONArray("attach").toString());
        } catch (JSONException e) {
            e.printStackTrace();
            parsed = false;
        }
        return parsed;
    }

}
