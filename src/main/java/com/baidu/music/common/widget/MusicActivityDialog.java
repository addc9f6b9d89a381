/*
 * Abstract base for dialog-style activities built on one shared layout with a title, a message,
 * confirm and cancel texts, and a checkable row. onCreate hands the intent extras to
 * handleExtraBundle, sets up the window and the shared views, then calls the subclass's
 * setViewText and setClickListener in that order. Subclasses only supply the text and the click
 * handling.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.baidu.music.ui.BaseMusicActicity;
import com.ixderex.mp3.oemc.android.R;

public abstract class MusicActivityDialog extends BaseMusicActicity {
    protected Context mContext;
    /** 所有文字框 */
    protected TextView mTitleTextView, mContentTextView, mCommitTextView,
            mCancelTextView;
    protected TextView mDeletetext;
    protected CheckedTextView mCheckBoxView;
    protected View deletefilecheckLayout;
    /**
     * The launching intent's extras, or null when it carried none.
     */
    protected Bundle mExtraBundle = null;

    abstract protected void setClickListener();

    abstract protected void setViewText();

    protected void handleExtraBundle(Bundle extras) {
    }

    /**
     * Extras are handled before super.onCreate and before any view lookup. A handleExtraBundle
     * override may only store data, because every view field is still null at that point.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mExtraBundle = getIntent().getExtras();
        if (mExtraBundle != null) {
            handleExtraBundle(mExtraBundle);
        }
        super.onCreate(savedInstanceState);
        // Removing the title must come before setContentView in initView, since Android rejects
        // window features requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = this;
        initView();
        initContentView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 初始化各个component
     */
    private void initView() {
        // All subclasses share this layout, so every id looked up below must exist in it.
        setContentView(R.layout.ui_layout_delete_dialog);
        mTitleTextView = (TextView) findViewById(R.id.dialog_text_title);
        mContentTextView = (TextView) findViewById(R.id.dialog_text_message);
        mCommitTextView = (TextView) findViewById(R.id.dialog_text_save);
        mCancelTextView = (TextView) findViewById(R.id.dialog_text_cancel);
        mCheckBoxView = (CheckedTextView) findViewById(R.id.deletefilecheck);
        mDeletetext = (TextView) findViewById(R.id.deletetext);
        deletefilecheckLayout = findViewById(R.id.deletefilecheckLayout);
    }

    /**
     * 初始化主体界面
     */
    private void initContentView() {
        // setViewText runs before setClickListener, and both run after initView, so both can rely
        // on the view fields being non-null.
        setViewText();
        setClickListener();
    }
}
