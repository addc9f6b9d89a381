/*
 * Shows a small tip popup built from an inflated layout, either the caller's layout id or
 * R.layout.popup_tip, below an anchor view or at given coordinates. The constructor patches the
 * window's scroll listener, inflates the root view and sets it as content, then binds clicks. Any
 * click on the root or one of its direct children dismisses the popup and hands the clicked view's
 * id to the OnTipClickListener. setTipText and setPicStyle change the inflated root in place.
 */
package com.baidu.music.common.widget.popup;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.music.common.utils.LogUtil;
import com.ixderex.mp3.oemc.android.R;

import java.lang.reflect.Field;

public class PopupTip extends PopupWindows {

    private final static String TAG = PopupTip.class.getSimpleName();

    private LayoutInflater mInflater;
    private ViewGroup mRootView;
    private OnTipClickListener mTipClickListener;

    public PopupTip(Context context) {
        this(context, 0);
    }

    /**
     * A layout id of 0 or below, as the one-argument constructor passes, falls back to
     * R.layout.popup_tip. The order matters: doCompatible reads mWindow, so it follows
     * super(context), and inflation must come before bindClick, which only attaches handlers to
     * the root that is set at that moment.
     */
    public PopupTip(Context context, int layout) {
        super(context);
        doCompatible();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layout > 0) {
            setRootViewId(layout);
        } else {
            setRootViewId(R.layout.popup_tip);
        }
        bindClick();
    }

    // Before API 14 the scroll listener of PopupWindow may run after the anchor is gone;
    // wrap it so it only runs while an anchor is set.
    private void doCompatible() {
        LogUtil.d(TAG, "doCompatible, sdk version=" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT < 14) {
            try {
                // If either field is missing, getDeclaredField throws, the catch prints the trace,
                // and the window keeps its own listener.
                Field fAnchor = PopupWindow.class.getDeclaredField("mAnchor");
                fAnchor.setAccessible(true);
                Field listenerField = PopupWindow.class
                        .getDeclaredField("mOnScrollChangedListener");
                listenerField.setAccessible(true);
                final ViewTreeObserver.OnScrollChangedListener originalListener = (ViewTreeObserver.OnScrollChangedListener) listenerField
                        .get(mWindow);
                ViewTreeObserver.OnScrollChangedListener newListener = new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        try {
                            // The anchor is read on every scroll event, so the check sees its
                            // current value rather than the value at construction.
                            View mAnchor = (View) fAnchor.get(mWindow);
                            if (mAnchor != null) {
                                originalListener.onScrollChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                listenerField.set(mWindow, newListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setRootViewId(int id) {
        // Inflating with a null parent drops any layout params from the XML root, so WRAP_CONTENT
        // params are set by hand before the view becomes the content.
        mRootView = (ViewGroup) mInflater.inflate(id, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mRootView.setLayoutParams(params);
        setContentView(mRootView);
    }

    @Override
    protected void onSetParams(PopupWindow window) {
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void show(View anchor, boolean outsideTouchable) {
        LogUtil.d(TAG, "show, outsideTouchable=" + outsideTouchable);

        prepare();

        mWindow.setAnimationStyle(R.style.AnimationFade);
        mWindow.setOutsideTouchable(outsideTouchable);
        // Focus follows the same flag, so when outside touches are off the popup also leaves key
        // focus with the window behind it.
        mWindow.setFocusable(outsideTouchable);
        mWindow.setTouchable(true);
        LogUtil.d(TAG, "show, visible=" + anchor.isShown() + "|" + anchor.getVisibility());
        mWindow.showAsDropDown(anchor);
    }

    public void show(View anchor) {
        show(anchor, true);
    }

    public void showAtPosition(View anchor, boolean outsideTouchable, int xPos, int yPos) {
        LogUtil.d(TAG, "showAtPosition, pos=" + xPos + "|" + yPos);

        prepare();

        mWindow.setAnimationStyle(R.style.AnimationFade);
        mWindow.setOutsideTouchable(outsideTouchable);
        mWindow.setFocusable(outsideTouchable);
        mWindow.setTouchable(true);
        
        LogUtil.d(TAG, "showAtPosition, visible=" + anchor.isShown() + "|" + anchor.getVisibility());
        // With NO_GRAVITY, xPos and yPos are offsets from the top-left of the window that holds
        // the anchor; the anchor only supplies the window token, not the position.
        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }

    public void showAtPosition(View anchor, int xPos, int yPos) {
        showAtPosition(anchor, true, xPos, yPos);
    }

    /**
     * 设置提示文字内容
     */
    public void setTipText(String text){
        // Null or empty text leaves the current text as it is. A custom layout must contain a
        // TextView with id popup_tip_text, or findViewById returns null here.
        if(text != null && text.length() > 0){
            TextView mTextView = (TextView)mRootView.findViewById(R.id.popup_tip_text);
            mTextView.setText(text);
        }
    }
    
    /**
     * 设置提示背景图片Resource ID
     */
    public void setPicStyle(int resId){
        if(mRootView != null){
            mRootView.setBackgroundResource(resId);
        }
    }
    
    public void setOnTipClickListener(OnTipClickListener listener) {
        mTipClickListener = listener;
    }

    private void bindClick() {
        if (null != mRootView) {
            mRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doClickCallback(v);
                }
            });
            
            // Only direct children get handlers. A tapped child consumes the click, so its own id,
            // not the root's, is reported. A root replaced later through setRootViewId gets no
            // handlers.
            for (int i = 0; i < mRootView.getChildCount(); i++) {
                View view = mRootView.getChildAt(i);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doClickCallback(v);
                    }
                });
            }
        }
    }

    private void doClickCallback(View v) {
        // The popup is dismissed before the listener runs, so the listener always sees it already
        // closed.
        dismiss();

        if (mTipClickListener != null) {
            mTipClickListener.onTipClick(v.getId());
        }
    }

    public interface OnTipClickListener {
        public void onTipClick(int id);
    }
}
