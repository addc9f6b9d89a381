/*
 * A playlist cell that positions its three children itself: an image filling the whole cell, a
 * play button in the bottom-right corner at its measured size, and a line along the bottom edge at
 * full width. Children are found after inflation, and measuring is left to FrameLayout.
 */
package com.baidu.music.common.widget.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ixderex.mp3.oemc.android.R;

public class PlaylistCellContentLayout extends FrameLayout {

	ImageView image;
	ImageButton play;
	View bottomline;

	public PlaylistCellContentLayout(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
		image = (ImageView) findViewById(R.id.image);
		play = (ImageButton) findViewById(R.id.play);
		bottomline = findViewById(R.id.bottomline);
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Layout is skipped entirely if any child is missing, and also when the bounds have not
		// changed.
		if (image == null || play == null || bottomline == null) {
			return;
		}
		if (!changed) {
			return;
		}

		image.layout(0, 0, r - l, b - t);

		// Coordinates are local to the cell; a 200 by 200 cell with a 48 by 48 button places it at
		// 152, 152 to 200, 200.
		play.layout(r - l - play.getMeasuredWidth(),
				b - t - play.getMeasuredHeight(), r - l, b - t);

		// The line's top uses its layout-params height directly rather than its measured height.
		bottomline.layout(0, b - t - bottomline.getLayoutParams().height,
				r - l, b - t);
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
