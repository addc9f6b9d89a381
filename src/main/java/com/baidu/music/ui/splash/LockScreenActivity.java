/*
 * Shows a clock, the current track and play/previous/next buttons over the keyguard, and closes
 * only when the unlock button is dragged to the end of its bar. It binds to the music play service
 * in onCreate and unbinds in onDestroy, and most display and control methods check mPlayService
 * first. Playback broadcasts received between onStart and onStop refresh the track text, play
 * button and cover. A timer aligned to the minute boundary redraws the clock, and a button press
 * made before the service connects is queued and replayed in onServiceConnected.
 */
package com.baidu.music.ui.splash;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.music.common.config.Constants;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.logic.loader.image.MusicImageHelper;
import com.baidu.music.logic.loader.image.MusicImageLoader;
import com.baidu.music.logic.service.IMusicPlayService;
import com.baidu.music.ui.BaseMusicActicity;
import com.ixderex.mp3.oemc.android.R;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class LockScreenActivity extends BaseMusicActicity 
implements ServiceConnection{
    
    private static final String TAG  = "LockScreenActivity";
    
	/**
	 * Message code through which timer ticks reach updateTime on the main thread.
	 */
	private static final int REFRESH_TIME = 1;
	/**
	 * These codes are stored in mResumeAction and matched in onServiceConnected to replay a press
	 * once the service connects.
	 */
	private static final int RESUME_ACTION_PLAYORPAUSE = 16;
	private static final int RESUME_ACTION_NEXT = 17;
	private static final int RESUME_ACTION_PRE = 18;
	private static final int ONE_SECOND = 1000;
	private static final int ONE_MINUTE = 60000;
	
	private TextView mTimeTextView;
	private TextView mDateTextView;
	private TextView mSongTextView;
	private TextView mSingerTextView;
	private TextView mHintTextView;
	
	private ImageView mAlbumImageView;
	private ImageView mPlayImageView;
	private ImageView mPreviousImageView;
	private ImageView mNextImageView;
	private ImageView mUnlockImageView;
	
	/**
	 * Raw screen position where the unlock drag began.
	 */
	private int mOldX;
	private int mOldY;
	/**
	 * Set once the drag reaches the end of the bar, so the following ACTION_UP does not snap the
	 * button back while the activity finishes.
	 */
	private boolean mIsFinished = false;
	private boolean mIsTime12= false;
	private RelativeLayout mUnlockBarLayout;
	private IMusicPlayService mPlayService;
	/**
	 * Indexed by Time.weekDay, which runs from 0 for Sunday to 6 for Saturday.
	 */
	private static final String[] WEEKS = {"周日", "周一", "周二", "周三","周四", "周五", "周六"};
	private boolean isDrgging = false;
	/**
	 * A new Timer is created by each setTimer call from onStart and cancelled in onStop.
	 */
	private Timer mTimer;
	
	/**
	 * Created on the main thread during construction, so its messages run where the TextViews may
	 * be changed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_TIME:
				updateTime();
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the window appear above the lock screen and dismiss a non-secure keyguard.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		this.setContentView(R.layout.lock_screen_layout);
		initView();
		// onDestroy passes this token to unbindFromService; the actual connection arrives later in
		// onServiceConnected.
		mToken = MusicUtils.bindToService(this, this);
	}
	
	@Override
    public void onStart() {
        LogUtil.d(TAG, "onStart");
        super.onStart();
        // The receiver is registered here and removed in onStop, so broadcasts only update the
        // views while the activity is visible.
        registerPlayStateListener();
        // Draws the clock at once, because the first timer tick can be up to a minute away.
        updateTime();
        setTimer();
    }
	
	@Override
    public void onResume() {
        super.onResume();
        // These may run before the service is bound; onServiceConnected repeats all three once it
        // is.
        updateTrackInfo();
        updateControlButton();
        updateTrackImage();   
    }
	
	@Override
    public void onStop() {
        LogUtil.d(TAG, "onStop");
        super.onStop();
        unregisterPlayStateListener();
        clearTimer();
    }
	
	
	private void updateTimeFormat(){
		if(Settings.System.getString(getContentResolver(),
				Settings.System.TIME_12_24).equals("12")){
			mIsTime12 = true;
		}else{
			mIsTime12 = false;
		}
	}
	//用定时器来控制，每次启动的时候时间设置为下一分钟开始，每次间隔时间为一分钟
	private void setTimer() {
		long time = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		int seconds = calendar.get(Calendar.SECOND);
		mTimer = new Timer();
		// The first tick lands on the next whole minute. At 10:15:42, seconds is 42, so the delay
		// is 60000 - 42000 = 18000 ms, firing at 10:16:00 and then every 60000 ms.
		mTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's own thread, so it only posts a message instead of touching
				// views.
				mHandler.sendEmptyMessage(REFRESH_TIME);
			}
		}, ONE_MINUTE - seconds * ONE_SECOND, ONE_MINUTE);
	}
	private void clearTimer() {
		// cancel stops future ticks, and purge drops the cancelled task from the timer's queue.
		mTimer.cancel();
		mTimer.purge();
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        MusicUtils.unbindFromService(mToken);
    }
	
	private void initView(){
		mTimeTextView = (TextView)findViewById(R.id.time);
		mDateTextView = (TextView)findViewById(R.id.date);
		mSongTextView = (TextView)findViewById(R.id.song);
		mSingerTextView = (TextView)findViewById(R.id.singer);
		mHintTextView = (TextView)findViewById(R.id.hint);
		mHintTextView.post(new Runnable() {
            public void run() {
            }
        });
		
		mAlbumImageView = (ImageView)findViewById(R.id.album_pic);
		mPlayImageView = (ImageView)findViewById(R.id.play);
		mPreviousImageView = (ImageView)findViewById(R.id.previous);
		mNextImageView = (ImageView)findViewById(R.id.next);
		mUnlockBarLayout = (RelativeLayout)findViewById(R.id.unlock_bar);
		mUnlockImageView = (ImageView)findViewById(R.id.unlock_button);
		mUnlockImageView.setDrawingCacheEnabled(true);//获得图像的image bitmap

		mUnlockImageView.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View view, MotionEvent me) {
				// The dragged button's own params: its leftMargin slides it along the bar.
				RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams)view.getLayoutParams();
				if (me.getAction() == MotionEvent.ACTION_DOWN) {
					//Here can use finger drag
					isDrgging = true;
					// Raw coordinates are used because the button moves under the finger, which
					// would shift view-relative coordinates.
					mOldX = (int)me.getRawX();
					mOldY = (int)me.getRawY();
				} else if(me.getAction() == MotionEvent.ACTION_UP){
					if(!mIsFinished){
						mHintTextView.setVisibility(View.VISIBLE);
						isDrgging = false;
						// A release before the end snaps the button back to the start of the bar
						// and shows the hint again.
						par.leftMargin = 0;
						view.setLayoutParams(par);
					}
				}else if (me.getAction() == MotionEvent.ACTION_MOVE&&isDrgging) {
					mHintTextView.setVisibility(View.GONE);
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mUnlockBarLayout.getLayoutParams();
					int marginLeft = layoutParams.leftMargin;
					// Measured from the down point; dragging left gives a negative value, which is
					// ignored.
					int moveDistance = (int)me.getRawX() - mOldX;
					if(moveDistance>=0){
						// This is the largest margin that keeps the button inside the bar. With a
						// 600 px bar and a 100 px button it is 500, so a 520 px drag clamps the
						// margin to 500 and finishes the activity.
						int maxdistance = mUnlockBarLayout.getWidth()-mUnlockImageView.getWidth();
						LogUtil.d(TAG, "move: "+moveDistance+", max: "+maxdistance);
						if(moveDistance>=maxdistance){
						    par.leftMargin = maxdistance;
						    view.setLayoutParams(par);
						    mIsFinished = true;
						    finish();
						}else{
						    // Offset by the bar's own leftMargin; when that is 0 the button
						    // follows the finger exactly.
						    par.leftMargin = moveDistance + marginLeft;
						    view.setLayoutParams(par);
						}
					}
				}		
				// Consuming every event keeps the later MOVE and UP events of the same gesture
				// coming to this listener.
				return true;
			}
		});
		
		mPlayImageView.setOnClickListener( new View.OnClickListener() {
                    public void onClick(View aView) {
                        playOrPause();
                    }
                });
		mPreviousImageView.setOnClickListener( new View.OnClickListener() {
                    public void onClick(View view) {
                        previous();
                    }
                });
		mNextImageView.setOnClickListener( new View.OnClickListener() {
                    public void onClick(View view) {
                        next();
                    }
                });
	}
	
	/**
     * registe play state listener
     */
    private void registerPlayStateListener() {
        // Each action registered here is matched by a branch in mStatusListener, except
        // refresh_progressbar, which matches none and so changes nothing.
        IntentFilter f = new IntentFilter();
        f.addAction("com.ixderex.mp3.playing_state_changed");
        f.addAction("com.ixderex.mp3.playlist_queue_changed");
        f.addAction("com.ixderex.mp3.playinfo_changed");
        f.addAction("com.ixderex.mp3.playlist_completed");
        f.addAction("com.ixderex.mp3.refresh_progressbar");
        f.addAction("com.ixderex.mp3.stream_open_complete");
        f.addAction("com.ixderex.mp3.refresh_image");
        registerReceiver(mStatusListener, f);
    }

    /**
     * uregister play state listener
     */
    private void unregisterPlayStateListener() {
        // Must pair with the registration in onStart; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(mStatusListener);
    }

    /**
     * 播放状态接收器
     */
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.i(TAG, "onReceive() action=["+action+"]");

            if (action.equals("com.ixderex.mp3.playing_state_changed")) {
                updateControlButton();
            } else if (action.equals("com.ixderex.mp3.playinfo_changed")) {
                updateTrackInfo();
                updateControlButton();
            }else if (action.equals("com.ixderex.mp3.playlist_completed")) {
                updateControlButton();
                // Besides resetting the button, the user is told the playlist has ended.
                ToastUtils.showShortToast(context, R.string.playlist_completed);
            }else if (action.equals("com.ixderex.mp3.playlist_queue_changed")) {
                intent.getIntExtra("notify_playlist_length", 0);
            }else if (action.equals("com.ixderex.mp3.refresh_image")) {
                updateTrackInfo();
                updateTrackImage();
            } else if (action.equals("com.ixderex.mp3.stream_open_complete")) {
                updateTrackInfo();
            }
        }
    };
    
    /**
     * Replaced on every rebind made by resumeService and used for the matching unbind.
     */
    private MusicUtils.ServiceToken mToken;
    
    /**
     * Together these hold one pending press: mResumeService says one is waiting and mResumeAction
     * says which. onServiceConnected consumes the press and clears the flag.
     */
    private boolean mResumeService = false;
    private int mResumeAction = -1;
    
    /**
     * Binds only when no service is held; otherwise it just records the action. A second press
     * before the connection overwrites the first, so only the latest action runs.
     */
    private void resumeService(int action) {
        if (mPlayService == null) {
            mToken = MusicUtils.bindToService(this, this);
        }
        mResumeService = true;
        mResumeAction = action;
    }
    
    private void playOrPause(){
        if (mPlayService == null) {
            resumeService(RESUME_ACTION_PLAYORPAUSE);
        } else {
            try {
                // A song id of -1 or a stopped service means nothing is loaded, so a play
                // broadcast is sent instead of toggling.
                if(mPlayService.getSongId()!=(long)-1
                        &&!mPlayService.isStopped()){
                    doPlayOrPause();
                }else{// 状态为无播放状态，不是指stop
                    Intent intent = new Intent("com.ixderex.oemc.widget.play");
                    sendBroadcast(intent);
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    private void doPlayOrPause() {
        try {
            if (mPlayService != null) {
                // Toggles on the current state and then redraws the button. If a remote call
                // fails, the button is still redrawn from whatever the service reports.
                if (mPlayService.isPlaying()) {
                    mPlayService.pause();
                } else {
                    mPlayService.play();
                }
                // 更新按钮状态
                updateControlButton();
            } else {
                LogUtil.d(TAG, "play button clicked,but mPlayService==null");
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "doPlayOrPause, e=" + e);
            updateControlButton();
        }
    }
    
    /**
     * 更新控制播放控制按钮状态
     */
    private void updateControlButton() {
        LogUtil.d(TAG, "updateControlButton");
        Drawable drawable ;
        try {
            Resources res = getResources();
            // With no service the play icon is shown. The catch swallows remote failures, leaving
            // the previous icon in place.
            if (mPlayService != null && mPlayService.isPlaying()) {
              LogUtil.d(TAG, "updateControlButton, set image=pause");
              drawable = res.getDrawable(R.drawable.lock_screen_pause);
            } else {
              LogUtil.d(TAG, "updateControlButton, set image=play");
              drawable = res.getDrawable(R.drawable.lock_screen_play);
            }
            mPlayImageView.setImageDrawable(drawable);          
        } catch (Throwable e) {
        }
    }
    /**
     * Last values read from the service; updateTrackImage uses them as its cache key, so it must
     * run after updateTrackInfo to match the current track.
     */
    private String mSong;
    private String mSinger;
    private String mAlbum;
    /**
     * 更新布局中的歌曲信息
     */
    private void updateTrackInfo() {
        if (mPlayService != null) {
            try {
                mSong = mPlayService.getAudioName();
                mSinger = mPlayService.getArtistName();
                mAlbum = mPlayService.getAlbumName();
                // The service's "<unknown>" marker and the app's own unknown-singer text both
                // display as the app's unknown-singer text.
                if("<unknown>".equals(mSinger)||Constants.SONGINFO.UNKNOWN_SINGER.equals(mSinger)){
                    mSingerTextView.setText(Constants.SONGINFO.UNKNOWN_SINGER);
                } else {
                    mSingerTextView.setText(mSinger);
                }
                mSongTextView.setText(mSong);
                LogUtil.d(TAG, "+++updateTrackInfo,audioName:" + mSong
                        + ", albumName: " + mAlbum);
            } catch (Throwable e) {
            }
        }
    }
    
    /**
     * 更新布局中专辑图片
     */
    private void updateTrackImage() {
    	MusicImageLoader loader = MusicImageLoader.getInstance();
		// On a cache miss the default lock-screen image is shown, and a later refresh_image
		// broadcast calls this again.
		Bitmap bitmap = loader.getImageFromCache(mSinger, mAlbum, mSong);
		if(bitmap == null){
			mAlbumImageView.setImageResource(R.drawable.bg_lockscreen_default);
			mAlbumImageView.setVisibility(View.VISIBLE);
		} else {
			mAlbumImageView.setImageBitmap(bitmap);
			mAlbumImageView.setVisibility(View.VISIBLE);
			// updateSongInfo only runs when a cover was found.
			updateSongInfo();
		}
       
    }
    /**
     * 播放本地歌曲且当前显示的歌手为空时，用服务中的歌手名更新显示
     */
	public void updateSongInfo() {
		if (mPlayService != null) {
			try {
				// The shown artist is replaced only during local playback, only when the current
				// text counts as empty by MusicImageHelper's test, and only with a non-empty name
				// from the service.
				if (mPlayService.isPlayLocal()) {
					CharSequence lastArtist = mSingerTextView.getText();
					if (lastArtist != null
							&& MusicImageHelper.isArtistEmpty(lastArtist
									.toString())) {
						String artistName = mPlayService.getArtistName();
						LogUtil.i(TAG, "updateSongInfo "
								+ "lastArtist= " + lastArtist.toString() + "artistName=" + artistName);
						if (!MusicImageHelper.isArtistEmpty(artistName)) {
							mSingerTextView.setText(artistName);														
						}
					}					
				}				
			} catch (RemoteException e) {
				LogUtil.e(TAG, "updateSongInfo, e=" + e);
			}
		}
	}
    
    private void previous() {
        if (mPlayService == null) {
            resumeService(RESUME_ACTION_PRE);
        } else {
            try {
                mPlayService.playPrevious();
            } catch (RemoteException e) {
                LogUtil.e(TAG, "previous, e=" + e);
                // After a remote failure the binding is dropped and rebuilt, and the same action
                // is queued to retry on the new connection.
                MusicUtils.unbindFromService(mToken);
                mPlayService = null;
                resumeService(RESUME_ACTION_PRE);
            }
        }
    }
    
    private void next() {
        if (mPlayService == null) {
            resumeService(RESUME_ACTION_NEXT);
        } else {
            try {
                mPlayService.playNext(0);
            } catch (RemoteException e) {
                LogUtil.e(TAG, "next, e=" + e);
                MusicUtils.unbindFromService(mToken);
                mPlayService = null;
                resumeService(RESUME_ACTION_NEXT);
            }
        }
    }
    
    private void updateTime() {
    	long time = System.currentTimeMillis();
    	// Values come from Time set to now; its month is 0-based, hence the +1 below.
    	Time t = new Time();
        t.setToNow(); // 取得系统时间。
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int year = t.year;
	    int month = t.month+1;
        int weekday = t.weekDay;
        int day = t.monthDay;
        int hour = t.hour;
        int min = t.minute;
        int second = t.second;
        StringBuilder timeString = new StringBuilder();
        // Zero-pads both parts to two digits in 24-hour form, so 9:05 becomes "09:05" and 21:07
        // stays "21:07".
        if (hour < 10 ) {
			timeString.append("0"+hour);
		}else {
			timeString.append(""+hour);
		}
        timeString.append(":");
		if (min < 10) {

			timeString.append("0" + min);
		} else {
			timeString.append("" + min);
		}
        mTimeTextView.setText(timeString);
        // Built as month, month suffix, day, day suffix and weekday; for example, 7 March on a
        // Friday gives 3, the month string, 7, the day string, then WEEKS[5].
        mDateTextView.setText(month+getResources().getString(R.string.month)+day+getResources().getString(R.string.day)+" "+WEEKS[weekday]);
    }
    
    @Override
    public void onServiceConnected(ComponentName comp, IBinder obj) {
        LogUtil.d(TAG, "onServiceConnected");
        // Turns the binder into the service interface, then refreshes everything that was drawn
        // without it.
        mPlayService = IMusicPlayService.Stub.asInterface(obj);
        updateTrackInfo();
        updateControlButton();
        updateTrackImage();
        // Replays a press queued by resumeService. Now that mPlayService is set, next and previous
        // call the service directly instead of queuing again.
        if (mPlayService != null && mResumeService) {
            switch (mResumeAction) {
                case RESUME_ACTION_PLAYORPAUSE:
                    doPlayOrPause();
                    break;
                case RESUME_ACTION_NEXT:
                    next();
                    break;
                case RESUME_ACTION_PRE:
                    previous();
                    break;
            }
        }
        // Cleared even when nothing was pending, so a later reconnect does not repeat an old
        // press.
        mResumeService = false;
    }

    @Override
    public void onServiceDisconnected(ComponentName classname) {
        // With the service gone, later presses rebind through resumeService.
        mPlayService = null;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed so it cannot close the lock screen; only the unlock drag finishes
            // it.
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }    
}
