/*
 * Shows a traffic-reminder dialog over a transparent, titleless window and closes the activity
 * when that dialog goes away. onCreate builds a TrafficOutOfLimitTips dialog, which reads this
 * month's traffic figure from PreferencesController and fills its labels when it is created. The
 * Know button, cancel and dismiss each lead to exit, which finishes the activity.
 */
package com.baidu.music.ui.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.BaseMusicActicity;
import com.ixderex.mp3.oemc.android.R;

public class FlowAlertActivity extends BaseMusicActicity {
    private final static String TAG = "FlowAlertActivity";
    
    private TrafficOutOfLimitTips mTrafficOutOfLimitTips = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	LogUtil.i(TAG, "+++onCreate");
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // A fully transparent background leaves only the dialog visible.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.requestFeature(Window.FEATURE_NO_TITLE);
        
        if(mTrafficOutOfLimitTips == null) {
        	mTrafficOutOfLimitTips = new TrafficOutOfLimitTips(FlowAlertActivity.this);
        }

        // Before show, the dialog's own onCreate has not run, so mText1 is still null and
        // refreshTips does nothing; the text is first set in the dialog's onCreate.
        mTrafficOutOfLimitTips.refreshTips();
        mTrafficOutOfLimitTips.show();
        
        // Both cancel and dismiss finish the activity, so any way of closing the dialog also
        // closes this screen.
        mTrafficOutOfLimitTips.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				exit();			
			}
		});
        
        mTrafficOutOfLimitTips.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				exit();			
			}
		});
    }
    
    private class TrafficOutOfLimitTips extends AlertDialog {

        private TextView mTitle ;
        private TextView mText1;
        private TextView mText;
        
        private PreferencesController mSp;

        public TrafficOutOfLimitTips(Context context) {
            super(context);
            mSp = PreferencesController.getPreferences(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.traffic_tips_dialog);

            mTitle = (TextView) findViewById(R.id.title);
            mTitle.setText("流量提醒");
            
            mText1 = (TextView) findViewById(R.id.text1);
            // getTraficRemind is shown as the megabytes used this month.
            mText1.setText("本月您在百度音乐已使用了" + mSp.getTraficRemind() + "MB流量");

            mText = (TextView) findViewById(R.id.text2);
            mText.setText("您可在设置项中更改此设置");
            
            // mText is reused for the Know label; the text2 view keeps the text already set.
            mText = (TextView) findViewById(R.id.know);
            mText.setText("知道了");

            buttonClick();
        }

        /**
         * 刷新流量提示
         */
        public void refreshTips() {
            if (mText1 != null && mSp != null)
                mText1.setText("本月您在百度音乐已使用了" + mSp.getTraficRemind() + "MB流量");
        }

        private void buttonClick() {
            TextView tvKnow = (TextView) findViewById(R.id.know);
            
            tvKnow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cancel also fires the cancel and dismiss listeners, which call exit as well.
                    cancel();
                    exit();
                }
            });
        }
    }
    
    private void exit(){
        finish();
    }
}
