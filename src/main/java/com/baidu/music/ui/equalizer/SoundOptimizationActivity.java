/*
 * A sound-effect settings screen with preset buttons, a surround dial, a replay gain switch and a
 * reset button, persisted through PreferencesController and applied through
 * MusicPlayServiceController. Every control first calls openEqualizerView when effects are
 * switched off, so using any of them turns effects back on. Moving the dial only updates
 * mCurrentSurroundLevel and mCurrentSurroundAngle through onDialPositionChanged; the values are
 * saved and applied on touch-up. Touch-down on the dial makes EqualizerScrollView stop
 * intercepting, and touch-up or a press on any preset button restores it. onCreate must obtain the
 * preferences before initView, because every init step reads them.
 */
package com.baidu.music.ui.equalizer;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.ResizableImageView;
import com.baidu.music.common.widget.clickwheel.ClickWheel;
import com.baidu.music.common.widget.clickwheel.WheelModel;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.BaseMusicActicity;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.HashMap;

/**
 * 定制声效dialog
 * 
 */
public class SoundOptimizationActivity extends BaseMusicActicity implements
		WheelModel.Listener {

	private ToggleButton mToggleButton;
	/**
	 * Maps each preset number to its button. It is also used to find the button to highlight from
	 * the stored level and to compare a clicked button against the current selection.
	 */
	HashMap<Integer, ResizableImageView> ImageButtonMap = new HashMap<Integer, ResizableImageView>();
	/**
	 * The highlighted button, or null when the stored level has no matching key; only this button
	 * gets the highlight background.
	 */
	private ResizableImageView mCurrentSelectedImageButton;

	private ClickWheel mWheel;
	EqualizerScrollView mScrollView;
	private View mSurroundLayout;
	private View mOffView;
	private ImageButton mBackButton;
	private LinearLayout mReplayGainLayout;
	private ImageView mReplayGainButton;
	private int mReplayGainButtonResId_on;
	private int mReplayGainButtonResId_off;
	/**
	 * The latest dial level and angle, seeded from preferences in onCreate, updated as the dial
	 * moves and written back to preferences only on touch-up.
	 */
	private int mCurrentSurroundLevel = 0;
	private int mCurrentSurroundAngle = 0;
	private PreferencesController mPreferencesController;
	private Button mResetButton;
	private ClickWheel.mTouchUpListener mTouchUplistener = new ClickWheel.mTouchUpListener() {

		@Override
		public void onTouchUp() {
			// Any surround change first re-enables effects, as the other controls do.
			if (!mPreferencesController.isEqualizerEnabled()) {
				openEqualizerView(true);
			}
			mPreferencesController.setSurroundEffectLevel(mCurrentSurroundLevel);
			mPreferencesController.setSurroundEffectAngle(mCurrentSurroundAngle);
			AudioManager audiomanage = (AudioManager) TingApplication
					.getAppContext().getSystemService(
							Context.AUDIO_SERVICE);
			// The level is always saved, but it is passed to the service only when a wired headset
			// is on. The 19 passed as the step count is the same divisor that
			// EqualizerController.getSurroundLevel uses.
			if (audiomanage.isWiredHeadsetOn()) {
				MusicPlayServiceController.setSurroundLevel(
						mCurrentSurroundLevel, 19);
			} else {
				ToastUtils.showShortToast(TingApplication.getAppContext(),
						"环绕音效仅在耳机模式下生效");
			}
			// Gives touch interception back to the scroll view once the dial is released.
			mScrollView.setSurroundTouch(false);

		}

		@Override
		public void onTouchDown() {
			// Stops the scroll view from taking the drag, so the dial can rotate.
			mScrollView.setSurroundTouch(true);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Any Throwable while inflating or wiring the layout, including errors, leads to
		// TingApplication.gc() and closes the screen.
		try {
			mPreferencesController = PreferencesController
					.getPreferences(SoundOptimizationActivity.this);
			setContentView(R.layout.sound_optimization_layout);
			initView();
			mCurrentSurroundLevel = mPreferencesController
					.getSurroundEffectLevel();
			mCurrentSurroundAngle = mPreferencesController
					.getSurroundEffectAngle();

		} catch (Throwable e) {
			TingApplication.gc();
			finish();
		}
	}

	/**
	 * initTitleView must run first because it sets mToggleButton and mScrollView, which the
	 * listeners set up in the later steps use.
	 */
	private void initView() {
		initTitleView();
		initEQView();
		initSurroundView();
		initReplayGainView();
		initResetButton();
		mOffView = findViewById(R.id.off_view);
		// Only the disabled case is handled here; when effects are enabled, the overlay keeps the
		// visibility it has in the layout.
		if (!mPreferencesController.isEqualizerEnabled()) {
			mOffView.setVisibility(View.VISIBLE);
		}
	}

	private void initTitleView() {
		mBackButton = (ImageButton) findViewById(R.id.title_bar_left);
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SoundOptimizationActivity.this.finish();
			}
		});

		mToggleButton = (ToggleButton) findViewById(R.id.equalizer_toggle_button);
		mToggleButton.setChecked(mPreferencesController.isEqualizerEnabled());
		mToggleButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Switching persists the flag, turns every effect in the service on or
						// off, and shows or hides the off overlay.
						mPreferencesController.enaleEqualizer(isChecked);
						MusicPlayServiceController.enableAllEffect(isChecked);
						mOffView.setVisibility(isChecked ? (View.GONE)
								: (View.VISIBLE));

					}
				});
		mScrollView = (EqualizerScrollView) findViewById(R.id.scrollview);
	}

	/**
	 * Keeps the preference, the toggle, the service and the overlay in step. setChecked also fires
	 * the toggle's listener when the state changes, which repeats the same updates.
	 */
	private void openEqualizerView(boolean isChecked) {
		mPreferencesController.enaleEqualizer(isChecked);
		mToggleButton.setChecked(isChecked);
		MusicPlayServiceController.enableAllEffect(isChecked);
		mOffView.setVisibility(isChecked ? (View.GONE) : (View.VISIBLE));
	}

	private void initEQView() {
		// Keys are the preset numbers passed to useEQpreset and stored as the equalizer level; -1
		// is automatic.
		ImageButtonMap.put(0,
				(ResizableImageView) findViewById(com.viewpagerindicator.R.id.none));

		ImageButtonMap.put(1,
				(ResizableImageView) findViewById(R.id.popular));

		ImageButtonMap.put(2,
				(ResizableImageView) findViewById(R.id.rock));

		ImageButtonMap.put(3,
				(ResizableImageView) findViewById(R.id.classic));

		ImageButtonMap.put(4,
				(ResizableImageView) findViewById(R.id.jazz));

		ImageButtonMap.put(7,
				(ResizableImageView) findViewById(R.id.dancing));

		ImageButtonMap.put(5,
				(ResizableImageView) findViewById(R.id.folk));

		ImageButtonMap.put(6,
				(ResizableImageView) findViewById(R.id.voice));

		ImageButtonMap.put(8,
				(ResizableImageView) findViewById(R.id.treble_boost));

		ImageButtonMap.put(9,
				(ResizableImageView) findViewById(R.id.subwoofer));

		// 自动匹配按钮
		ImageButtonMap
				.put(-1,
						(ResizableImageView) findViewById(R.id.automaticall));
		// 自定义按钮
		ImageButtonMap.put(EqualizerConfig.CUSTOM,
				(ResizableImageView) findViewById(R.id.custom));

		// 高亮显示上次选择的按钮
		mCurrentSelectedImageButton = ImageButtonMap
				.get(mPreferencesController.getEqulaizerLevel());
		// A stored level with no key in the map leaves nothing highlighted.
		if (mCurrentSelectedImageButton != null) {
			setImagebuttonHighLightBackground(mCurrentSelectedImageButton);
		}

		// Each listener captures its own final key, so each button applies its own preset.
		for (final int key : ImageButtonMap.keySet()) {
			ImageButtonMap.get(key).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!mPreferencesController.isEqualizerEnabled()) {
						openEqualizerView(true);
					}
					// Picking a different button moves the highlight and applies that preset.
					// Pressing the button that is already selected does nothing, except the custom
					// button, which applies again and reopens the editor.
					if (mCurrentSelectedImageButton == null
							|| mCurrentSelectedImageButton != ImageButtonMap
									.get(key)) {
						if (mCurrentSelectedImageButton != null) {
							resetImagebuttonBackground(mCurrentSelectedImageButton);
						}
						mCurrentSelectedImageButton = ImageButtonMap.get(key);
						setImagebuttonHighLightBackground(mCurrentSelectedImageButton);
					} else if (key != EqualizerConfig.CUSTOM) {
						return;
					}
					// Only the custom key is written to preferences in this listener; other
					// presets are only sent to the service.
					MusicPlayServiceController.useEQpreset(key);

					switch (key) {
					case EqualizerConfig.CUSTOM:
						mPreferencesController
								.setEqulaizerLevel(EqualizerConfig.CUSTOM);
						Intent intent = new Intent(
								SoundOptimizationActivity.this,
								CustomSoundEffectActivity.class);
						startActivity(intent);
						break;
					}
				}
			});
			// A press on any preset clears the surround flag so the scroll view intercepts again,
			// and returning false lets the click still be handled.
			ImageButtonMap.get(key).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent ev) {
					switch (ev.getAction()) {

					case MotionEvent.ACTION_DOWN: {
						mScrollView.setSurroundTouch(false);
						break;
					}
					}
					return false;
				}
			});
		}

	}

	private void initSurroundView() {
		mWheel = (ClickWheel) findViewById(R.id.wheel);
		mSurroundLayout = findViewById(R.id.surround_layout);
		// Registering this activity as the model listener routes dial movement to
		// onDialPositionChanged, while the touch-up listener commits the values.
		mWheel.getModel().addListener(this);
		mWheel.setTouchUpListener(mTouchUplistener);
		// Makes the surround area square at about half the screen width; see resetSize.
		resetSize(mSurroundLayout);
	}

	private void initReplayGainView() {
		mReplayGainButton = (ImageView) findViewById(R.id.sound_effect);
		mReplayGainLayout = (LinearLayout) findViewById(R.id.replaygain_layout);
		setRepalyGainButtonView(mPreferencesController.isEqualizerEnabled());
		mReplayGainButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mPreferencesController.isEqualizerEnabled()) {
					openEqualizerView(true);
				}
				// The old state is read first, and the preference, the icon and effect 9 all take
				// its inverse.
				boolean enable = mPreferencesController.isReplayGainEnabled();
				mPreferencesController.enaleReplayGainEffect(!enable);

				if (!enable) {
					mReplayGainButton
							.setImageResource(R.drawable.bt_soundeffect_replaygain_on);
				} else {
					mReplayGainButton
							.setImageResource(R.drawable.bt_soundeffect_replaygain_off);
				}
				// effect type 9: replay gain
				MusicPlayServiceController.enableEffect(
						9, !enable);
			}
		});
		resetSize(mReplayGainButton);
	}

	private void initResetButton() {
		mResetButton = (Button) findViewById(R.id.reset_button);
		mResetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reset restores fixed defaults: automatic preset -1, dial angle 135, surround
				// level 19 of 19 steps and replay gain on. It then moves the highlight to the
				// automatic button and applies all three to the service.
				if (!mPreferencesController.isEqualizerEnabled()) {
					openEqualizerView(true);
				}
				mPreferencesController
						.setEqulaizerLevel(-1);
				mPreferencesController
						.setSurroundEffectAngle(135);
				mPreferencesController
						.setSurroundEffectLevel(19);
				mPreferencesController.enaleReplayGainEffect(true);

				if (mCurrentSelectedImageButton != ImageButtonMap
								.get(-1)) {
					if (mCurrentSelectedImageButton != null) {
						resetImagebuttonBackground(mCurrentSelectedImageButton);
					}
					mCurrentSelectedImageButton = ImageButtonMap
							.get(-1);
					setImagebuttonHighLightBackground(mCurrentSelectedImageButton);
				}
				mWheel.resetSurroundButton(135);
				mReplayGainButton
						.setImageResource(R.drawable.bt_soundeffect_replaygain_on);
				MusicPlayServiceController
						.useEQpreset(-1);
				// Unlike the dial's touch-up, the reset applies surround without checking for a
				// wired headset.
				MusicPlayServiceController
						.setSurroundLevel(19, 19);
				MusicPlayServiceController.enableEffect(
						9, true);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mWheel stays null if onCreate failed before initView; in that case there is nothing to
		// release.
		if (mWheel != null) {
			mWheel.release();
		}
	}

	@Override
	public void onDialPositionChanged(WheelModel sender, int nicksChanged) {
		// Only records the dial position; nothing is saved or applied until the dial's touch-up.
		mCurrentSurroundLevel = sender.getCurrentLevel();
		mCurrentSurroundAngle = sender.getCurrentNick();
	}

	private void setImagebuttonHighLightBackground(ResizableImageView view) {
		view.setBackgroundDrawable(this.getResources().getDrawable(
				R.drawable.bt_soundeffect_equallizerunit_hl));
	}

	private void resetImagebuttonBackground(ResizableImageView view) {
		view.setBackgroundDrawable(this.getResources().getDrawable(
				R.drawable.bg_equalizer_icon));
	}

	/**
	 * Makes the view a square of half the screen width minus twice the margin. For example, a
	 * 720-pixel-wide screen with a 20-pixel margin gives 360 - 40 = 320 on each side.
	 */
	public void resetSize(View view) {
		WindowManager wm = (WindowManager) TingApplication.getAppContext()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int defMargin = (int) TingApplication.getAppContext().getResources()
				.getDimension(R.dimen.ten_dip);
		// 此处计算图片的宽度： 屏幕宽度/2 - defMargin*2
		int imagevieWidth = (width / 2 - defMargin * 2);
		// 此处计算图片的高度：imagevieWidth
		int imagevieHeight = imagevieWidth;
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = imagevieHeight;
		params.width = imagevieWidth;
		view.setLayoutParams(params);
		view.invalidate();
	}

	/**
	 * The icon follows the stored replay gain preference.
	 */
	private void setRepalyGainButtonView(boolean isCustom) {
		mReplayGainButtonResId_on = R.drawable.bt_soundeffect_replaygain_on;
		mReplayGainButtonResId_off = R.drawable.bt_soundeffect_replaygain_off;

		if (mPreferencesController.isReplayGainEnabled() == true) {
			mReplayGainButton.setImageResource(mReplayGainButtonResId_on);
		} else {
			mReplayGainButton.setImageResource(mReplayGainButtonResId_off);
		}
	}
}
