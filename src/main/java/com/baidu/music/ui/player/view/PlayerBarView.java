/*
 * Builds the player's bottom control bar: a progress seek bar on top and a row of mode, previous,
 * play, next and equalizer buttons over a background panel. The constructor styles the buttons,
 * loads the icons for each mode and equalizer state, and gives the buttons ids. onLayout places
 * them in one row. setPlayMode, refreshEqButton, refreshPlayStatus and refreshProgress update them
 * from the caller's player state, and the getters hand the controls out so listeners can be
 * attached.
 */
package com.baidu.music.ui.player.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

import com.baidu.music.common.widget.PlayerPlayButton;
import com.baidu.music.common.widget.PlayerSeekBar;
import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.R;

public class PlayerBarView  extends BaseFrameLayout{
	
	
	   public PlayerBarView(Context context) {
	        // The fields are declared further down, but their initializers run before this body
	        // and after super(context), so the buttons already exist and getContext() is valid.
	        super(context);
	        mMode.setBackgroundColor(0x0);
	        mPre.setBackgroundColor(0x0);
	        mNext.setBackgroundColor(0x0);
	        mEq.setBackgroundColor(0x0);
	        
	        mPre.setImageDrawable(getResources().getDrawable(R.drawable.bt_playing_prev));
	        mNext.setImageDrawable(getResources().getDrawable(R.drawable.bt_playing_next));
	        // Both equalizer icons are kept so refreshEqButton can swap them without reloading.
	        mEqClose = getResources().getDrawable(R.drawable.bt_playing_eq);
	        mEqOpen = getResources().getDrawable(R.drawable.bt_playing_eq_open);
	        mEq.setImageDrawable(mEqClose);
	        mPan.setBackgroundColor(0xfff2f4f5);
	        
	        mCycle = getResources().getDrawable(R.drawable.bt_playing_mode_cycle);
	        mOrder = getResources().getDrawable(R.drawable.bt_playing_mode_order);
	        mSingleCycle = getResources().getDrawable(R.drawable.bt_playing_mode_singlecycle);
	        mShuffle = getResources().getDrawable(R.drawable.bt_playing_mode_shuffle);

	        this.addView(mPan); // 加上背景
	        this.addView(mMode);
	        this.addView(mPre);
	        this.addView(mPlay);
	        this.addView(mNext);
	        this.addView(mEq);
	        this.addView(mSeekBar);
	        
	        addId();
	    }
	
	   
	   void addId(){
		   // Fixed ids let the buttons be looked up by id; the seek bar gets none.
		   mMode.setId(R.id.play_mode_new);
		   mPre.setId(R.id.play_pre_new);
		   mNext.setId(R.id.play_next_new);
		   
		   mPlay.setId(R.id.play_or_pause_new);
		   
		   mEq.setId(R.id.option_eq_new);
	   }
	   

		private View mPan = new View(getContext());

		/**
		 * Seek bar height, in units multiplied by density.
		 */
		public static final float SEEKBAR_HEIGHT = 18;
		public PlayerSeekBar mSeekBar = new PlayerSeekBar(getContext());

		private ImageButton mMode = new ImageButton(getContext());
		private ImageButton mPre = new ImageButton(getContext());
		private PlayerPlayButton mPlay = new PlayerPlayButton(getContext());
		private ImageButton mNext = new ImageButton(getContext());
		private ImageButton mEq = new ImageButton(getContext());

		private Drawable mEqClose;
		private Drawable mEqOpen;

		private Drawable mCycle;
		private Drawable mOrder;
		private Drawable mSingleCycle;
		private Drawable mShuffle;
		
