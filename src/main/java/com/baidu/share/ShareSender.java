/*
 * Sends a share event as a broadcast: shareWithList checks the model and joins the optional
 * receiver list into one string. sendShareIntent then encrypts each field with Crypto.encrypt and
 * broadcasts the intent under the share permission. The constructor's context supplies the sender
 * package name and is used for encrypting and sending, so share calls must come before release
 * clears it.
 */
package com.baidu.share;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 通过加密广播发送分享数据包。
 * 
 */
public class ShareSender {
    
    private Context context = null;
    
    ShareSender(Context context) {
        this.context = context;
    }
    
    void release() {
        context = null;
    }

    /**
     * 发送分享数据。
     * 
     * @param model
     *            分享数据包含的数据模型，为{@link ShareModel}
     * @return 发送成功返回true
     */
    boolean share(ShareModel model){
        return shareWithList(model, null);
    }

    
    /**
     * 发送分享数据。
     * 
     * @param model
     *            分享数据包含的数据模型，为{@link ShareModel}
     * @param userList
     *            接收者列表, 可为null
     * @return 发送成功返回true
     */
    boolean shareWithList(ShareModel model, ArrayList userList) {
        boolean ret = false;
        if (!isValidModel(model)) {
            ret = false;
        } else {
            String action = model.mAction;
            // from is always this app's package name, never a value taken from the model.
            String from = context.getPackageName();
            long timestamp = System.currentTimeMillis();
            HashMap data = model.mData;
            String receiver = null;
            if (userList != null) {
                // 转成;分隔字符串协议. userList中不应该有分号，额外判断且去除.
                receiver = new String();
                int size = userList.size();
                for (int i = 0; i < size; i++) {
                    // For ["a;b", "c"] this builds "ab;c;", and the trailing separator is cut
                    // below to give "ab;c"; an empty list leaves an empty string rather than null.
                    receiver += ((String)userList.get(i)).replace(ShareConstants.getSeparator(), "") 
                                + ShareConstants.getSeparator();
                }
                if (receiver.length() > 0) {
                    receiver = receiver
                        .substring(0, receiver.length() - 1);
                }
            }
            ret = ShareSender.sendShareIntent(context, action, from, receiver,
                timestamp, data);
        }
        return ret;
    }
    
    private static boolean sendShareIntent(Context context, String action,
            String from, String receiver, long timestamp, HashMap data) {
        boolean result = false;
        try {
            Intent intent = new Intent(ShareConstants.getShareAction());
            // Every extra, even a null receiver or null data, goes through Crypto.encrypt; the
            // timestamp is sent as its decimal string.
            intent.putExtra(ShareConstants.getActionKey(),
                    Crypto.encrypt(context, action));
            intent.putExtra(ShareConstants.getFromKey(),
                    Crypto.encrypt(context, from));
            intent.putExtra(ShareConstants.getTimestampKey(),
                    Crypto.encrypt(context, timestamp + ""));
            intent.putExtra(ShareConstants.getReceiverKey(),
                    Crypto.encrypt(context, receiver));

            // 把HashMap转成json
            String json = null;
            // An absent or empty data map is sent as null rather than as an empty JSON object.
            if (null != data && 0 < data.size()) {
                JSONObject jsonObject = new JSONObject(data);
                json = jsonObject.toString();
            }
            intent.putExtra(ShareConstants.getDataKey(),
                    Crypto.encrypt(context, json));

            // 只有持有分享权限的app才能收到.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent, ShareConstants.getSharePermission());
            result = true;
        } catch (Throwable e) {
        }
        return result;
    }
    
    private static boolean isValidModel(ShareModel model) {
        // A model is valid only with a non-empty mAction and, when mData is present, no non-null
        // entry under the "action" key, which is the key the action itself is sent under.
        boolean ret = (model == null || null == model.mAction || model.mAction
                .equals("")) ? false
                : true;
        if(ret && null != model.mData) {
            ret = (null == model.mData.get(ShareConstants.getActionKey())) ? ret : false;
        }
        return ret;
    }
    
}
