/*
 * Shows an alert at the bottom of the screen that asks whether to keep using a cellular
 * connection. It has a title, a message and two buttons. onCreate sizes the window, inflates the
 * layout, fills every text with built-in resource strings and wires both buttons. It then replaces
 * the message and button labels with any non-null strings given to the constructor. The confirm
 * button turns the only-use-Wi-Fi preference off, closes the dialog and calls onContinue; the
 * other button closes the dialog and calls onCancel.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

public class OnlyConnectInWifiDialog extends BDBaseAlertDialog {
	/**
	 * Read at click time, so it may be set before or after the dialog is shown; when null, both
	 * buttons still close the dialog.
	 */
	private ContinueListener mContinueCb;

    /**
     * Optional overrides; a null value keeps the default text that buttonClick writes.
     */
    private String desc;
    private String yesDesc;
    private String noDesc;
    
    public void setContinueListener(ContinueListener cb) {
        mContinueCb = cb;
    }

	public OnlyConnectInWifiDialog(Context context) {
		super(context);
	}
	
	public OnlyConnectInWifiDialog(Context context, String desc, String yesDesc, String noDesc) {
		super(context);
		this.desc = desc;
		this.yesDesc = yesDesc;
		this.noDesc = noDesc;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window's width and vertical offset come from the default display of the application
		// context, not from the dialog's own context.
		posBottom();
		setContentView(R.layout.layout_dialog_text);
		buttonClick();
		
		// Has to run after buttonClick, because buttonClick writes the default texts into the same
		// three views and would otherwise overwrite these overrides.
		setMessage(desc, yesDesc, noDesc);
	}
	
	private void buttonClick() {
	    TextView tvTitle = (TextView)findViewById(R.id.dialog_text_title);
        tvTitle.setText("当前为2G/3G网络");
        
        TextView content = (TextView) findViewById(R.id.dialog_text_message);
        content.setText(getContext().getResources().getString(R.string.only_use_wifi_description));
        
		TextView tvContinue = (TextView) findViewById(R.id.dialog_text_save);
		TextView tvKnow = (TextView) findViewById(R.id.dialog_text_cancel);
		tvKnow.setText(getContext().getResources().getString(R.string.no_thanks));
        tvContinue.setText(getContext().getResources().getString(R.string.ok_close));

		tvKnow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Any Throwable from closing or from the listener is printed and kept inside the
				// click handler.
				try {
					cancel();
					if (mContinueCb != null) {
                        mContinueCb.onCancel();
                    }
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});

		tvContinue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// The preference is written first, so when onContinue runs the listener
					// already sees Wi-Fi-only mode turned off.
					PreferencesController.getInstance().setOnlyUseWifi(false);
                    cancel();
                    if (mContinueCb != null) {
                        mContinueCb.onContinue();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
	}

	private void posBottom() {
		WindowManager wm = (WindowManager) TingApplication.getAppContext().getSystemService(
				Context.WINDOW_SERVICE);
		int height = wm.getDefaultDisplay().getHeight();
		int width = wm.getDefaultDisplay().getWidth();
		Window win = getWindow();

		WindowManager.LayoutParams lp = win.getAttributes();
		lp.x = 0;
		// Offsets the window by the full display height and stretches it to the display width,
		// with no horizontal offset.
		lp.y = height;
		lp.width = width;

		win.setAttributes(lp);
	}
	
	private void setMessage(String desc, String yesDesc, String noDesc) {
	    if(desc != null) {
            TextView tv = (TextView)findViewById(R.id.dialog_text_message);
            if(tv != null) {
                tv.setText(desc);
            }
        }
	    
        if(yesDesc != null) {
            TextView tv = (TextView)findViewById(R.id.dialog_text_save);
            if(tv != null) {
                tv.setText(yesDesc);
            }
        }
        
        if(noDesc != null) {
            TextView tv = (TextView)findViewById(R.id.dialog_text_cancel);
            if(tv != null) {
                tv.setText(noDesc);
            }
        }
	}
	
	
	public interface ContinueListener {
        public void onContinue();
        public void onCancel();
    }
}
