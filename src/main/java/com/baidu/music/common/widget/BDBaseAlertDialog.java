/*
 * Dialog base class whose two constructors both apply the R.style.IphoneDialog theme, whatever
 * theme value is passed in.
 */
package com.baidu.music.common.widget;

import android.app.Dialog;
import android.content.Context;

import com.ixderex.mp3.oemc.android.R;

public class BDBaseAlertDialog extends Dialog {

    protected BDBaseAlertDialog(Context context) {
        super(context, R.style.IphoneDialog);
    }

    public BDBaseAlertDialog(Context context, int theme) {
        super(context, R.style.IphoneDialog);
    }

}
