package com.baidu.music.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One letter of the alphabet index bar. Its tag text is the section name the list jumps to; the
 * letter of the current section is drawn highlighted.
 */
public class AlphabetIndexView extends TextView {

    private static final int COLOR_NORMAL = 0xFF8C8C8C;
    private static final int COLOR_CURRENT = 0xFF1F9AE7;

    private String mTagText;

    public AlphabetIndexView(Context context) {
        this(context, null);
    }

    public AlphabetIndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(COLOR_NORMAL);
    }

    public void setTagText(String tag) {
        mTagText = tag;
        setText(tag);
    }

    public String getTagText() {
        return mTagText;
    }

    public void setCurrent(boolean current) {
        setTextColor(current ? COLOR_CURRENT : COLOR_NORMAL);
    }
}
