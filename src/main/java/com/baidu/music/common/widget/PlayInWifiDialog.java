/*
 * Asks whether to keep playing a list over a connection that is not Wi-Fi. One button only closes
 * the dialog. The other sets the shared bContinuePlay flag, closes the dialog, and hands the track
 * ids, start position and source given to the constructor back to the listener.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixderex.mp3.oemc.android.R;

public class PlayInWifiDialog extends BDBaseAlertDialog {
	private ContinueListener mContinueCb;
	private Context mContext;
	private long[] mList;
	private int mPosition;
	private String mFrom;
	
	/**
	 * Static, so it is shared by every instance; this class only ever sets it to true, here in the
	 * continue handler, and never sets it back.
	 */
	public static boolean bContinuePlay = false;
	
	public void setContinueListener(ContinueListener cb) {
        mContinueCb = cb;
    }

	public PlayInWifiDialog(Context context) {
		super(context);
	}
	
	/**
	 * These arguments are stored only to be passed back through continuePlay; with the
	 * one-argument constructor the listener receives null, null, 0 and null.
	 */
	public PlayInWifiDialog(Context context, long[] list, int position, String from) {
		super(context);
		mContext = context;
		mList = list;
		mPosition = position;
		mFrom = from;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_in_wifi_dialog);
		buttonClick();
	}
	
	private void buttonClick() {
		TextView tvKnow = (TextView) findViewById(R.id.know);
		TextView tvContinue = (TextView) findViewById(R.id.goon);

		tvKnow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PlayInWifiDialog.this.cancel();
			}
		});

		tvContinue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    bContinuePlay = true;
                PlayInWifiDialog.this.cancel();
                if (mContinueCb != null) {
                    mContinueCb.continuePlay(mContext, mList, mPosition, mFrom);
                }
            }
        });
	}

	
	public interface ContinueListener {
        public void continuePlay(Context context, long[] list, int position, String from);
    }
}
