/*
 * Collects a tip's settings (text, background, position, timeout, outside touch, always-show) and
 * applies them to a lazily created PopupTip on each showPopup call, so settings made after a show
 * take effect on the next call. Clicks on the tip come back through onTipClick and go on to the
 * Callback. The no-argument Handler binds to the Looper of the thread that creates the controller,
 * and it closes the popup when the delayed message arrives.
 */
package com.baidu.music.common.widget.popup;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.baidu.music.common.utils.LogUtil;

public final class PopupTipController implements PopupTip.OnTipClickListener {

    private Callback mCallback;
    private Context mContext;
    private PopupTip mPopup;

    private int autoDismissTime = 0;
    private String tipText = null;
    private int picResId = 0;
    private int xPos = -1, yPos = -1;
    private boolean outsideTouchable = true;
    private boolean isAlwaysShow = false;
    private int layout;

    private final static String TAG = PopupTipController.class.getSimpleName();

    public PopupTipController(Context context, Callback callback) {
        this(context, callback, 0);
    }

    public PopupTipController(Context context, Callback callback, int layout) {
        mContext = context;
        mCallback = callback;
        this.layout = layout;
    }

    /**
     * 弹框消失时间，如果＜＝0就不消失，直到按任何键才消失
     * 
     * @param autoDismissTime
     *            时间间隔
     */
    public void setAutoDismissTime(int autoDismissTime) {
        this.autoDismissTime = autoDismissTime;
    }

    /**
     * 设置提示文字内容
     */
    public void setTipText(String text) {
        this.tipText = text;
    }

    /**
     * 设置提示背景图片Resource ID
     */
    public void setPicStyle(int resId) {
        picResId = resId;
    }

    /**
     * 设置弹框位置
     */
    public void setPos(int xPos, int yPos) {
        this.xPos = xPos;
        this.yPos = yPos;
    }

    /**
     * 设置 点击屏幕其他地方是否消失，直到按任何键才消失
     */
    public void setOutsideTouchable(boolean outsideTouchable) {
        this.outsideTouchable = outsideTouchable;
    }

    /**
     * 外围调用 是否每次都要显示，这个适合首次进入 需要显示
     */
    public void setIsShow(boolean isShow) {
        this.isAlwaysShow = isShow;
    }

    public void showPopup(View anchor) {
        if (anchor == null) {
            return;
        }

        // The popup is built on the first call and then reused, so layout only matters then. Text
        // and background from earlier calls stay on it unless they are overwritten.
        if (mPopup == null) {
            mPopup = new PopupTip(mContext, layout);
        }

        mPopup.setOnTipClickListener(this);

        if (this.tipText != null) {
            mPopup.setTipText(this.tipText);
        }

        if (this.picResId > 0) {
            mPopup.setPicStyle(this.picResId);
        }

        boolean isShow;
        // Unless always-show is set, the tip appears only when anchor.isShown() is true, that is,
        // when the anchor and all its ancestors are visible and attached.
        if (isAlwaysShow) {
            isShow = true;
        } else {
            isShow = anchor.isShown();
            LogUtil.d(TAG, "showPopup, isShow=" + isShow);
        }
        if (isShow) {
            // Coordinates are used only if at least one of them is positive. The default (-1, -1)
            // or (0, 0) shows the tip below the anchor, while setPos(0, 120) shows it at (0, 120).
            if (xPos <= 0 && yPos <= 0) {
                mPopup.show(anchor, outsideTouchable);
            } else {
                mPopup.showAtPosition(anchor, outsideTouchable, xPos, yPos);
            }

            // Any pending dismiss from an earlier show is cancelled first, so only the newest
            // timer can close the popup. The delay is in milliseconds: 3000 closes the popup after
            // three seconds.
            tipHandler.removeMessages(0);
            if (autoDismissTime > 0) {
                tipHandler.sendEmptyMessageDelayed(0, autoDismissTime);
            }
        }

    }

    /**
     * 关闭弹框
     */
    public void dismissPopup() {
        LogUtil.d(TAG, "dismissPopup, mPopup=" + mPopup);
        if (mPopup != null) {
            mPopup.dismiss();
        }
    }

    @Override
    public void onTipClick(int id) {
        if (mCallback != null) {
            mCallback.onPopupSelected(id);
        }
    }

    public interface Callback {
        public void onPopupSelected(int id);
    }

    // dismisses the popup when the auto dismiss time has passed
    final Handler tipHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "dismiss after 5s, mPopup=" + mPopup);
            mPopup.dismiss();
        }
    };
}
