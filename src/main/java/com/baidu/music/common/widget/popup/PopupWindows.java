package com.baidu.music.common.widget.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Base of the app's small popups: owns the PopupWindow, takes the content view, and closes the
 * window on a touch outside it. Subclasses size the window in onSetParams and call prepare just
 * before showing it.
 */
public class PopupWindows {

    protected Context mContext;
    protected PopupWindow mWindow;
    private View mContentView;

    public PopupWindows(Context context) {
        mContext = context;
        mWindow = new PopupWindow(context);
        mWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    mWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    public void setContentView(View view) {
        mContentView = view;
        mWindow.setContentView(view);
    }

    /** Sizes the window; by default it wraps its content. */
    protected void onSetParams(PopupWindow window) {
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Readies the window for showing. A background is needed for touches outside the window to
     * reach the touch interceptor; a transparent one leaves the content's own look.
     */
    protected void prepare() {
        mWindow.setBackgroundDrawable(new ColorDrawable(0));
        onSetParams(mWindow);
        mWindow.setTouchable(true);
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
        mWindow.setContentView(mContentView);
    }

    public void dismiss() {
        mWindow.dismiss();
    }
}
