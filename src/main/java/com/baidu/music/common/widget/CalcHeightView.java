/*
 * LinearLayout subclass that adds no behavior of its own; each of its three constructors passes
 * straight through to the superclass.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CalcHeightView extends LinearLayout {
	public CalcHeightView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CalcHeightView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CalcHeightView(Context context){
		super(context);
	}
	
}
