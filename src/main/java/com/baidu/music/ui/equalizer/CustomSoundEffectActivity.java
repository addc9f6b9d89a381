/*
 * Lets the user shape ten equalizer bands, either by dragging ten vertical seekbars split across
 * two ViewPager pages or by drawing a curve on a PaintView, while a 30-bar visualizer animates
 * from player frequency data during playback. Band levels run from -1200 to 1200 and map linearly
 * to seekbar progress 0..255, and every change is sent straight to
 * MusicPlayServiceController.setEQBandLevel. Saved levels come from PreferencesController's custom
 * EQ list of decimal strings, which getPreferences loads into mPreferences before the bars are
 * initialised. A drawn curve waits in mLevelList until the OK button stores it, and finish writes
 * levels derived from mSeekValue back to the same list. A self-reposting handler message refreshes
 * the visualizer every 100 ms, and a play-state broadcast starts and stops it.
 */
package com.baidu.music.ui.equalizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.music.common.widget.PaintView;
import com.baidu.music.common.widget.VerticalSeekbar;
import com.baidu.music.common.widget.VisualizerView;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.BaseMusicActicity;
import com.ixderex.mp3.oemc.android.R;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class CustomSoundEffectActivity extends BaseMusicActicity implements View.OnClickListener,
        PaintView.onFlingCompleteListener {
    private View mFirstBarsPage;
    private View mSecondBarsPage;
    private ViewPager mPager;
    private ImageButton mEQBack;
    private ImageButton mEQFlingClose;
    private Button mEQReset;
    private Button mEQReStore;
    private Button mEQSet;
    private Button mEQFlingSetting;
    private TextView mTitleBack;
    private UnderlinePageIndicator mIndicator;
    private PaintView mPaintView;
    private VisualizerView mVisualizer;
    private TextView mFlingTips;
    private View mPaintGroup;
    private View mSimpleSetting;
    private VerticalSeekbar mBar_0;
    private VerticalSeekbar mBar_1;
    private VerticalSeekbar mBar_2;
    private VerticalSeekbar mBar_3;
    private VerticalSeekbar mBar_4;
    private VerticalSeekbar mBar_5;
    private VerticalSeekbar mBar_6;
    private VerticalSeekbar mBar_7;
    private VerticalSeekbar mBar_8;
    private VerticalSeekbar mBar_9;
    /**
     * Visualizer heights: each of the 30 mFreData values divided by 100, so 2500 becomes 25.0.
     */
    private float[] mheights = new float[30];
    private int[] mRange = new int[2];
    /**
     * Buffer that getFreqData fills with 30 frequency values on each refresh.
     */
    private int[] mFreData = new int[30];
    /**
     * Last progress (0..255) reported by onProgressChanged for band index 0..9. SavePreferences
     * converts these to levels.
     */
    private int[] mSeekValue = new int[10];
    /**
     * Saved custom list with one decimal level string per band index. It may be null or shorter
     * than ten entries, and both readers check for that.
     */
    private List<String> mPreferences = new ArrayList<String>();
    /**
     * Levels from the last completed curve. They wait here until onSave stores them, and onRestore
     * and each new fling clear them.
     */
    private List<String> mLevelList = new ArrayList<String>();
    private MusicPlayServiceController mAudioPlayer = MusicPlayServiceController.getInstance();
    public static final int MSG_REFRESH = 0;
    /**
     * MSG_REFRESH redraws and then reposts itself 100 ms later, so one sent message keeps a loop
     * running until removeMessages(MSG_REFRESH). Each extra send while a loop runs adds another
     * chain, and removeMessages stops all of them.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH:
                    refreshEQHeight();
                    Message msg_new = myHandler.obtainMessage(MSG_REFRESH);
                    myHandler.sendMessageDelayed(msg_new, 100);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void refreshEQHeight() {
        // Pulls 30 values into mFreData, scales them into mheights, and invalidates the visualizer
        // so it redraws with the new heights.
        MusicPlayServiceController.getFreqData(30, mFreData);
        for (int i = 0; i < 30; i++) {
            mheights[i] = mFreData[i] / 100.0f;
        }
        mVisualizer.setHeights(mheights);
        mVisualizer.invalidate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.equalizer_custom);
        // Runs before the bars exist. It loads mPreferences, which _initSeekBar reads later, and
        // pushes the saved levels, or zero for every band, to the player.
        InitEQBandLevel(false);
        // 自定义动态谱
        mVisualizer = (VisualizerView) findViewById(R.id.bargraph);
        // 滑条
        mIndicator = (UnderlinePageIndicator) findViewById(R.id.custom_indicator);
        mPager = (ViewPager) findViewById(R.id.viewpager);
        // 关闭
        mEQBack = (ImageButton) findViewById(R.id.eq_back);
        mEQReset = (Button) findViewById(R.id.eq_reset);
        mTitleBack = (TextView) findViewById(R.id.title_back);
        mEQBack.setOnClickListener(this);
        mEQReset.setOnClickListener(this);
        mTitleBack.setOnClickListener(this);
        // 重置
        mEQReStore = (Button) findViewById(R.id.eq_restore);
        mEQReStore.setOnClickListener(this);
        // 确定
        mEQSet = (Button) findViewById(R.id.eq_ok);
        mEQSet.setOnClickListener(this);
        // 抛物线设置
        mEQFlingSetting = (Button) findViewById(R.id.fling_setting);
        mEQFlingSetting.setOnClickListener(this);
        // 抛物线关闭
        mEQFlingClose = (ImageButton) findViewById(R.id.fling_close);
        mEQFlingClose.setOnClickListener(this);
        // 抛物线视图
        mPaintView = (PaintView) findViewById(R.id.paint_view);
        mPaintView.setonFlingListener(this);
        mFlingTips = (TextView) findViewById(R.id.fling_tips);
        mPaintGroup = findViewById(R.id.paint_layout);
        mSimpleSetting = findViewById(R.id.fling_s_tips);
        mSimpleSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSettingTips();
            }
        });
        showSettingTips();
        // The loop starts here only if music is already playing; otherwise
        // mPlayStateChangeReceiver starts it when playback begins.
        if (MusicPlayServiceController.isMusicPlaying()) {
            refreshEQHeight();
            Message msg = myHandler.obtainMessage(MSG_REFRESH);
            myHandler.sendMessage(msg);
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFirstBarsPage = inflater.inflate(R.layout.vertical_seekbar_layout, null);
        mSecondBarsPage = inflater.inflate(R.layout.vertical_seekbar_layout_2, null);
        List<View> viewList = new ArrayList<View>();
        viewList.add(mFirstBarsPage);
        viewList.add(mSecondBarsPage);
        // Must follow inflation of both pages, because the bars are looked up inside those page
        // views rather than the activity layout.
        InitSeekBar(mFirstBarsPage, mSecondBarsPage);
        mPager.setAdapter(new EQPageAdapter(viewList));
        mIndicator.setViewPager(mPager);
        mIndicator.setCurrentItem(mPager.getCurrentItem());
        mIndicator.setClickable(true);
        mIndicator.setFades(false);
        mIndicator.setSelectedColor(0xFF313131);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixderex.mp3.playing_state_changed");
        // This receiver is unregistered in onDestroy, and the two calls must stay paired.
        registerReceiver(mPlayStateChangeReceiver, intentFilter);
    }

    private void InitSeekBar(View firstPage, View secondPage) {
        // bar_1..bar_5 on the first page take bands 0..4. On the second page, bar_6..bar_9 take
        // 5..8 and bar_0 takes band 9, the same mapping onProgressChanged uses.
        mBar_1 = _initSeekBar(firstPage, R.id.bar_1, 0);
        mBar_2 = _initSeekBar(firstPage, R.id.bar_2, 1);
        mBar_3 = _initSeekBar(firstPage, R.id.bar_3, 2);
        mBar_4 = _initSeekBar(firstPage, R.id.bar_4, 3);
        mBar_5 = _initSeekBar(firstPage, R.id.bar_5, 4);

        mBar_6 = _initSeekBar(secondPage, R.id.bar_6, 5);
        mBar_7 = _initSeekBar(secondPage, R.id.bar_7, 6);
        mBar_8 = _initSeekBar(secondPage, R.id.bar_8, 7);
        mBar_9 = _initSeekBar(secondPage, R.id.bar_9, 8);
        mBar_0 = _initSeekBar(secondPage, R.id.bar_0, 9);
    }

    private VerticalSeekbar _initSeekBar(View v, int ResId, int Index) {
        VerticalSeekbar bar = (VerticalSeekbar) v.findViewById(ResId);
        bar.setOnSeekBarChangeListener(mSeekBarListener);
        int progress;
        // Converts a saved level to progress: level 0 gives 1200/2400*255 = 127.5, truncated to
        // 127; 1200 gives 255; -1200 gives 0. With no saved entry for this index, the bar starts
        // at 125.
        if (mPreferences != null && Index < mPreferences.size()) {
            // Integer.valueOf throws NumberFormatException if a stored entry is not a decimal
            // integer.
            int level = Integer.valueOf(mPreferences.get(Index));
            progress = (int) ((level + 1200) / 2400.0f * 255);
        } else {
            progress = 125;
        }
        bar.setProgressAndThumb(progress);
        bar.setOnTouchListener(mOnSeekTouchListener);
        return bar;
    }

    /**
     * On DOWN, a copy of the event is kept and the touch is consumed, so the bar does not react
     * yet. Once the finger has moved at least 15 px vertically, the kept DOWN is replayed into the
     * bar and cleared, and later events return false so the bar handles them itself. If the finger
     * lifts before reaching 15 px, the UP is consumed too, so a tap or small jitter never changes
     * the value.
     */
    private View.OnTouchListener mOnSeekTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int y = (int) event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDownEvent = MotionEvent.obtain(event);
                    mStartY = y;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (Math.abs(y - mStartY) >= 15 && mDownEvent != null) {
                        // SeekBar在竖起时候，当出现（上下阈值时）会发生多个值跳变
                        // 出现这种跳变的缘由，是SeekBar在上下边界时会出现多个ACTION_MOVE连续出现
                        v.onTouchEvent(mDownEvent);
                        mDownEvent = null;
                    }
                    if (mDownEvent != null) {
                        return true;
                    }
                    return false;
                case MotionEvent.ACTION_UP:
                    if (mDownEvent != null) {
                        return true;
                    }
                    return false;
            }
            return false;
        }
    };
    /**
     * State shared by the touch listener across one gesture. A non-null mDownEvent means the 15 px
     * threshold has not been crossed yet.
     */
    private MotionEvent mDownEvent = null;
    private int mStartY = 0;
    public SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            // band starts at 0, so a seekbar id outside the ten cases would be applied to band 0.
            int band = 0;
            switch (seekBar.getId()) {
                case R.id.bar_1:
                    mSeekValue[0] = seekBar.getProgress();
                    band = 0;
                    break;
                case R.id.bar_2:
                    mSeekValue[1] = seekBar.getProgress();
                    band = 1;
                    break;
                case R.id.bar_3:
                    mSeekValue[2] = seekBar.getProgress();
                    band = 2;
                    break;
                case R.id.bar_4:
                    mSeekValue[3] = seekBar.getProgress();
                    band = 3;
                    break;
                case R.id.bar_5:
                    mSeekValue[4] = seekBar.getProgress();
                    band = 4;
                    break;
                case R.id.bar_6:
                    mSeekValue[5] = seekBar.getProgress();
                    band = 5;
                    break;
                case R.id.bar_7:
                    mSeekValue[6] = seekBar.getProgress();
                    band = 6;
                    break;
                case R.id.bar_8:
                    mSeekValue[7] = seekBar.getProgress();
                    band = 7;
                    break;
                case R.id.bar_9:
                    mSeekValue[8] = seekBar.getProgress();
                    band = 8;
                    break;
                case R.id.bar_0:
                    mSeekValue[9] = seekBar.getProgress();
                    band = 9;
                    break;
            }
            // Progress is turned into a 0..1 fraction, so 255 becomes 1.0, which setEQBandLevel
            // maps to level 1200.
            setEQBandLevel(band, progress / 255.0f);
        }
    };

    private void setEQBandLevel(int band, float progress) {
        // Maps the fraction linearly and truncates toward zero: 0.5 gives 0, and 125/255 ≈ 0.4902
        // gives -23.53, which becomes -23.
        int level = (int) (-1200f + (1200f + 1200f) * progress);
        MusicPlayServiceController.setEQBandLevel(band, level);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.eq_back:
                onBack();
                break;
            case R.id.title_back:
                onBack();
                break;
            case R.id.fling_setting:
                onOpenFlingBroad();
                break;
            case R.id.eq_reset:
                onReset();
                break;
            case R.id.fling_close:
                onCloseFlingBroad();
                break;
            case R.id.eq_ok:
                onSave();
                break;
            case R.id.eq_restore:
                onRestore();
                break;
        }
    }

    private void onOpenFlingBroad() {
        // Shows the drawing board on a cleared canvas and disables restore until onFlingComplete
        // re-enables it with a finished curve.
        mPaintGroup.setVisibility(View.VISIBLE);
        mPaintView.resetView();
        mEQReStore.setEnabled(false);
        showFlingTips();
    }

    private void onCloseFlingBroad() {
        // Closing the board always goes through onRestore, so an unsaved curve is dropped and the
        // player goes back to the saved levels.
        mPaintGroup.setVisibility(View.GONE);
        onRestore();
    }

    private void onBack() {
        finish();
    }

    @Override
    public void finish() {
        // Every close that goes through this finish, including onBack, first stores levels derived
        // from mSeekValue as the custom list.
        SavePreferences();
        super.finish();
    }

    /**
     * Discards the drawn curve, reloads the saved list and pushes it to the player. The seekbar
     * positions are not touched here.
     */
    private void onRestore() {
        mLevelList.clear();
        mPaintView.resetView();
        InitEQBandLevel(false);
        mEQReStore.setEnabled(false);
    }

    private void onSave() {
        // Only a completed curve is stored. The bars are then re-initialised from the new list,
        // and closing the board calls onRestore, which pushes that just-saved list to the player
        // again.
        if (mLevelList.size() != 0) {
            PreferencesController.getPreferences(this).setCustomEQList(mLevelList);
            getPreferences();
            InitSeekBar(mFirstBarsPage, mSecondBarsPage);
        }
        onCloseFlingBroad();
    }

    private void onReset() {
        // The player gets level 0 on every band. The bars go to 125, the same default _initSeekBar
        // uses, which SavePreferences would turn into -23.
        InitEQBandLevel(true);
        mBar_1.setProgressAndThumb(125);
        mBar_2.setProgressAndThumb(125);
        mBar_3.setProgressAndThumb(125);
        mBar_4.setProgressAndThumb(125);
        mBar_5.setProgressAndThumb(125);

        mBar_6.setProgressAndThumb(125);
        mBar_7.setProgressAndThumb(125);
        mBar_8.setProgressAndThumb(125);
        mBar_9.setProgressAndThumb(125);
        mBar_0.setProgressAndThumb(125);
    }

    private void InitEQBandLevel(boolean reset) {
        getPreferences();
        // A null list, one with fewer than ten entries, or a reset sets all ten bands to 0.
        // Entries beyond the tenth are ignored.
        if (mPreferences == null || mPreferences.size() < 10 || reset) {
            for (int i = 0; i < 10; i++) {
                MusicPlayServiceController.setEQBandLevel(i, 0);
            }
            return;
        }
        for (int i = 0; i < 10; i++) {
            int level = Integer.valueOf(mPreferences.get(i));
            MusicPlayServiceController.setEQBandLevel(i, level);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mPlayStateChangeReceiver);
        // Removing MSG_REFRESH ends the self-reposting loop, so no refresh reaches the visualizer
        // after the activity is gone.
        myHandler.removeMessages(MSG_REFRESH);
    }

    private BroadcastReceiver mPlayStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the filter has only this one action.
            // Playback starting kicks off a refresh loop, and anything else stops it.
            if (intent.getAction().equals("com.ixderex.mp3.playing_state_changed")) {
                if (MusicPlayServiceController.isMusicPlaying()) {
                    refreshEQHeight();
                    Message msg = myHandler.obtainMessage(MSG_REFRESH);
                    myHandler.sendMessage(msg);
                } else {
                    myHandler.removeMessages(MSG_REFRESH);
                }
            }
        }
    };

    /**
     * Pager over the two pre-inflated bar pages. instantiateItem adds the same View object it
     * returns as the key, so isViewFromObject only needs an identity comparison.
     */
    public class EQPageAdapter extends PagerAdapter {
        private List<View> mListViews;

        public EQPageAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mListViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    private void SavePreferences() {
        List<String> seeklist = new ArrayList<String>();
        for (int i = 0; i < mSeekValue.length; i++) {
            // Inverse of the progress mapping, truncated toward zero: 255 gives 1200, 0 gives
            // -1200, and 200 gives 682.
            int level = (int) (-1200f + (1200f + 1200f) * (mSeekValue[i] / 255.0f));
            seeklist.add(String.valueOf(level));
        }
        PreferencesController.getPreferences(this).setCustomEQList(seeklist);
    }

    private void getPreferences() {
        mPreferences = PreferencesController.getPreferences(this).getCustomEQList();
    }

    private void showFlingTips() {
        // The tip is shown only while isFlingTipsShow returns true, and setShowFlingTips is called
        // in the same branch.
        boolean show = PreferencesController.getPreferences(this).isFlingTipsShow();
        if (show) {
            mFlingTips.setVisibility(View.VISIBLE);
            PreferencesController.getPreferences(this).setShowFlingTips();
        }
    }

    private void hideFlingTips() {
        mFlingTips.setVisibility(View.GONE);
    }

    private void showSettingTips() {
        // The setting hint follows the same pattern, keyed on isEQSettingTipsShow and
        // setEQSettingTips.
        boolean show = PreferencesController.getPreferences(this).isEQSettingTipsShow();
        if (show) {
            mSimpleSetting.setVisibility(View.VISIBLE);
            PreferencesController.getPreferences(CustomSoundEffectActivity.this).setEQSettingTips();
        }
    }

    private void hideSettingTips() {
        mSimpleSetting.setVisibility(View.GONE);
    }

    @Override
    public void onFlingComplete(float[] progress) {
        mLevelList.clear();
        for (int i = 0; i < 10; i++) {
            setEQBandLevel(i, progress[i]);
            int level = (int) (-1200f + (1200f + 1200f) * progress[i]);
            mLevelList.add(String.valueOf(level));
        }
        mEQReStore.setEnabled(true);
    }

    @Override
    public void onFlingStart() {
        hideFlingTips();
    }
}