		   @Override
		    protected void onLayout(boolean changed, int left, int top, int right,
		            int bottom) {
			   	final int width = this.getWidth();
		        final int seekBarHeight = (int)(12 * density);
		        // Buttons are vertically centered in the height below a 12-unit top band.
		        final int height = this.getHeight() - seekBarHeight;
		        
		        
		        final int playWidth = (int)(70 * density);
		        final int playHeight = playWidth;
		        final int playLeft = (width - playWidth) / 2;
		        final int playTop = (height - playHeight) / 2 + seekBarHeight;
		        
		        final int btnWidth = (int)(48 * density);
		        final int btnHeight = btnWidth;
		        // Spacing is the width left after the play button and four side buttons, divided
		        // by six. At density 1 and width 360, mag is (360-70-192)/6 = 16, which puts mode
		        // at 16-64, previous at 80-128, play at 145-215, next at 231-279 and equalizer at
		        // 295-343.
		        final int mag = (this.getWidth() - playWidth - btnWidth *4 ) / 6;
		        // With a height of 100 at density 1, the side buttons sit at top 32 and the play
		        // button at top 21.
		        final int btnTop = (height - btnHeight) / 2 + seekBarHeight;
		        // 滚动条单独布局
		        mSeekBar.layout(0, 0, width, (int)(SEEKBAR_HEIGHT*density));
		        

		        // The panel starts 8 units down, so the strip above it gets no background from
		        // this view.
		        mPan.layout(0, (int)(8 * density), this.getWidth(), this.getHeight());
		        mMode.layout(mag, btnTop, mag + btnWidth, btnTop + btnHeight);
		        // Each side button is placed from its left neighbour's right edge, so these layout
		        // calls must keep this order.
		        mPre.layout(mMode.getRight() + mag, btnTop, mMode.getRight()
		                + mag + btnWidth, btnTop + btnHeight);
		        
		        mPlay.layout(playLeft, playTop, playLeft + playWidth, playTop
		                + playHeight);
		        mNext.layout(mPlay.getRight() + mag, btnTop, mPlay.getRight()
		                + mag + btnWidth, btnTop + btnHeight);
		        mEq.layout(mNext.getRight() + mag, btnTop, mNext.getRight() + mag
		                + btnWidth, btnTop + btnHeight);
		    }

		    public void refreshPlayStatus(int status) {
		        mPlay.updateStatus(status);
		    }

		    public void refreshProgress(long current, long download, long total) {
		        int position = 0;
		        if (total > 0) {
		            // Progress uses a 0 to 10000 scale: 30000 of 120000 gives 2500. A total of
		            // zero or less leaves it at 0.
		            position = (int) (current * 10000 / total);
		        }

		        // The download value is multiplied by 100 for the secondary progress.
		        int secondProgress = (int) download * 100;

		        mSeekBar.setProgress(position);

		        mSeekBar.setSecondProgress(secondProgress);
		    }
		    
		    //获取时间
		    public static String getTimeString(long time) {
		        String ret = null;
		        if (time <= 0) {
		            ret = "00:00";
		            return ret;
		        }
		        // Milliseconds are rounded to the nearest second, so 125600 becomes 126 and gives
		        // "02:06". Minutes are not folded into hours, so 3600000 gives "60:00", and zero
		        // or negative time returns "00:00".
		        time = (int) (time + 500) / 1000;
		        int minute = (int) (time) / 60;
		        ret = "" + minute;
		        if (minute < 10) {
		            ret = "0" + minute;
		        }
		        int second = (int) (time) % 60;
		        if (second < 10) {
		            ret +=":0" + second;
		        } else {
		            ret += ":" + second;
		        }
		        return ret;
		    }

		    

		    public PlayerSeekBar getPlayerSeekBar() {
		        return mSeekBar;
		    }

		    public PlayerPlayButton getPlayButton() {
		        return mPlay;
		    }

		    public ImageButton getPreButton() {
		        return mPre;
		    }

		    public ImageButton getNextButton() {
		        return mNext;
		    }

		    public ImageButton getModeButton() {
		        return mMode;
		    }

		    public ImageButton getEqButton() {
		        return mEq;
		    }

		    public void setPlayMode(int mode) {
		        // Modes 1 to 4 select the order, cycle, single-cycle and shuffle icons, and any
		        // other value keeps the current icon. The mode button has no icon until this is
		        // first called with one of them.
		        if (mode == 1) { // 顺序播放
		            mMode.setImageDrawable(mOrder);

		        } else if (mode == 3) {
		            mMode.setImageDrawable(mSingleCycle);
		        } else if (mode == 2) {
		            mMode.setImageDrawable(mCycle);
		        } else if (mode == 4) {
		            mMode.setImageDrawable(mShuffle);
		        }
		    }
		    
		    public void refreshEqButton(){
		    	// Reads the equalizer setting from preferences on each call; call it after that
		    	// setting changes.
		    	PreferencesController controller = PreferencesController.getInstance();
		    	if(controller.isEqualizerEnabled()){
		    		mEq.setImageDrawable(mEqOpen);
		    	}else{
		    		mEq.setImageDrawable(mEqClose);

		    	}
		    }
	
}
