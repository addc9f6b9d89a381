/*
 * A dialog built from the play_in_wifi_dialog layout with two buttons. "know" only cancels it;
 * "goon" sets the static bContinuePlay flag, cancels the dialog, then passes the music file to the
 * ContinueRadioListener if one is set.
 */
package com.baidu.music.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.ixderex.mp3.oemc.android.R;

public class RadioPlayInWifiDialog extends AlertDialog {
    private ContinueRadioListener mContinueCb;
    public void setContinueListener(ContinueRadioListener cb) {
        mContinueCb = cb;
    }
    private Context mContext;
    private BaiduMp3MusicFile mBmmf;
    /**
     * Static, so it is shared by every instance and stays true after the first "goon" click;
     * nothing here resets it.
     */
    public static boolean bContinuePlay = false;

    /**
     * This constructor leaves the music file null, so the listener would receive null.
     */
    public RadioPlayInWifiDialog(Context context) {
        super(context);
    }

    public RadioPlayInWifiDialog(Context context, BaiduMp3MusicFile bmmf) {
        super(context);
        mContext = context;
        mBmmf = bmmf;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_in_wifi_dialog);
        buttonClick();
    }

    /**
     * The buttons exist only after setContentView, so this runs from onCreate after it.
     */
    private void buttonClick() {
        TextView tvKnow = (TextView) findViewById(R.id.know);
        TextView tvContinue = (TextView) findViewById(R.id.goon);
        tvKnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        tvContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                bContinuePlay = true;
                cancel();

                if (mContinueCb != null) {
                    mContinueCb.continuePlay(mBmmf);
                }
            }
        });
    }

    public interface ContinueRadioListener {
        public void continuePlay(BaiduMp3MusicFile MusicFile);
    }
}
