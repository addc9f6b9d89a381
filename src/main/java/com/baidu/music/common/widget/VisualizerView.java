/*
 * Draws a 30-column bar spectrum from a height array passed in through setHeights. Each column is
 * a solid bar rising from the bottom, topped by three stacked caps in three further colour tables.
 * The bars are sized from the view's size and screen density, using 29 gaps for the columns and 16
 * gaps in a 17-step vertical scale.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class VisualizerView extends View {

	float density;
	private int w; 
	private int h;
	/**
	 * Column width and the height of one of the 17 vertical steps, both in pixels and set during
	 * drawing.
	 */
	float w_unit;
	float h_unit;
	/**
	 * Gap between columns, two density-independent pixels wide, which also serves as the spacing
	 * between stacked caps.
	 */
	float w_paint;
	Paint mDrawPaint;
	Paint mFadePaint;
	Canvas mCanvas;
	Bitmap mCanvasBitmap;
	boolean isInit = false;
	/**
	 * Per-column colours, indexed by column 0 to 29; each table needs at least 30 entries.
	 */
	public int[] colors = new int[]{-60416, -55552, -49664, -43264,
									-37888, -29440, -20480, -12800,
									-4864, -262399, -2818301, -6357243,
									-9962743, -13438189, -16191701, -16715186,
									-16713345, -16711764, -16711714, -16711684,
									-16648449, -16521729, -16264709, -15615250,
						            -14376729, -12744216, -10653205, -7843088,
						            -5555724, -3006471};
	public int[] colors_1 = new int[]{-6747136, -6744320, -6740736, -6736896,
									-6733568, -6728448, -6723072, -6718464,
									-6713856, -6842111, -8414974, -10512125,
									-12675323, -14773749, -16412902, -16740049,
									-16738996, -16737945, -16737915, -16737897,
									-16673639, -16610919, -16482921, -16093041,
									-15310709, -14331253, -13089651, -11390576,
									-10018158, -8514667};
	  public int[] colors_2 = new int[]{-10090496, -10088448, -10086144, -10083584,
							            -10081536, -10078208, -10074624, -10071552,
							            -10068224, -10197504, -11180543, -12622334,
							            -14064636, -15441656, -16556015, -16752353,
							            -16751565, -16751035, -16751015, -16751003,
							            -16752026, -16688026, -16559004, -16299425,
							            -15843236, -15190179, -14340770, -13229728,
							            -12314782, -11269020};
	  public int[] colors_3 = new int[]{-15072768, -15072256, -15071744, -15070976,
				                        -15070464, -15069696, -15068672, -15067904,
				                        -15067136, -15066624, -15328768, -15721983,
				                        -16049663, -16443134, -16705532, -16770808,
				                        -16770803, -16770542, -16770537, -16770534,
				                        -16770790, -16771302, -16706278, -16641256,
				                        -16510952, -16380392, -16184296, -15857640,
				                        -15661543, -15400167};
	  private float[] mHeights = null;
	  private Bitmap bitmap = null;
	  private Bitmap rebitmap = null;
	  private boolean init = false;

	public VisualizerView(Context context, AttributeSet attrs, int defStyle){
		super(context,attrs,defStyle);
		getDensity();
	}
	
	public VisualizerView(Context context, AttributeSet attrs){
		super(context,attrs);
		getDensity();
	}
	
	public VisualizerView(Context context){
		super(context);
		getDensity();
	}
	
    private void getDensity(){
  	   new DisplayMetrics();
  	   density = getResources().getDisplayMetrics().density;
    }
	
	/**
	 * Only stores the reference, so the new heights appear on the next onDraw; values are
	 * fractions where 1.0 maps to 17 steps.
	 */
	public void setHeights(float[] hs){
        mHeights = hs;
	}
	
	@Override
	protected void onDraw(Canvas ca){
		super.onDraw(ca);
		if (!isInit) {
			w = getWidth();
			h = getHeight();
			// Example at density 2 in a 600×340 view: w_paint is 4, so w_unit is (600−116)/30 ≈
			// 16.13 and h_unit is (340−64)/17 ≈ 16.24.
			w_paint = 2 * density;
			w_unit = (w - w_paint * 29) / 30;
			h_unit = (h - w_paint * 16) / 17;
			mDrawPaint = new Paint();
			mDrawPaint.setStrokeWidth(w_unit);
			mDrawPaint.setAntiAlias(true);
			mFadePaint = new Paint();
			mFadePaint.setStrokeWidth(w_unit);
			mFadePaint.setColor(0xffffffff);
			mFadePaint.setAntiAlias(true);
			mFadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		}
		for (int i = 0; i < 30; i++) {
			mDrawPaint.setColor(colors[i]);
			float height = calcHeight(i);
			// The column centre is i·(w_unit+w_paint)+w_unit/2, about 28.2 px for i=1 in the
			// example above. The base bar runs from the bottom edge up to the computed height.
			ca.drawLine(i * w_unit + w_unit/2 + i * w_paint, h,
					i * w_unit + w_unit/2 + i * w_paint, h - height, mDrawPaint);
			// The first cap sits directly on the bar, with no gap, and is one step tall. The next
			// two caps each sit w_paint above the previous one, so with null heights all three
			// caps still draw at the bottom.
			mDrawPaint.setColor(colors_1[i]);
			ca.drawLine(i * w_unit + w_unit/2 + i * w_paint, h - height,
					i * w_unit + w_unit/2 + i * w_paint, h - height - h_unit, mDrawPaint);
			
			mDrawPaint.setColor(colors_2[i]);
			ca.drawLine(i * w_unit + w_unit/2 + i * w_paint, h - height - h_unit - w_paint,
					i * w_unit + w_unit/2 + i * w_paint, h - height - h_unit*2 - w_paint, mDrawPaint);
			mDrawPaint.setColor(colors_3[i]);
			ca.drawLine(i * w_unit + w_unit/2 + i * w_paint, h - height - h_unit*2 - w_paint*2,
					i * w_unit + w_unit/2 + i * w_paint, h - height - h_unit*3 - w_paint*2, mDrawPaint);
		}
	}
	
	public int rand_color() {
		return (int) (Math.random() * 255);
	}
	
    /**
     * Truncates the fraction to whole steps, and each step adds one step height plus one gap. For
     * example, 0.5 becomes 8 steps, which is 8·(16.24+4)−1 ≈ 160.9 px. A non-null array must have
     * at least 30 entries.
     */
    public float calcHeight(int i){
		float res = 0;
		if (mHeights == null) {
			return res = 0.0f;
		}
		int h = (int) (mHeights[i] * 17);
		res = h_unit * h + w_paint * h - 1;
    	return res;
    }
}
