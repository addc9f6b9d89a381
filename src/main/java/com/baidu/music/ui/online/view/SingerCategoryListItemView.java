/*
 * Builds a clickable entry for one singer category, configured in XML through the onlineSinger
 * styleable. Index 0 holds the name, index 1 the area and index 2 the sex. A tap on the entrance
 * container opens OnlineSingerCategoryListFragment with these three values through the hosting
 * UIMain.
 */
package com.baidu.music.ui.online.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.music.common.config.Constants;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.online.OnlineSingerCategoryListFragment;
import com.ixderex.mp3.oemc.android.R;

public class SingerCategoryListItemView extends RelativeLayout {
    private final static String TAG="SingerCategoryListItemView";
    /**
     *  context for this view
     */
    private Context mContext = null;

    /**
     * xml to View
     */
    private LayoutInflater mInflater = null;

    private ViewGroup mEntranceView;
    private TextView mName;

    /**
     * name, area and sex of the category
     */
    private String name ;
    private Integer area;
    private Integer sex;

    public SingerCategoryListItemView(Context context) {
        this(context ,null);
    }

    public SingerCategoryListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SingerCategoryListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.onlineSinger);
        name = a.getString(0);
        // Missing area or sex attributes fall back to the ALL constants, so the category then
        // covers every area or both sexes.
        area = a.getInt(1, Constants.ONLINE_SINGER.AREA.ALL);
        sex = a.getInt(2, Constants.ONLINE_SINGER.SEX.ALL);
        a.recycle();
        initView();
    }


    public void initView(){
        mInflater = LayoutInflater.from(mContext);
        View view = mInflater.inflate(R.layout.online_singer_index_category_list_item, this, true);
        mName=(TextView)view.findViewById(R.id.singer_category_list_item_name);
        mName.setText(name);
        mEntranceView = (ViewGroup) view.findViewById(R.id.singer_category_entrance_container);
        // Only the entrance container is clickable, not the whole view, so taps elsewhere in the
        // row do nothing.
        mEntranceView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast below requires the view's context to be the UIMain activity, and the
                // fragment is built from the values read in the constructor.
                Fragment f = OnlineSingerCategoryListFragment.newInstance(name, area, sex);
                ((UIMain)mContext).onShow(f, true, null);
            }
        });
    }

}
