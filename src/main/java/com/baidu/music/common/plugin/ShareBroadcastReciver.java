/*
 * Receiver that, on SHOW_SHARE_DIALOG, builds a share dialog from fixed invitation text, a link, a
 * list share type and an image path, then shows it.
 */
package com.baidu.music.common.plugin;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.music.ui.goodvoice.share.VoiceShareConfig;
import com.baidu.music.ui.goodvoice.share.VoiceShareWebDialog;

public class ShareBroadcastReciver extends BroadcastReceiver {

    public static final String SHOW_SHARE_DIALOG = "com.baidu.music.action_show_share_dialog";

    @Override
    public void onReceive(Context context, Intent intent) {
        Dialog dialogInstance;
        String action = intent.getAction();
        if (action.equals(SHOW_SHARE_DIALOG)) {
            VoiceShareWebDialog mShareWebsiteDialog = new VoiceShareWebDialog();
            mShareWebsiteDialog.setData("我在百度音乐中邀请你秀出好声音！", "唱出好声音，看谁为你转身！我在百度音乐中邀请你秀出好声音！",
                    "http://music.baidu.com/mo?rf=vioceapp", "goodvoice_list", VoiceShareConfig.SHARE_LIST_IMAGEPATH);
            dialogInstance = mShareWebsiteDialog.getAlertDialogInstance(context);
            // Shows the dialog only if one was built and it is not already on screen.
            if (null != dialogInstance && !dialogInstance.isShowing()) {
                dialogInstance.show();
            }
        }
    }

}
