/*
 * Summary panel shown when a music scan ends, bound to its child views from the inflated layout.
 * onFinishInflate looks up the two text fields and the button, so setData works only after
 * inflation has finished. The button sends the user back through the hosting ScanActivity.
 */
package com.baidu.music.ui.local.scan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.music.ui.scan.ScanActivity;
import com.ixderex.mp3.oemc.android.R;

public class ScanFinished extends LinearLayout implements View.OnClickListener {

    TextView count;
    TextView filter;
    Button btn;

    public ScanFinished(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        count = (TextView) findViewById(R.id.scanedcount);
        filter = (TextView) findViewById(R.id.filtercount);
        btn = (Button) findViewById(R.id.btn);
        btn.setOnClickListener(this);
    }

    /**
     * With no new songs it shows the total kept after filtering, otherwise only the new count:
     * setData(120, 20, 0) shows "共100", while setData(120, 20, 5) shows "新增5"; the filter field
     * shows 20 in both cases.
     */
    public void setData(int all, int filtered, int newCount) {
        if (newCount == 0) {
            count.setText("共" + String.valueOf(all - filtered));
        } else {
            count.setText("新增" + String.valueOf(newCount));
        }
        filter.setText(String.valueOf(filtered));
    }

    /**
     * The cast requires the view's context to be the ScanActivity itself; any other context throws
     * ClassCastException when the button is tapped.
     */
    @Override
    public void onClick(View v) {
        ((ScanActivity) getContext()).back(false);
    }
}
