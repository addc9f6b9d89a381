/*
 * Start screen of the music scan. onFinishInflate binds the views and sends clicks from the title
 * bar, start, set and skip views to one onClick, which routes them by view id to ScanActivity
 * methods. show(isFirst) then switches between two layouts of the same screen: one with a title
 * bar and settings entry, one with a skip entry instead.
 */
package com.baidu.music.ui.local.scan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.ui.scan.ScanActivity;
import com.ixderex.mp3.oemc.android.R;

public class ScanStart extends FrameLayout implements View.OnClickListener {

    TextView title_bar_title;
    View skip;
    View start;
    View set;
    View title_bar;
    View titlebar_container;
    View titlebar_shadow;

    public ScanStart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ImageView view = (ImageView) findViewById(R.id.scan_start_first);
        // Catching Throwable also covers Errors raised while loading the drawable, so a failed
        // image load leaves the view empty instead of aborting inflation.
        try {
            view.setImageResource(R.drawable.scan_first);
        } catch (Throwable e ) {
        }
        titlebar_container = findViewById(R.id.titlebar_container);
        title_bar = findViewById(R.id.title_bar);
        title_bar_title = (TextView) findViewById(R.id.title_bar_title);
        titlebar_shadow = findViewById(R.id.title_shadow);
        set = findViewById(R.id.set);
        start = findViewById(R.id.start);
        skip = findViewById(R.id.skip);
        title_bar.setOnClickListener(this);
        set.setOnClickListener(this);
        start.setOnClickListener(this);
        skip.setOnClickListener(this);

        // The title is set in code after binding, so it replaces whatever text the layout gives
        // the title view.
        title_bar_title.setText("扫描歌曲");
    }

    /**
     * When isFirst is true the title bar and shadow are visible, set is shown and skip is
     * INVISIBLE, keeping its space. Otherwise the title bar and shadow are GONE and take no space,
     * set is INVISIBLE and skip is shown.
     */
    public void show(boolean isFirst) {
        if (isFirst) {
            titlebar_container.setVisibility(VISIBLE);
            titlebar_shadow.setVisibility(VISIBLE);
            set.setVisibility(VISIBLE);
            skip.setVisibility(INVISIBLE);
        } else {
            titlebar_container.setVisibility(GONE);
            titlebar_shadow.setVisibility(GONE);
            set.setVisibility(INVISIBLE);
            skip.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        ScanActivity activity = ((ScanActivity) getContext());
        // Ids other than the four cases do nothing. The title bar calls skip() while the skip view
        // calls skipToPage(), so the two exits lead to different activity methods.
        switch (v.getId()) {
            case R.id.title_bar:
                activity.skip();
                break;
            case R.id.start:
                activity.startScan();
                break;
            case R.id.skip:
                activity.skipToPage();
                break;
            case R.id.set:
                activity.gotoSettingActivity();
                break;
        }
    }
}
