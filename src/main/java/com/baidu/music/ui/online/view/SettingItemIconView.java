/*
 * Builds a settings entry with an icon and a label, configured from XML through the onlineSinger
 * styleable: index 0 holds the name and index 3 the icon resource. After inflating, it fixes the
 * label width to a quarter of the screen width minus 18 dp. setIsSelect keeps the icon's selected
 * state in step with the isSelect field.
 */
package com.baidu.music.ui.online.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.music.common.utils.LogUtil;
import com.ixderex.mp3.oemc.android.R;

public class SettingItemIconView extends RelativeLayout {
    private final static String TAG="SettingItemView";
    /**
     *  context for this view
     */
    private Context mContext = null;

    /**
     * xml to View
     */
    private LayoutInflater mInflater = null;


    private View iconView;
    private TextView mName;

    private ImageView mIcon;
    /**
     * name and icon
     */
    private String name ;
    private int icon;
    boolean isSelect = false;

    private int itemHeight = 0;

    public SettingItemIconView(Context context) {
        this(context ,null);
    }

    public SettingItemIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingItemIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // When built from code, attrs is null, so the name may be absent and the icon falls back
        // to resource id 0.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.onlineSinger);
        name = a.getString(0);
        icon = a.getResourceId(3, 0);
        a.recycle();
        initView();
    }


    public void initView(){
        mInflater = LayoutInflater.from(mContext);
        iconView = mInflater.inflate(R.layout.ui_setting_icon_item, this, true);
        mName=(TextView)iconView.findViewById(R.id.item_name);
        mName.setText(name);
        mIcon = (ImageView)iconView.findViewById(R.id.item_icon);
        mIcon.setImageResource(icon);
        // initParam must run before resizeView, because itemHeight is 0 until initParam computes
        // it.
        initParam();
        resizeView();

    }

    public void setIsSelect(boolean isSelect){
        LogUtil.d(TAG, "switchSelect, name="+name+"isSelect="+isSelect+"}"+this.isSelect);
        // The icon is only touched when the requested state differs from the stored one, so
        // repeated calls with the same value do nothing.
        if(isSelect!=this.isSelect){
            mIcon.setSelected(isSelect);
            this.isSelect=isSelect;
        }
    }
    private void initParam(){
        DisplayMetrics dm = new DisplayMetrics();
        float density=getResources().getDisplayMetrics().density;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        float mWidth = wm.getDefaultDisplay().getWidth();
        int span=18;

        // At 1080 px and density 3, this gives (1080 - 54) / 4 = 256 px, truncated to an int.
        itemHeight = (int) ((mWidth - span * density ) / 4f);
        LogUtil.d(TAG, "initParam, pic height="+itemHeight);
    }

    private void resizeView(){
        // The pixel value named itemHeight is used here as the label's width.
        mName.setWidth(itemHeight);
    }


}
