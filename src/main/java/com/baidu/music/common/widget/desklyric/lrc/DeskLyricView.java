/*
 * Draws a two-row desktop lyric strip with a karaoke-style highlight that sweeps across the
 * current line. The constructor reads the colour and font-size preferences, and setTextSize and
 * setColor rebuild the pixel size, view height and shaders. A caller sets the line array with
 * setTexts and then feeds playback progress through setCurrentIndex. That method picks the two
 * visible lines, computes the highlighted width and requests a redraw; onDraw positions, shadows
 * and clips the text from that shared state. When the decoder resets, decodeAllData wraps each
 * decoded sentence into display rows of at most the measured width.
 */
package com.baidu.music.common.widget.desklyric.lrc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.TextView;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.model.LyricDecodingInfo;
import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 桌面歌词显示控件
 */
public class DeskLyricView extends TextView {

	private static final String TAG = "DeskLyricView";
	private Paint paint;

	/**
	 * Indexed by curIndex in setCurrentIndex, so it must be set before progress updates arrive.
	 */
	private String[] mTexts;// 需要显示的内容数组

	public static final int TEXTSIZE_MIN = 12;
	public static final int TEXTSIZE_MAX = 20;
	/**
	 * Holds pixels once setTextSize has run, even though the preference value is in dip.
	 */
	private int textSize = 17;// 字体大小
	private int defaultColor = 0xffff00cd;// 正常颜色
	private int curIndex;// 当前行索引
	private Shader shaderBase;// 正常颜色
	private Shader shaderHigh;// 渐变颜色,卡拉OK渐变
	private Shader shaderShadow;// 阴影颜色

	/**
	 * Pixel width of the current line that is highlighted, computed in setCurrentIndex and used as
	 * the clip width in onDraw.
	 */
	private long currentWidth;// 当前高亮区域的宽度
	private long textWidth;
	private long mCurDurent;
	/**
	 * Horizontal draw origins: x_1 is the upper row when the index is odd or the current line when
	 * even, x_2 is the current line on the lower row, and x2 is the next line on the lower row.
	 */
	private float x_1, x_2, x2;// 刚开始的位置X起点

	private String text = "";// 高亮字符
	private String text2 = "";// 下一句的字符
	private LRC mLrc;// 歌词信息

	private int dipTextSize;
	
