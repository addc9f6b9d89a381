package com.baidu.music.ui.online.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.music.common.widget.ClipView;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

/**
 * Guide overlay that cuts a circle around a screen point and places text below and to the right of
 * it. Tapping the circle or the cancel button closes it.
 */
public class FavGuideDialog extends Dialog {
	private RelativeLayout mFavGuideButton;
	private ClipView mFavGuideCircleView;
	private LinearLayout mFavGuideTextView;
	private TextView mItalicTextView1;
	private TextView mItalicTextView2;
	int circleCenterX = 100;
	int circleCenterY = 100;
	int circleRadius = 100;
	Context context;
    public FavGuideDialog(Context context) {
		super(context,R.style.DialogWithoutDimEnabled);
		this.context=context;
	}
    /**
     * The theme argument is not used. Every constructor applies the same style.
     */
    public FavGuideDialog(Context context,int theme) {
		super(context,R.style.DialogWithoutDimEnabled);
		this.context=context;
	}
    /**
     * wOfI and hOfI are the circle center in pixels. The other constructors leave it at 100, 100.
     */
    public FavGuideDialog(Context context, int wOfI,int hOfI,int radius) {
		super(context,R.style.DialogWithoutDimEnabled);
		this.context=context;
		circleCenterX = wOfI;
		circleCenterY = hOfI;
		circleRadius = radius;
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_fav_guide_layout);
        mFavGuideButton = (RelativeLayout)findViewById(R.id.fav_guide_cancelbutton);
        mFavGuideCircleView = (ClipView)findViewById(R.id.fav_guide);
        mFavGuideTextView = (LinearLayout)findViewById(R.id.fav_guide_text);
        mItalicTextView1 = (TextView)findViewById(R.id.fav_guide_text_italic1);
        mItalicTextView2 = (TextView)findViewById(R.id.fav_guide_text_italic2);
        mItalicTextView1.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
        mItalicTextView2.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
        mFavGuideButton.setOnClickListener(dismissClickListener);
        mFavGuideCircleView.setOnClickListener(dismissClickListener);
        // Must run after the views are looked up above; before onCreate the view fields are still
        // null.
        reDrawCircle(circleCenterX,circleCenterY,circleRadius);
    }
    
    View.OnClickListener dismissClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            dismiss();
            
        }
    };
    
    /**
     * r is not used. The radius is the view's own, or a seventh of the screen width when the view
     * reports 0; for example, 1080 px gives 154.
     */
    public void reDrawCircle(int wOfI,int hOfI,int r) {
        WindowManager wm = (WindowManager) TingApplication.getAppContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        
        int cr = 0;
        cr = mFavGuideCircleView.getCircleR();
        if (cr == 0) {
            cr = screenWidth / 7;
        }
        mFavGuideCircleView.reDrawCircle(wOfI, hOfI, cr);
        
        RelativeLayout.LayoutParams llop3 = (RelativeLayout.LayoutParams)mFavGuideTextView.getLayoutParams();
        // The text is offset from the center by cr*sin(45 degrees)+5 on both axes, so cr 154
        // gives about 154*0.707+5 ≈ 113 px.
        llop3.topMargin= (int) (hOfI+cr*Math.sin(Math.toRadians(45))+5);
        llop3.leftMargin = (int) (wOfI + cr*Math.sin(Math.toRadians(45))+5);
        mFavGuideTextView.setLayoutParams(llop3);
        
        int hOfF = (int) TingApplication.getAppContext().getResources().getDimension(R.dimen.oneh_dip);
        int hOfI3 = llop3.topMargin+hOfF;
        // Hides the cancel button when the text top plus two oneh_dip heights would pass the
        // screen bottom.
        if(screenHeight-hOfF<hOfI3){
            mFavGuideButton.setVisibility(View.GONE);
        }
    }
}
