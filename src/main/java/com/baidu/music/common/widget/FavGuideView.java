/*
 * Full-screen guide overlay that inflates its own layout into itself and styles two text lines in
 * monospace italic. It hides itself when either its cancel button or the overlay is tapped.
 * reDrawCircle places the highlight hole of the inner ClipView and moves the text block to just
 * below and right of that circle. The context must be an Activity, because its layout inflater is
 * used.
 */
package com.baidu.music.common.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixderex.mp3.oemc.android.R;

/**
 * 收藏引导页
 *
 */
public class FavGuideView extends RelativeLayout {
	Context mContext;
	private ClipView mFavGuideCircleView;
	private LinearLayout mFavGuideTextView;
	private RelativeLayout mFavGuideButton;
	private TextView mItalicTextView1;
	private TextView mItalicTextView2;
	
	public FavGuideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setContentView();
	}
	
	private void setContentView() {  
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
    			LayoutParams.FILL_PARENT,
    			LayoutParams.FILL_PARENT);
        LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
        // The layout is inflated with no parent, so the params given to addView at the end decide
        // its size, and it fills this view.
        RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.online_fav_guide_layout,
                null);
       
        mFavGuideButton = (RelativeLayout)layout.findViewById(R.id.fav_guide_cancelbutton);
        mFavGuideCircleView = (ClipView)layout.findViewById(R.id.fav_guide);
        mFavGuideTextView = (LinearLayout)layout.findViewById(R.id.fav_guide_text);
        mItalicTextView1 = (TextView)layout.findViewById(R.id.fav_guide_text_italic1);
        mItalicTextView2 = (TextView)layout.findViewById(R.id.fav_guide_text_italic2);
        
        mItalicTextView1.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
        mItalicTextView2.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
        
        mFavGuideButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// GONE takes the overlay out of layout as well as out of sight. Nothing in this
				// class makes it visible again.
				FavGuideView.this.setVisibility(View.GONE);
			}});
        
        FavGuideView.this.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				FavGuideView.this.setVisibility(View.GONE);
			}});
        
        this.addView(layout, params);
    }  
	
	public void reDrawCircle(int x, int y, int r) {
        mFavGuideCircleView.reDrawCircle(x, y, r);
        
        RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) mFavGuideTextView.getLayoutParams();  
        // Math.sin takes radians, so 45 degrees is converted first, giving sin ≈ 0.707. With
        // x=100, y=300, r=100 this gives leftMargin 175 and topMargin 375.
        p1.topMargin = (int) (y + r*Math.sin(Math.toRadians(45)) + 5);
        // Both margins add the same offset, r times sin 45° plus 5. This puts the text box's
        // corner on the circle's lower-right diagonal, just outside the rim.
        p1.leftMargin = (int) (x + r*Math.sin(Math.toRadians(45)) + 5);
        mFavGuideTextView.setLayoutParams(p1); 
    }
}
