package com.baidu.music.common.widget.cell;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.music.logic.service.RadioChannel;

/**
 * One row of the radio player's channel list: the channel's name, drawn highlighted (and the row
 * selected) for the channel now playing. Builds its own text view.
 */
public class CellFmChannel extends LinearLayout {

    private static final int COLOR_NORMAL = 0xFFFFFFFF;
    private static final int COLOR_PLAYING = 0xFF1F9AE7;

    private final TextView mName;

    public CellFmChannel(Context context) {
        this(context, null);
    }

    public CellFmChannel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        mName = new TextView(context);
        mName.setSingleLine(true);
        mName.setEllipsize(TextUtils.TruncateAt.END);
        mName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mName.setPadding(pad, pad, pad, pad);
        addView(mName, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the name of the channel of a list row. The row's position does not change how it looks.
     */
    public void setData(RadioChannel channel, int position, boolean playing) {
        mName.setText(channel.getName());
        mName.setTextColor(playing ? COLOR_PLAYING : COLOR_NORMAL);
        setSelected(playing);
    }
}
