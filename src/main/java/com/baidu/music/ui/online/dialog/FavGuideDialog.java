/*
 * Shows a guide dialog that cuts a circle out of a ClipView around a given screen point and places
 * the guide text diagonally below and to the right of it. The constructors only store the center
 * and radius; onCreate inflates the layout, makes both the cancel button and the circle view
 * dismiss the dialog, and then calls reDrawCircle with the stored center. reDrawCircle uses the
 * views found in onCreate, so it can only run after the dialog has been created.
 */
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
    public FavGuideDialog(Context context,int theme) {
		super(context,R.style.DialogWithoutDimEnabled);
		this.context=context;
	}
    /**
     * centerX and centerY are the circle center in pixels. The other constructors leave it at
     * 100, 100.
     */
    public FavGuideDialog(Context context, int centerX,int centerY,int radius) {
		super(context,R.style.DialogWithoutDimEnabled);
		this.context=context;
		circleCenterX = centerX;
		circleCenterY = centerY;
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
        reDrawCircle(circleCenterX,circleCenterY,circleRadius);
    }
    
    /**
     * Field initializers run before any constructor body, so this listener already exists when
     * onCreate attaches it.
     */
    View.OnClickListener dismissClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            dismiss();
            
        }
    };
    
    /**
     * The radius comes from the ClipView's current value, or one seventh of the screen width when
     * that value is 0; a 1080 px wide screen gives 1080 / 7 = 154.
     */
    public void reDrawCircle(int centerX,int centerY,int r) {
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
        mFavGuideCircleView.reDrawCircle(centerX, centerY, cr);
        
        RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams)mFavGuideTextView.getLayoutParams();
        // The text is offset from the center by cr*sin(45 degrees)+5 on both axes, so cr 154
        // gives about 154*0.707+5 ≈ 113 px.
        textParams.topMargin= (int) (centerY+cr*Math.sin(Math.toRadians(45))+5);
        textParams.leftMargin = (int) (centerX + cr*Math.sin(Math.toRadians(45))+5);
        mFavGuideTextView.setLayoutParams(textParams);
        
        // The cancel button is hidden when the text top plus this dimension lies within that same
        // dimension of the screen bottom; with a 1920 px screen and a 300 px dimension, it hides
        // once topMargin exceeds 1920 - 600 = 1320.
        int oneHundredDip = (int) TingApplication.getAppContext().getResources()
                .getDimension(R.dimen.oneh_dip);
        int textTopPlus100Dp = textParams.topMargin+oneHundredDip;
        if(screenHeight-oneHundredDip<textTopPlus100Dp){
            mFavGuideButton.setVisibility(View.GONE);
        }
    }
}
