package com.baidu.music.ui.wirelesscontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.R;

/**
 * 耳机线控提示. MusicPlayService starts it the first time a headset is plugged in while the
 * prompt has not been shown yet; it explains the headset buttons (handled by
 * MediaButtonIntentReceiver) and finishes when the dialog goes away.
 */
public class HeadSetPromptActivity extends Activity {

    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Only the dialog is visible over whatever is below.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.requestFeature(Window.FEATURE_NO_TITLE);

        // Shown once: the service checks this flag before starting the prompt.
        PreferencesController.getPreferences(this).setPromptHeadset(true);

        mDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.headset_prompt_title)
                .setMessage(R.string.headset_prompt_message)
                .setPositiveButton(R.string.headset_prompt_ok, null)
                .create();
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        mDialog.show();
    }

    @Override
    protected void onDestroy() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.setOnDismissListener(null);
            mDialog.dismiss();
        }
        super.onDestroy();
    }
}