	public DeskLyricView(Context context, AttributeSet attrs) {
		super(context, attrs);
		try {
			mDefaultText = getResources().getString(R.string.slogan);
			setWidth(-1);
			paint = new Paint();
			paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			paint.setAntiAlias(true);
			paint.setFakeBoldText(true);

			// Any colour name not matched below leaves the pink default in place.
			String colorStr = PreferencesController.getInstance()
					.getDeskLyricColor();
			if (colorStr.equals("pink")) {
				defaultColor = 0xffff00cd;
			} else if (colorStr.equals("orange")) {
				defaultColor = 0xffff6600;
			} else if (colorStr.equals("green")) {
				defaultColor = 0xff01cc00;
			} else if (colorStr.equals("blue")) {
				defaultColor = 0xff0166ff;
			} else if (colorStr.equals("pruple")) {
				defaultColor = 0xff6601ff;
			}

			textSize = PreferencesController.getInstance()
					.getDeskLyricFontSize();
			setTextSize(textSize);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 设置歌词信息
	 * @param lrc
	 */
	public void setLrc(LRC lrc) {
		this.mLrc = lrc;
	}

	/**
	 * 获取歌词信息对象
	 */
	public LRC getLrc() {
		return this.mLrc;
	}

	/**
	 * 获取当前设置的字体大小dip值
	 * @return
	 */
	public int getCurrentDipTextSize() {
		return dipTextSize;
	}

	/**
	 * 设置歌词文字显示的大小
	 * @param size 大小dip
	 */
	public void setTextSize(int size) {
		
		this.dipTextSize = size;
		// Converts dip to pixels, e.g. 17 dip at density 2 gives 34 px and a view height of
		// 34*2+20 = 88.
		this.textSize = (int) (size * getResources().getDisplayMetrics().density);
		
		// 设置高度
		setHeight(textSize * 2 + 20);

		// 设置文字大小
		paint.setTextSize(textSize);

		//设置颜色
		setColor(defaultColor);

		// 缓冲重绘
		postInvalidate();
	}
	

	public float getTextSize() {
		return textSize;
	}

	/**
	 * 设置需要显示的歌词
	 * @param texts
	 */
	public void setTexts(String[] texts) {
		mTexts = texts;
	}

	/**
	 * 设置高亮文字颜色
	 * 
	 * @param color
	 */
	public void setColor(int color) {
		defaultColor = color;
		// Start and end colours are equal, so each gradient paints a solid colour; its span of
		// textSize*2+10 reaches the baseline of the lower row.
		shaderHigh = new LinearGradient(0, 0, 0, textSize * 2 + 10, color,
				color, Shader.TileMode.MIRROR);
		shaderBase = new LinearGradient(0, 0, 0, textSize * 2 + 10,
				Color.WHITE, Color.WHITE, Shader.TileMode.MIRROR);// 正常文字白色
		shaderShadow = new LinearGradient(0, 0, 0, textSize * 2 + 10, Color.rgb(
				0, 0, 0), Color.rgb(0, 0, 0), Shader.TileMode.CLAMP);
		postInvalidate();
	}

	private String mDefaultText;

	/**
	 * 如果文件不存在或格式错误，显示提示文本
	 * 
	 * @param text
	 *            要显示的字符
	 */
	public void setNoLyricText(String text) {
		mDefaultText = text;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			float rightw = getWidth();

			// Static mode covers a missing lyric, a lyric flagged static, and one with no timed
			// words; it shows only the default text.
			if ((mLrc != null && mLrc.isStatic) || mLrc == null
					|| mLrc.LRC_time.length <= 0 || mLrc.LRC_word.length <= 0) { // 静态歌词

				String showText = mDefaultText;
				int x = (int) ((rightw - paint.measureText(showText)) / 2);
				// Centres the text horizontally and puts its baseline half a text height above the
				// bottom edge.
				int y = getHeight() - textSize / 2;
				paint.setShader(shaderShadow);
				// The black copy is drawn one pixel down-right first so the white text lands on
				// top of it.
				canvas.drawText(showText, x + 1, y + 1, paint);
				paint.setShader(shaderBase);

				canvas.drawText(showText, x, y, paint);

			} else {

				float w = paint.measureText(text);
				float w2 = paint.measureText(text2);

				// The current line alternates rows: an even index puts it on top, left-aligned,
				// with the next line below; an odd index puts it on the bottom, right-aligned,
				// with the other line above.
				if (curIndex % 2 == 0) {

					// The lower line is right-aligned when it fits, otherwise it starts at the
					// left edge.
					if (w2 > rightw) {
						x2 = 0;
					} else {
						x2 = rightw - w2;
					}
					if (w > rightw) {

						if (currentWidth >= (rightw * 0.8)) {

							if ((rightw * 0.2) <= (w - currentWidth)) {
								x_1 = -(float) (currentWidth - (rightw * 0.8));
							} else {
								x_1 = -(w - rightw);

							}
						} else {

							x_1 = 0;
						}
					} else {
						x_1 = 0;
					}

					paint.setShader(shaderShadow);

					drawShadow(text, x_1, textSize, canvas);
					drawShadow(text2, x2, textSize * 2 + 10, canvas);

					// On the last line, text2 holds the previous line, which has already been
					// sung, so it is drawn fully highlighted.
					if (curIndex == mTexts.length - 1) {
						paint.setShader(shaderHigh);
						canvas.drawText(text2, x2, textSize * 2 + 10, paint);
						paint.setShader(shaderBase);
						canvas.drawText(text, x_1, textSize, paint);
					} else {
						paint.setShader(shaderBase);
						canvas.drawText(text2, x2, textSize * 2 + 10, paint);
						canvas.drawText(text, x_1, textSize, paint);
					}
				} else {
					x_1 = 0;
					if (w > rightw) {
						if (currentWidth >= (rightw * 0.8)) {
							if ((rightw * 0.2) <= (w - currentWidth)) {
								x_2 = -(float) (currentWidth - (rightw * 0.8));
							} else {
								x_2 = -(w - rightw);
							}
						} else {
							if (w > rightw) {
								x_2 = 0;
							} else {
								x_2 = rightw - w;
							}
						}
					} else {
						// A line that fits is right-aligned on the lower row.
						if (w > rightw) {
							x_2 = 0;
						} else {
							x_2 = rightw - w;
						}
					}

					paint.setShader(shaderShadow);

					// All shadows go down before any coloured text so no outline covers a
					// neighbouring row.
					drawShadow(text2, x_1, textSize, canvas);
					drawShadow(text, x_2, textSize * 2 + 10, canvas);

					if (curIndex == mTexts.length - 1) {
						paint.setShader(shaderHigh);
						canvas.drawText(text2, x_1, textSize, paint);

						paint.setShader(shaderBase);
						canvas.drawText(text, x_2, textSize * 2 + 10, paint);
					} else {
						paint.setShader(shaderBase);
						canvas.drawText(text2, x_1, textSize, paint);
						canvas.drawText(text, x_2, textSize * 2 + 10, paint);
					}
				}

				// The highlight is the same text redrawn in shaderHigh over the base colour,
				// clipped to currentWidth from the line's start.
				paint.setShader(shaderHigh);

				canvas.save();
				if (curIndex % 2 == 0) {
					canvas.clipRect(x_1, 0, x_1 + currentWidth, getHeight());
					canvas.drawText(text, x_1, textSize, paint);
				} else {
					// The clip starts at textSize+10 so only the lower row receives the highlight.
					canvas.clipRect(x_2, textSize + 10, x_2 + currentWidth,
							getHeight());
					canvas.drawText(text, x_2, textSize * 2 + 10, paint);
				}

				canvas.restore();

			}

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * 绘制阴影字体
	 */
	private void drawShadow(String text, float x, float y, Canvas canvas) {
		// Four diagonal one-pixel copies form an outline around the text instead of a single drop
		// shadow.
		canvas.drawText(text, x + 1, y + 1, paint);
		canvas.drawText(text, x + 1, y - 1, paint);
		canvas.drawText(text, x - 1, y + 1, paint);
		canvas.drawText(text, x - 1, y - 1, paint);
	}

	/**
	 * While false, setCurrentIndex ignores progress updates; locker serialises this flag with
	 * those updates.
	 */
	private boolean invaildate = true;
	private Object locker = new Object();

	public void setInvaildate(boolean flag) {
		synchronized (locker) {
			invaildate = flag;
		}
	}

	/**
	 * 设置歌词进度
	 * 
	 * @param index
	 *            行数
	 * @param durent
	 *            当前行时长
	 * @param curPostion
	 *            当前播放位置
	 * @param curStartTIme
	 *            当前行开始时间
	 */
	public void setCurrentIndex(final int index, long durent, long curPostion,
			long curStartTIme) {

		synchronized (locker) {
			if (!invaildate) {
				return;
			}

			try {
				curIndex = index;
                // The last line has no following line, so its neighbour row shows the line before
                // it.
                if (curIndex == mTexts.length - 1) {
                	text = mTexts[curIndex];
					// A one-line lyric has no line before it, so the second row gets the dots.
					text2 = curIndex > 0 ? mTexts[curIndex - 1] : "";
                } else {
                	text = mTexts[curIndex];
					text2 = mTexts[curIndex + 1];
                }
                // Empty lines become dots so the row still has width to draw and highlight.
                if(StringUtils.isEmpty(text)){
                	text="· · · · · ·";
                }
                if(StringUtils.isEmpty(text2)){
                	text2="· · · · · ·";
                }
				textWidth = (long) paint.measureText(text);
				// The last line keeps the previous line's duration rather than the one passed in.
				if (curIndex != (mTexts.length - 1)) {
	                mCurDurent = durent;
	            }
				// curPostion is divided by 1000 before subtracting the start, e.g. (5000000/1000 -
				// 4000) * 200 / 2000 = 100 px for a 200 px line; with a zero duration the previous
				// width is kept.
				if (mCurDurent != 0) {
					currentWidth = (((curPostion / 1000) - curStartTIme) * textWidth)
							/ mCurDurent;
				}
				postInvalidate();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
	
	private LyricDecodingInfo mLyricDecoder;
	private float mVisibleWidth;
    /**
     * Key is the decoder's sentence index, value is the display rows that sentence was wrapped
     * into.
     */
    private SparseArray<List<LyricDataSentence>> mSentencesDataByDecodeIndex;// 按解码索引存储的子句
    private List<LyricDataSentence> mSentencesData;//歌词一个显示的行
	
	/**
	 * 获取歌词解码对象
	 * @return
	 */
	public LyricDecodingInfo getLyricDecoder() {
		return mLyricDecoder;
	}
	
	/**
	 * 设置歌词解码对象 
	 * @param mLyricDecoder
	 */
	public void setLyricDecoder(LyricDecodingInfo mLyricDecoder) {
		this.mLyricDecoder = mLyricDecoder;
		// Every decoder reset rebuilds the wrapped rows from the decoder's current sentences.
		this.mLyricDecoder.setOnLryicResetListener(new LyricDecodingInfo.OnLyricResetListener(){

			@Override
			public void onReset() {
				decodeAllData();
			}});
	}

    /**
     * 解析歌词数据文件（转换为当前歌词内容）
     */
    private void decodeAllData(){
    	// Rebuilds both row collections, assigning each wrapped piece its own time slice so rows
    	// can be highlighted independently.
    	LogUtil.i(TAG, "mVisibleWidth = "+mVisibleWidth);
    	if(mLyricDecoder == null || mLyricDecoder.getLines() == 0){
    		return;
    	}
    	// Works on a copy because wrapped pieces are spliced into this list while iterating.
    	List<String> sentences = new ArrayList<String>();
    	sentences.addAll(mLyricDecoder.mSentencesList);
    	String text;
    	if(mSentencesData != null){
    		mSentencesData.clear();
    		mSentencesData = null;
    	}
    	if(mSentencesDataByDecodeIndex != null){
    		mSentencesDataByDecodeIndex.clear();
    		mSentencesDataByDecodeIndex = null;
    	}
    	mSentencesData = new ArrayList<LyricDataSentence>();
    	mSentencesDataByDecodeIndex = new SparseArray<List<LyricDataSentence>>();
    	
    	int decodeIndex = 0;
    	for (int i = 0; i < sentences.size(); i++) {
    		text = sentences.get(i);
    		
    		List<String> breakWords = breakText(text, mVisibleWidth, paint);
    		LogUtil.i(TAG, "原歌词["+i+"]："+text);
    		List<LyricDataSentence> useForDecodeIndexValue = new ArrayList<LyricDataSentence>();
    		
    		int breakRows = breakWords.size();
    		// A sentence that fits keeps the decoder's own start, end and duration.
    		if (breakWords == null || breakRows <= 1) {// 不需要分隔
    			LyricDataSentence lyricDataSentence = new LyricDataSentence();
    			lyricDataSentence.mDecoderIndex = decodeIndex;
    			lyricDataSentence.mShowListIndex = i;
    			lyricDataSentence.mDecoderCount = 1;
    			lyricDataSentence.mStartTime = mLyricDecoder.getSentenceStartTime(decodeIndex);
    			lyricDataSentence.mEndTime = mLyricDecoder.getSentenceEndTime(decodeIndex);
    			lyricDataSentence.mDuration = mLyricDecoder.getSentenceDuration(decodeIndex);
    			lyricDataSentence.mLyricText = text;
    			LogUtil.i(TAG, "子句["+i+"] ===> "+lyricDataSentence.toString());
    			mSentencesData.add(lyricDataSentence);
    			useForDecodeIndexValue.add(lyricDataSentence);
    		} else {// 每行内容太多，需要分隔
    			// Pieces share the sentence start and are chained: each starts one unit after the
    			// previous piece ends, with a duration from the decoder based on the piece's
    			// character count.
    			long startTime = mLyricDecoder.getSentenceStartTime(decodeIndex);
    			for (int j = 0; j < breakWords.size(); j++) {
    				String childSentence = breakWords.get(j);
    				int length = childSentence.length();
    				long duration = mLyricDecoder.getChildSentenceDuration(decodeIndex, length);
    				LyricDataSentence lyricDataSentence = new LyricDataSentence();
        			lyricDataSentence.mDecoderIndex = decodeIndex;
        			lyricDataSentence.mShowListIndex = i+j;
        			lyricDataSentence.mDecoderCount = breakRows;
        			lyricDataSentence.mStartTime = startTime;
        			lyricDataSentence.mEndTime = startTime+duration;
        			lyricDataSentence.mDuration = duration;
        			lyricDataSentence.mLyricText = childSentence;
        			LogUtil.i(TAG, "子句["+(i+j)+"]："+childSentence+" =====>"+lyricDataSentence.toString());
        			mSentencesData.add(lyricDataSentence);
        			useForDecodeIndexValue.add(lyricDataSentence);
        			startTime = lyricDataSentence.mEndTime + 1;
    			}
				// Replaces the sentence with its pieces and advances i past them, so i tracks the
				// expanded row list while decodeIndex counts original sentences.
				sentences.remove(i);
				sentences.addAll(i, breakWords);
    			i = i + breakRows - 1;
    			
    		}
    		mSentencesDataByDecodeIndex.put(decodeIndex, useForDecodeIndexValue);
    	
    		decodeIndex ++;
    	}
    	LogUtil.i(TAG, "原歌词行数 ："+mLyricDecoder.mSentencesList.size());
    	LogUtil.i(TAG, "索引存储的行数 ："+mSentencesDataByDecodeIndex.size());
    	LogUtil.i(TAG, "解码之后的行数 ："+mSentencesData.size());
    }

	private void initDynamicSize(int w,int h){
		// Width available for text after padding; it stays zero until the first measure, and
		// decodeAllData wraps against it.
		mVisibleWidth = w-this.getPaddingLeft()-this.getPaddingRight();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		initDynamicSize(getMeasuredWidth(), getMeasuredHeight());
	}
	
	/**
	 * One display row: its text, its time slice, its position in the wrapped list, and which
	 * decoder sentence it came from, including how many rows that sentence became.
	 */
	class LyricDataSentence{
		int mDecoderIndex;
		int mDecoderCount;
		long mStartTime;
		long mEndTime;
		long mDuration;
		int mShowListIndex;
		String mLyricText;
		
		@Override
		public String toString() {
			return "LyricDataSentence [mDecoderIndex=" + mDecoderIndex
					+ ", mDecoderCount=" + mDecoderCount + ", mStartTime="
					+ mStartTime + ", mEndTime=" + mEndTime + ", mDuration="
					+ mDuration + ", mShowListIndex=" + mShowListIndex
					+ ", mLyricText=" + mLyricText + "]";
		}
	}
	
	/**
	 * 断句，拆分子句
	 * @param text
	 * @param width
	 * @param paint
	 * @return
	 */
	private List<String> breakText(String text, float width, Paint paint) {
		// Splits text into pieces that each fit width, preferring to cut just before the last
		// space, comma or semicolon; e.g. if ten characters fit, "hello world again" becomes
		// "hello", " world", " again".
		List<String> result = new ArrayList<String>();
		// Counts how many leading characters fit the width, measured from the start.
		int start = paint.breakText(text, true, width, null);
		String left = text.substring(0, start);
		String right = text.substring(start);
		if(left.length() < text.length()){
			int position = getLastSplitPosition(left);
			// The cut moves back only to a separator strictly inside the piece, and the separator
			// begins the next piece.
			if(position > 0 && position < left.length()){
				left = text.substring(0,position);
				right = text.substring(position);
			}
			while (!TextUtils.isEmpty(left)) {
				result.add(left);
				if(TextUtils.isEmpty(right)){
					break;
				}
				start = paint.breakText(right, true, width, null);
				// The remainder fits in one row, so it is the final piece.
				if(start >= right.length()){
					result.add(right);
					break;
				}
				if(start <= 0){
					// A remainder that fits zero characters ends the loop.
					left = null;
				} else {
					left = right.substring(0, start);
					String rightTcm = right;
					if(start >= 0 && start < right.length()){
						right = right.substring(start);
					} else {
						right = null;
					}
					// Each new piece is re-cut at its last separator, as for the first piece.
					position = getLastSplitPosition(left);
					if(position > 0 && position < left.length()){
						left = rightTcm.substring(0,position);
						right = rightTcm.substring(position);
					}
				}
			} 
		} else {
			result.add(left);
		}
		
		return result;
	}

	private int getLastSplitPosition(String text){
		int lastPosition = -1;
		if(TextUtils.isEmpty(text)){
			return lastPosition;
		}
		int lastSpace = text.lastIndexOf(" ");
		int lastComma = text.lastIndexOf(",");
		int lastSemicolon = text.lastIndexOf(";");
		// Returns the furthest of the three separators, or -1 when none occurs.
		lastPosition = Math.max(Math.max(lastSpace, lastComma), lastSemicolon);
		return lastPosition;
	}
	
}
