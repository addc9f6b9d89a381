package com.baidu.music.ui.sapi;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Base of the account screens: a title bar with a left button, a title and a right button above
 * the screen's own layout, and one tips dialog with a title, a message and two buttons.
 * <p>
 * A subclass sets its layout with setContentView, then calls setupViews; the buttons of the bar
 * arrive in onLeftBtnClick and onRightBtnClick. The subclass sets itself as the click listener of
 * its own views too, and calls super.onClick first.
 */
public class TitleActivity extends Activity implements View.OnClickListener {
    private static final int TITLE_BAR_COLOR = 0xFF2B2B2B;

    private Button mLeftBtn = null;
    private Button mRightBtn = null;
    private TextView mTitleText = null;

    /**
     * Shared by all uses on the screen; callers set its texts and button listeners before each
     * show.
     */
    protected Dialog tipsDialog = null;
    private TextView mTipsTitle = null;
    private TextView mTipsMessage = null;
    private Button mTipsLeftBtn = null;
    private Button mTipsRightBtn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Puts the title bar above the layout, which takes the rest of the screen.
     */
    @Override
    public void setContentView(int layoutResID) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        super.setContentView(withTitleBar(root, getLayoutInflater().inflate(layoutResID, root, false)));
    }

    /**
     * Puts the title bar above the view, which takes the rest of the screen.
     */
    @Override
    public void setContentView(View view) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        super.setContentView(withTitleBar(root, view));
    }

    private View withTitleBar(LinearLayout root, View content) {
        root.addView(createTitleBar(), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dip(48)));
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    /**
     * Wires the title bar and builds the tips dialog; subclasses call it after setContentView and
     * then find their own views.
     */
    protected void setupViews() {
        mLeftBtn.setOnClickListener(this);
        mRightBtn.setOnClickListener(this);
        createTipsDialog();
    }

    protected void setBtnText(int leftResId, int rightResId) {
        mLeftBtn.setText(leftResId);
        mRightBtn.setText(rightResId);
    }

    /**
     * Takes View.VISIBLE, View.INVISIBLE or View.GONE for each button.
     */
    protected void setBtnVisibility(int leftVisibility, int rightVisibility) {
        mLeftBtn.setVisibility(leftVisibility);
        mRightBtn.setVisibility(rightVisibility);
    }

    protected void setTitleText(int resId) {
        mTitleText.setText(resId);
    }

    protected void setTitleText(String title) {
        mTitleText.setText(title);
    }

    /**
     * Hook for the left button of the title bar; the base does nothing.
     */
    protected void onLeftBtnClick() {
    }

    /**
     * Hook for the right button of the title bar; the base does nothing.
     */
    protected void onRightBtnClick() {
    }

    @Override
    public void onClick(View v) {
        if (v == mLeftBtn) {
            onLeftBtnClick();
        } else if (v == mRightBtn) {
            onRightBtnClick();
        }
    }

    protected void setTipsDialogTitle(int resId) {
        mTipsTitle.setText(resId);
    }

    protected void setTipsDialogMessage(String message) {
        mTipsMessage.setText(message);
    }

    protected Button getTipsDialogLeftButton() {
        return mTipsLeftBtn;
    }

    protected Button getTipsDialogRightButton() {
        return mTipsRightBtn;
    }

    private View createTitleBar() {
        RelativeLayout bar = new RelativeLayout(this);
        bar.setBackgroundColor(TITLE_BAR_COLOR);

        mLeftBtn = new Button(this);
        RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftParams.addRule(RelativeLayout.CENTER_VERTICAL);
        leftParams.leftMargin = dip(6);
        bar.addView(mLeftBtn, leftParams);

        mRightBtn = new Button(this);
        RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rightParams.rightMargin = dip(6);
        bar.addView(mRightBtn, rightParams);

        mTitleText = new TextView(this);
        mTitleText.setTextColor(Color.WHITE);
        mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTitleText.setSingleLine(true);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        bar.addView(mTitleText, titleParams);
        return bar;
    }

    private void createTipsDialog() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        content.setPadding(dip(16), dip(16), dip(16), dip(12));

        mTipsTitle = new TextView(this);
        mTipsTitle.setTextColor(Color.BLACK);
        mTipsTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        content.addView(mTipsTitle);

        mTipsMessage = new TextView(this);
        mTipsMessage.setTextColor(Color.DKGRAY);
        mTipsMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mTipsMessage.setPadding(0, dip(12), 0, dip(16));
        content.addView(mTipsMessage);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        mTipsLeftBtn = new Button(this);
        buttons.addView(mTipsLeftBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        mTipsRightBtn = new Button(this);
        buttons.addView(mTipsRightBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        content.addView(buttons);

        tipsDialog = new Dialog(this);
        tipsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        tipsDialog.setContentView(content);
        tipsDialog.setCanceledOnTouchOutside(true);
    }

    private int dip(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
