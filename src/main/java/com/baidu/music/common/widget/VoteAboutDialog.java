/*
 * Shows a dialog with a title, a message and a single close button. The three-argument constructor
 * supplies the text; the one-argument constructor leaves both title and message null.
 */
package com.baidu.music.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixderex.mp3.oemc.android.R;

public class VoteAboutDialog extends AlertDialog {
	private TextView cancelView, titleView, messageView;
	String mTitle, mMessage;
    public VoteAboutDialog(Context context){
        super(context);
    }
    
    public VoteAboutDialog(Context context, String title, String msg){
        super(context);
        this.mMessage = msg;
        this.mTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_text_onlyclosebutton);
        // These locals shadow the like-named fields, so the fields stay unset after creation.
        TextView titleView = (TextView) findViewById(R.id.dialog_text_title);
        titleView.setText(mTitle);
        TextView messageView = (TextView) findViewById(R.id.dialog_text_message);
        messageView.setText(mMessage);
        TextView cancelView = (TextView) findViewById(R.id.dialog_text_cancel);
        cancelView.setOnClickListener(mCancelListener);
    }
    
	/**
	 * The field initializer runs during construction, so the listener already exists when onCreate
	 * attaches it.
	 */
	private View.OnClickListener mCancelListener = new View.OnClickListener() {
		public void onClick(View v) {
			VoteAboutDialog.this.cancel();
		}
	};

}
