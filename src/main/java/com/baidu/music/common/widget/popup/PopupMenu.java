package com.baidu.music.common.widget.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * Drop-down menu built by PopupMenuController: a row of entries, each an icon over its title,
 * shown under its anchor (or above it when the screen has no room below). A tap on an enabled
 * entry closes the menu and reports that entry to the controller; disabled entries are dimmed
 * and take no taps.
 */
public class PopupMenu extends PopupWindows {

    private static final int COLOR_BACKGROUND = 0xF0282828;
    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_TEXT_DISABLED = 0x66FFFFFF;

    private final LinearLayout mItemsLayout;

    PopupMenu(Context context, final PopupMenuController controller,
            List<PopupMenuController.MenuItem> items) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (8 * density);
        mItemsLayout = new LinearLayout(context);
        mItemsLayout.setOrientation(LinearLayout.HORIZONTAL);
        mItemsLayout.setBackgroundDrawable(new ColorDrawable(COLOR_BACKGROUND));
        mItemsLayout.setPadding(pad, pad / 2, pad, pad / 2);
        for (int i = 0; i < items.size(); i++) {
            PopupMenuController.MenuItem item = items.get(i);
            TextView view = new TextView(context);
            view.setText(item.title);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            view.setGravity(Gravity.CENTER);
            view.setPadding(pad, pad, pad, pad);
            if (item.iconRes != 0) {
                Drawable icon = context.getResources().getDrawable(item.iconRes);
                view.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            }
            view.setEnabled(item.enabled);
            view.setTextColor(item.enabled ? COLOR_TEXT : COLOR_TEXT_DISABLED);
            if (item.enabled) {
                final int position = i;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        controller.onItemSelected(position);
                    }
                });
            }
            mItemsLayout.addView(view, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        setContentView(mItemsLayout);
    }

    @Override
    protected void onSetParams(PopupWindow window) {
        window.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** The entries' row, one child per entry in the order they were added. */
    ViewGroup getItemsLayout() {
        return mItemsLayout;
    }

    public void show(View anchor) {
        prepare();
        mItemsLayout.measure(View.MeasureSpec.makeMeasureSpec(
                anchor.getRootView().getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int menuHeight = mItemsLayout.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
        if (location[1] + anchor.getHeight() + menuHeight > screenHeight) {
            // No room below the anchor: open upwards over it.
            mWindow.showAsDropDown(anchor, 0, -(anchor.getHeight() + menuHeight));
        } else {
            mWindow.showAsDropDown(anchor);
        }
    }
}
