/*
 * Provides the lock, previous, play/pause, next and settings buttons of the floating lyric window.
 * Once inflated, it wires the child buttons to onClick, which sends playback actions to the
 * IMusicPlayService given by setMusicService and shows or hides the panel given by setSettingView.
 * The lock state is kept in PreferencesController and reread to pick the lock icon on inflation
 * and on every setVisibility call. refresh posts its icon update to the view's message queue, so
 * callers off the UI thread can use it.
 */
package com.baidu.music.common.widget.desklyric.lrc;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.logic.service.IMusicPlayService;
import com.ixderex.mp3.oemc.android.R;

public class DeskLyricControlView extends LinearLayout implements View.OnClickListener {

	private ImageButton mLock;
	private ImageButton mPre;
	private ImageButton mPlay;
	private ImageButton mNext;
	private ImageButton mSet;
	private View mSetting;
	private IMusicPlayService mPlayService;

	private Drawable mPlayDrawable;
	private Drawable mPauseDrawable;
	private Drawable mLockedDrawable;
	private Drawable mLockDrawable;

	public DeskLyricControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The four icons are loaded once here, so the click handlers and refresh only swap
		// references.
		mPlayDrawable = getResources().getDrawable(
				R.drawable.bt_notificationbar_play);
		mPauseDrawable = getResources().getDrawable(
				R.drawable.bt_notificationbar_pause);
		mLockedDrawable = getResources().getDrawable(
				R.drawable.bt_desktoplyrics_lock_nor);
		mLockDrawable = getResources().getDrawable(
				R.drawable.bt_desktoplyrics_open_nor);
	}

	public void setSettingView(View view) {
		mSetting = view;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// A single try covers every lookup: if a child id is missing, the cast or
		// setOnClickListener throws, the remaining buttons stay unwired, and the failure is only
		// printed.
		try {
			mLock = (ImageButton) findViewById(R.id.lock);
			mPre = (ImageButton) findViewById(R.id.pre);
			mPlay = (ImageButton) findViewById(R.id.play);
			mNext = (ImageButton) findViewById(R.id.next);
			mSet = (ImageButton) findViewById(R.id.set);

			// Starts with the play icon; refresh swaps in the pause icon once the service reports
			// playing.
			mPlay.setImageDrawable(mPlayDrawable);

			mLock.setOnClickListener(this);
			mPre.setOnClickListener(this);
			mPlay.setOnClickListener(this);
			mNext.setOnClickListener(this);
			mSet.setOnClickListener(this);

			boolean isLock = PreferencesController.getInstance()
					.isLockDeskLyric();
			if (isLock) {
				mLock.setImageDrawable(mLockedDrawable);
			} else {
				mLock.setImageDrawable(mLockDrawable);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also refreshes the lock icon from the saved lock state.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// mLock is still null if this runs before onFinishInflate; the catch absorbs that case.
		try {
			boolean isLock = PreferencesController.getInstance()
					.isLockDeskLyric();
			if (isLock) {
				mLock.setImageDrawable(mLockedDrawable);
			} else {
				mLock.setImageDrawable(mLockDrawable);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pre:
			pre();
			break;
		case R.id.play:
			playOrPause();
			break;
		case R.id.next:
			next();
			break;
		case R.id.set:
			// Needs setSettingView to have been called first; it toggles the panel and mirrors the
			// panel's state in the selected state of mSet.
			if (mSetting.getVisibility() == View.VISIBLE) {
				mSetting.setVisibility(View.GONE);
				mSet.setSelected(false);
			} else {
				mSetting.setVisibility(View.VISIBLE);
				mSet.setSelected(true);
			}
			break;
		case R.id.lock:
			// The new state is the inverse of the stored one; the icon and toast change first,
			// then the state is saved and the controller's resetView is called.
			boolean isLock = !PreferencesController.getInstance()
					.isLockDeskLyric();
			if (isLock) {
				mLock.setImageDrawable(mLockedDrawable);
				ToastUtils.showLongToast(getContext(), "桌面歌词已锁定");
			} else {
				mLock.setImageDrawable(mLockDrawable);
				ToastUtils.showLongToast(getContext(), "桌面歌词已解锁");
			}
			PreferencesController.getInstance().setLockDeskLyric(isLock);
			DeskLyricController.getInstance().resetView();
			break;
		}
	}

	/**
	 * Closes the settings panel and clears the selected state of mSet; mSetting must already be
	 * set.
	 */
	public void reset() {
		mSetting.setVisibility(View.GONE);
		mSet.setSelected(false);
	}

	public void setMusicService(IMusicPlayService service) {
		mPlayService = service;
	}

	private void pre() {
		try {
			// The boolean picks the direction, false for previous and true for next; a null
			// service is passed on unchanged.
			MusicPlayServiceController.doPrevOrNextCheck(getContext(),
					mPlayService, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void next() {
		try {
			MusicPlayServiceController.doPrevOrNextCheck(getContext(),
					mPlayService, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void playOrPause() {
		try {
			// With no service bound, the click does nothing.
			if (mPlayService != null) {
				if (mPlayService.isPlaying()) {
					mPlayService.pause();
				} else {
					mPlayService.play();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void refresh() {
		post(new Runnable() {

			@Override
			public void run() {
				try {
					if (mPlayService != null) {
						if (mPlayService.isPlaying()) {
							mPlay.setImageDrawable(mPauseDrawable);
						} else {
							mPlay.setImageDrawable(mPlayDrawable);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

}
