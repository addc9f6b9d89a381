package com.baidu.music.common.widget.cell;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Placeholder a list shows instead of its rows: a spinner with a text while loading, or a picture,
 * a message, an optional second line and a button (retry, turn off Wi-Fi-only ...) when there is
 * no network or nothing to show. Builds its own children, so it works from a layout or from code.
 */
public class CellListLoading extends LinearLayout {

    private static final String DEFAULT_LOADING_TEXT = "正在载入，请稍候....";

    private final ProgressBar mProgress;
    private final ImageView mImage;
    private final TextView mText;
    private final TextView mSubText;
    private final Button mButton;
    private String mLoadingText = DEFAULT_LOADING_TEXT;

    public CellListLoading(Context context) {
        this(context, null);
    }

    public CellListLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);

        mProgress = new ProgressBar(context);
        mProgress.setIndeterminate(true);
        addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mImage = new ImageView(context);
        addView(mImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mText = new TextView(context);
        mText.setGravity(Gravity.CENTER);
        mText.setPadding(pad, pad, pad, 0);
        addView(mText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mSubText = new TextView(context);
        mSubText.setGravity(Gravity.CENTER);
        mSubText.setPadding(pad, 0, pad, 0);
        addView(mSubText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mButton = new Button(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad;
        addView(mButton, lp);

        showLoading();
    }

    /** Text shown under the spinner from the next showLoading on (and now, if loading). */
    public void setLoadingText(String text) {
        mLoadingText = text;
        if (mProgress.getVisibility() == View.VISIBLE) {
            mText.setText(text);
        }
    }

    public void showLoading() {
        mProgress.setVisibility(View.VISIBLE);
        mImage.setVisibility(View.GONE);
        mText.setText(mLoadingText);
        mSubText.setVisibility(View.GONE);
        mButton.setVisibility(View.GONE);
    }

    /** No network (or Wi-Fi only): picture, message, second line and an action button. */
    public void showNoNetwork(int imageRes, String text, String subText, String buttonText,
            View.OnClickListener listener) {
        showMessage(imageRes, text, subText, buttonText, listener);
    }

    /** Nothing to show (or a load failed): picture, message, second line and an action button. */
    public void showNothing(int imageRes, String text, String subText, String buttonText,
            View.OnClickListener listener) {
        showMessage(imageRes, text, subText, buttonText, listener);
    }

    /**
     * Empty strings hide the second line and the button; the button is also hidden without a
     * listener, since it could do nothing.
     */
    private void showMessage(int imageRes, String text, String subText, String buttonText,
            View.OnClickListener listener) {
        mProgress.setVisibility(View.GONE);
        mImage.setImageResource(imageRes);
        mImage.setVisibility(View.VISIBLE);
        mText.setText(text);
        mSubText.setText(subText);
        mSubText.setVisibility(TextUtils.isEmpty(subText) ? View.GONE : View.VISIBLE);
        mButton.setText(buttonText);
        mButton.setOnClickListener(listener);
        mButton.setVisibility(TextUtils.isEmpty(buttonText) || listener == null ? View.GONE : View.VISIBLE);
    }
}
