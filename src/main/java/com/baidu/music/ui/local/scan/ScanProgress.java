/*
 * Progress panel shown while a scan runs: the host calls refresh with the latest figures, and the
 * skip view hands control back to the ScanActivity that owns this view. Its child views are bound
 * in onFinishInflate, so refresh must not be called before inflation ends.
 */
package com.baidu.music.ui.local.scan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.music.ui.scan.ScanActivity;
import com.ixderex.mp3.oemc.android.R;

public class ScanProgress extends LinearLayout implements View.OnClickListener {

    ProgressBar mProgressBar;
    TextView count;
    TextView path;
    View skip;

    public ScanProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
        count = (TextView) findViewById(R.id.count);
        path = (TextView) findViewById(R.id.path);
        skip = findViewById(R.id.skip);
        skip.setOnClickListener(this);
    }

    /**
     * The count field shows total rather than progress; progress only moves the bar, measured
     * against whatever maximum the bar was given.
     */
    public void refresh(int total, int progress, String scanPath) {
        mProgressBar.setProgress(progress);
        path.setText(scanPath);
        count.setText(String.valueOf(total));
    }

    @Override
    public void onClick(View v) {
        // Requires the view's context to be the ScanActivity itself, since the cast throws
        // otherwise.
        ScanActivity activity = ((ScanActivity) getContext());
        activity.skip();

    }
}
