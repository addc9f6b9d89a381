/*
 * Builds a settings row with a name label, an optional tip and an optional icon. The name comes
 * from index 0 of the onlineSinger styleable. Callers show the tip with setTip and switch the icon
 * with showIcon and hideIcon, so the row starts in whatever visibility the layout gives it.
 */
package com.baidu.music.ui.online.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixderex.mp3.oemc.android.R;

public class SettingItemView extends RelativeLayout {
    private final static String TAG="SettingItemView";
    /**
     *  context for this view
     */
    private Context mContext = null;

    /**
     * xml to View
     */
    private LayoutInflater mInflater = null;


    private TextView mName;
    private TextView mTip;

    private ImageView mIcon;
    /**
     * name
     */
    private String name ;




    public SettingItemView(Context context) {
        this(context ,null);
    }

    public SettingItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.onlineSinger);
        name = a.getString(0);
        a.recycle();
        initView();
    }


    public void initView(){
        mInflater = LayoutInflater.from(mContext);
        View iconView = mInflater.inflate(R.layout.ui_setting_line_item, this, true);
        mName=(TextView)iconView.findViewById(R.id.item_name);
        mName.setText(name);

        // The tip and icon are kept in fields so that the setters below can change them after
        // inflation.
        mTip = (TextView)iconView.findViewById(R.id.item_tip);
        mIcon = (ImageView)iconView.findViewById(R.id.item_icon);

    }

    /**
     * Every call makes the tip visible, even for an empty string, and there is no method that
     * hides it again.
     */
    public void setTip(String tip) {
        mTip.setText(tip);
        mTip.setVisibility(View.VISIBLE);
    }
    public void showIcon(){
        mIcon.setVisibility(View.VISIBLE);
    }

    public void hideIcon() {
        // GONE removes the icon from layout, so the row's other children can take its space.
        mIcon.setVisibility(View.GONE);
    }


}
