/*
 * Runs a voice-search screen that records microphone audio, passes it through a native engine that
 * detects speech, and uploads the engine's output in chunks to a recognition endpoint over HTTP. A
 * RecordThread reads PCM from AudioRecord, feeds the JNI engine and appends each chunk of engine
 * output to the shared mBackDataList. AudioPoster threads owned by a PostScheduler take chunks
 * from the head of that list and post them as multipart forms. Both sides report progress only by
 * sending numbered messages to mHandler, which runs on the UI thread, switches views, arms a 20 s
 * recognition timeout and returns recognized strings through setResult. startVoiceRecord clears
 * the queue and starts the poster before the recorder, and stop() tears both down.
 */
package com.baidu.music.ui.search.voice;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.thinkit.libtmfe.test.JNI;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.ui.BaseMusicActicity;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen works only while it is in the foreground: onResume starts a session, and onPause
 * stops it and finishes. Each visit therefore records one session, plus any sessions started from
 * the retry button.
 */
public class VoiceRecordActivity extends BaseMusicActicity implements
        View.OnClickListener {
    private static final String TAG = "VoiceRecordActivity";
    public static final boolean DEBUG = false;
    /**
     * Intent extra key under which the recognized candidate strings are returned to the calling
     * activity as a string ArrayList.
     */
    public static final String VOICE_RESLUT_ARRAY = "voice_array";
    /**
     * Intent extra key that carries the message code 1011 along with the results.
     */
    public static final String VOICE_MSG = "voice_msg";
    /**
     * Delay before the recognition timeout message 1013 fires after recording stops: 20 * 1000 =
     * 20000 ms.
     */
    private static final long TIME_OUT_DELAY = 20 * 1000;

    ImageView mImgVoiceAnim;
    ImageView mImageVoiceRecogMic;
    AnimationDrawable mVoiceAnimD;

    Drawable mDrawableRetry;

    ProgressBar mProgressBar;
    TextView mVoiceTips;
    Button mCancelBtn1;
    Button mCancelBtnTalkOver;
    ViewGroup mVoiceBackground;
    Button mCancelBtn2;
    Button mRetryBtn;
    /**
     * Runnable of the current recording. start_scan replaces it, and stop_scan clears it after
     * telling it to stop.
     */
    RecordThread mRecorderInstance = null;
    Thread recorderTh;
    /**
     * Scheduler of the current upload threads; null while no upload session is active.
     */
    PostScheduler mPostScheduler = null;

    public static long mSessionId = 12345678; // 当前语音输入的会话ID
    /**
     * Native engine shared by every RecordThread this activity creates. It is static and is only
     * read in this class.
     */
    public static JNI mVREngine;
    /**
     * Static handler that receives the end-of-session message 1003. Its handleMessage is called
     * directly, so it runs on the UI thread that handled 1003.
     */
    public static Handler mfeHandle;
    /**
     * Queue of audio chunks between the recording thread, which appends at the tail, and the
     * poster threads, which remove from the head. Every access synchronizes on the list itself.
     */
    private List<CallbackData> mBackDataList = new ArrayList<CallbackData>();
    /**
     * A poster sets this false when it starts and the recorder sets it true when it reaches an end
     * state. It is volatile because several threads write it.
     */
    private volatile boolean mIsRecordOver = false;
    /**
     * Runs on the thread that created the activity, so every view change below happens on the UI
     * thread even though the messages come from the recorder and poster threads.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any exception from a message falls to the catch at the end, which shows the "cannot
            // recognize" view instead of crashing.
            try {
                switch (msg.what) {
                    // Messages 1001, 1002 and 1004 are only logged.
                    case 1001:
                        showLog("handleMessage,MsgDefinition.SPD_MSG");
                        break;
                    case 1002:
                        showLog("handleMessage,MsgDefinition.EPD_MSG");
                        break;
                    // PostScheduler.onFinish sends 1003 with obj "over" once every poster slot is
                    // empty. Recording and posting are stopped before the message goes to
                    // mfeHandle and the screen closes.
                    case 1003: {
                        showLog("handleMessage,MsgDefinition.RES_MSG");
                        stop();
                        String result_index = msg.obj.toString();
                        // Takes a new message from mfeHandle's own pool and dispatches it
                        // synchronously instead of queuing it, so mfeHandle has handled it before
                        // finish() runs.
                        Message m = mfeHandle.obtainMessage(msg.what, result_index);
                        mfeHandle.handleMessage(m);
                        finish();

                        break;
                    }
                    // PostScheduler.onNetworkFail sends 1008 on the first failed request of a
                    // session. Removing the pending timeout stops a later 1013 from overwriting
                    // this error view. The layout then switches to the second cancel button plus
                    // retry.
                    case 1008:
                        showLog("handleMessage,MsgDefinition.CONNECT_FAILED_MSG");
                        mHandler.removeMessages(1013);
                        stop();
                        if (mVoiceAnimD != null) {
                            showLog("++onFailed(),mVoiceAnimD.stop()");
                            mVoiceAnimD.stop();
                        }
                        mVoiceTips.setText("未能连接到服务器");
                        if (mImgVoiceAnim != null) {
                            mImgVoiceAnim.setImageResource(R.drawable.voice_net_error);
                            mImgVoiceAnim.setBackgroundDrawable(null);
                        }
                        mCancelBtn1.setVisibility(View.GONE);
                        mCancelBtn2.setVisibility(View.VISIBLE);
                        mCancelBtnTalkOver.setVisibility(View.GONE);
                        mRetryBtn.setVisibility(View.VISIBLE);

                        break;
                    case 1004:
                        showLog("handleMessage,MsgDefinition.VOLUME_NOTIFY_MSG");
                        break;
                    // 1009 only stops recording and posting and leaves the views as they are.
                    case 1009:
                        stop();
                        break;
                    // The recorder sends 1012 when the engine flag moves from not-started to
                    // started, that is, when speech is first detected. It restarts the speaking
                    // animation.
                    case 1012:
                        showLog("handleMessage,MsgDefinition.RECORDER_START_MSG");
                        // 准备动画
                        if (mImgVoiceAnim != null) {
                            mImgVoiceAnim.setVisibility(View.VISIBLE);
                        }
                        if (mImageVoiceRecogMic != null) {
                            mImageVoiceRecogMic.setVisibility(View.GONE);
                        }
                        mProgressBar.setVisibility(View.GONE);
                        showRecordImage();

                        break;
                    // 1014 means mfeStart failed in the recorder thread. That thread has already
                    // returned, so only the posting side is stopped here before the error view is
                    // shown.
                    case 1014: {
                        showLog("handleMessage,MsgDefinition.REORDER_MSF_INIT_ERROR");

                        if (mImgVoiceAnim != null) {
                            mImgVoiceAnim.setVisibility(View.VISIBLE);
                        }
                        if (mImageVoiceRecogMic != null) {
                            mImageVoiceRecogMic.setVisibility(View.GONE);
                        }
                        mProgressBar.setVisibility(View.GONE);
                        stop_post();
                        setNoResultView("语音模块无法使用");
                        break;
                    }
                    // 1015 means AudioRecord stayed uninitialized even after the second attempt.
                    // It is handled like 1014, with a different text.
                    case 1015: {
                        showLog("handleMessage,MsgDefinition.REORDER_RECORDER_INIT_ERROR");

                        if (mImgVoiceAnim != null) {
                            mImgVoiceAnim.setVisibility(View.VISIBLE);
                        }
                        if (mImageVoiceRecogMic != null) {
                            mImageVoiceRecogMic.setVisibility(View.GONE);
                        }
                        mProgressBar.setVisibility(View.GONE);
                        stop_post();
                        setNoResultView("录音设备无法使用");
                        break;
                    }
                    // 1013 is the recognition timeout armed by 1005. It queues a 1011 with an
                    // empty String, which the 1011 branch turns into the no-result view. Because
                    // that message is queued, stop_post runs first.
                    case 1013: {
                        showLog("handleMessage,MsgDefinition.RECORDER_TIMEOUT_MSG");
                        if (mImgVoiceAnim != null) {
                            mImgVoiceAnim.setVisibility(View.VISIBLE);
                        }
                        if (mImageVoiceRecogMic != null) {
                            mImageVoiceRecogMic.setVisibility(View.GONE);
                        }
                        mProgressBar.setVisibility(View.GONE);
                        mHandler.sendMessage(mHandler.obtainMessage(1011, ""));
                        stop_post();
                        break;
                    }
                    // The recorder sends 1005 when the engine reports the end of speech or when
                    // recording was stopped from outside. A visible retry button means an error
                    // view is already showing, and that view is left untouched. Otherwise the
                    // screen switches to the recognizing state and the timeout is armed.
                    case 1005: {
                        showLog("handleMessage,MsgDefinition.RECORDER_STOP_MSG,recorder stop msg");
                        if (mRetryBtn.getVisibility() != View.VISIBLE) {
                            // 自然结束
                            mCancelBtn1.setVisibility(View.VISIBLE);
                            mCancelBtn2.setVisibility(View.GONE);
                            mCancelBtnTalkOver.setVisibility(View.GONE);

                            if (mVoiceAnimD != null) {
                                showLog("++STOP_MSG,mVoiceAnimD.stop()");
                                mVoiceAnimD.stop();
                            }
                            if (mImgVoiceAnim != null) {
                                mImgVoiceAnim.setVisibility(View.GONE);
                            }
                            if (mImageVoiceRecogMic != null) {
                                mImageVoiceRecogMic.setVisibility(View.VISIBLE);
                            }
                            mProgressBar.setVisibility(View.VISIBLE);
                            mVoiceTips.setText("正在识别");

                            // 20s 为超时时间
                            mHandler.sendEmptyMessageDelayed(1013,
                                    TIME_OUT_DELAY);
                        }
                    }
                        break;
                    // 1011 carries either a JSONArray of candidates from PostScheduler.onGetResult
                    // or an empty String from the timeout and no-data paths. A String, or an array
                    // whose first entry is empty, shows the no-result view. Otherwise every entry
                    // is copied, in order, into the result list.
                    case 1011: {
                        showLog("handleMessage,MsgDefinition.RES_MSG_TXT");
                        stop();
                        JSONArray res = null;
                        // instanceof is false for null, so res is set only when obj really is an
                        // array.
                        if (null != msg.obj && msg.obj instanceof JSONArray) {
                            res = (JSONArray) msg.obj;
                        }
                        // Example: for ["a","b"] the caller receives ["a","b"]. For ["","b"] the
                        // first entry is empty, so the no-result view is shown even though a
                        // second entry exists.
                        if (msg.obj instanceof String || StringUtils.isEmpty(res.optString(0))) {
                            showLog("handleMessage,MsgDefinition.RES_MSG_TXT:no text");
                            setNoResultView("无法识别");
                        } else {
                            ArrayList<String> resultList = new ArrayList<String>();
                            for (int i = 0; i < res.length(); i++) {
                                resultList.add(res.optString(i));
                            }
                            final Intent _data = new Intent();
                            _data.putStringArrayListExtra(VOICE_RESLUT_ARRAY, resultList);
                            // The caller can tell a recognition result apart by VOICE_MSG being
                            // 1011.
                            _data.putExtra(VOICE_MSG, 1011);
                            setResult(RESULT_OK, _data);
                            finish();
                        }
                    }
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                setNoResultView("无法识别");
            }
        }
    };

    /**
     * Shows an error state: the given text, the second cancel button, the retry button, and a
     * static error image in place of the animation. It does not stop recording or posting; callers
     * do that themselves where needed.
     */
    private void setNoResultView(String view) {
        mVoiceTips.setText(view);
        mCancelBtn1.setVisibility(View.GONE);
        mCancelBtnTalkOver.setVisibility(View.GONE);
        mCancelBtn2.setVisibility(View.VISIBLE);
        mRetryBtn.setVisibility(View.VISIBLE);
        // Loading the error image can run out of memory. The text and buttons are already updated
        // at that point, so the error is ignored.
        try {
            if (mImgVoiceAnim != null) {
                mImgVoiceAnim.setImageResource(R.drawable.voice_canot_error);
                mImgVoiceAnim.setBackgroundDrawable(null);
            }
        } catch (OutOfMemoryError err) {
            // nothing
        }
    }

    /**
     * One chunk of engine output queued for upload. idx is the chunk's sequence number within an
     * utterance, with the sign set by the recorder. buffer is a private copy of len bytes, and
     * flag is the engine state when the chunk was produced. mGlobalKey is sent with the chunk so
     * that all chunks of one utterance carry the same key.
     */
    class CallbackData {
        int idx;
        byte[] buffer;
        int len;
        int flag;
        String mGlobalKey;
    }

    /**
     * Upload state of one AudioPoster, written by the poster thread and by PostScheduler.stopPost.
     * QUIT is set only from ISSENDING, and it makes the poster exit right after its current
     * request returns.
     */
    class SendStatus {
        /**
         * 初始状态
         */
        public static final int INITIAL = 0;

        /**
         * 正在发送请求
         */
        public static final int ISSENDING = 1;

        /**
         * 请求发送完毕
         */
        public static final int ISOVER = 2;

        /**
         * 线程退出
         */
        public static final int QUIT = 3;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_voice_record);

        mImgVoiceAnim = (ImageView) findViewById(R.id.imgVoiceAnim);
        mImageVoiceRecogMic = (ImageView) findViewById(R.id.imgRecogMic);
        // The retry drawable is loaded inside its own try so that an OutOfMemoryError does not
        // stop the rest of the screen from being set up.
        try {
            Resources res = getResources();
            mDrawableRetry = res.getDrawable(R.drawable.button_voice_retry);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        mProgressBar = (ProgressBar) findViewById(R.id.progbar);
        mVoiceTips = (TextView) findViewById(R.id.voiceTips);
        mCancelBtn1 = (Button) findViewById(R.id.voiceBtnCancel1);
        mCancelBtn1.setOnClickListener(this);
        mCancelBtnTalkOver = (Button) findViewById(R.id.voiceBtnOver);
        mCancelBtnTalkOver.setOnClickListener(this);
        // The screen starts in the listening state, with the "talk over" button shown.
        mCancelBtnTalkOver.setVisibility(View.VISIBLE);

        mVoiceBackground = (ViewGroup) findViewById(R.id.voiceBackground);
        mCancelBtn2 = (Button) findViewById(R.id.voiceBtnCancel2);
        mCancelBtn2.setOnClickListener(this);

        mRetryBtn = (Button) findViewById(R.id.voiceBtnRetry);
        mRetryBtn.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showLog("onResume()");

        startVoiceRecord();

        notifyChange("voice_search_start");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVoiceAnimD != null) {
            LogUtil.d(TAG, "onPause mVoiceAnimD stop");
            mVoiceAnimD.stop();
        }
        stop();
        this.finish();
        notifyChange("voice_search_stop");
    }

    /**
     * Sends a broadcast whose action is the given string, with no extras.
     */
    private void notifyChange(String what) {
        LogUtil.d(TAG, "+++notifyChange,what:" + what);

        Intent i = new Intent(what);
        sendBroadcast(i);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mVoiceAnimD != null) {
            LogUtil.d(TAG, "onStop mVoiceAnimD stop");
            mVoiceAnimD.stop();
        }
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler = null;
        }
        if (mVoiceAnimD != null) {
            LogUtil.d(TAG, "onDestroy mVoiceAnimD stop");
            mVoiceAnimD.stop();
            mVoiceAnimD = null;
        }
        if (mImgVoiceAnim != null) {
            mImgVoiceAnim.destroyDrawingCache();
            mImgVoiceAnim = null;
        }
        if (mImageVoiceRecogMic != null) {
            mImageVoiceRecogMic.destroyDrawingCache();
            mImageVoiceRecogMic = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mCancelBtn1) {
            dismiss();
        } else if (v == mCancelBtn2) {
            dismiss();
        } else if (v == mRetryBtn) {
            mCancelBtn1.setVisibility(View.GONE);
            mRetryBtn.setVisibility(View.GONE);
            mCancelBtn2.setVisibility(View.VISIBLE);
            mCancelBtnTalkOver.setVisibility(View.VISIBLE);

            mVoiceTips.setText("请说话");
            stop();
            startVoiceRecord();
        } else if (v == mCancelBtnTalkOver) {
            stop_scan();
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean isStop = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            dismiss();
            isStop = true;
        } else {
            isStop = super.dispatchKeyEvent(event);
        }
        return isStop;
    }

    /**
     * Both workers are told to stop before the activity finishes.
     */
    private void dismiss() {
        stop();
        finish();
    }

    private void showLog(String log) {
        LogUtil.d(TAG, "+++" + log + "###");
    }

    /**
     * Switches to the speaking state: hides the mic image and the progress bar, and starts a frame
     * animation as the background of mImgVoiceAnim. A fresh AnimationDrawable is loaded each time.
     * Any Throwable, including OutOfMemoryError, only skips the animation.
     */
    private void showRecordImage() {
        showLog("showRecordImage()");
        try {
            if (mImageVoiceRecogMic != null) {
                mImageVoiceRecogMic.setVisibility(View.GONE);
            }
            mProgressBar.setVisibility(View.GONE);
            if (mImgVoiceAnim != null) {
                mImgVoiceAnim.setVisibility(View.VISIBLE);
                mImgVoiceAnim.setImageResource(R.drawable.speak);
                mVoiceAnimD = (AnimationDrawable) getResources().getDrawable(
                        R.drawable.voice_anim);
                mImgVoiceAnim.setBackgroundDrawable(mVoiceAnimD);
                mVoiceAnimD.start();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: start_post clears the chunk queue before start_scan creates the recorder, so
     * chunks left from an earlier session are not uploaded under the new one. One poster thread is
     * started, with the product value "96".
     */
    private void startVoiceRecord() {
        showRecordImage();
        start_post("96", 1);
        start_scan();
    }

    /**
     * Can be called more than once: both helpers null their field after stopping, so a second call
     * only removes the timeout again.
     */
    private void stop() {
        // 取消识别超时消息
        mHandler.removeMessages(1013);
        stop_post();
        stop_scan();
    }

    /**
     * Tells the posters to quit and forgets the scheduler. A poster thread still completes any
     * request already in flight.
     */
    private void stop_post() {
        if (mPostScheduler != null) {
            mPostScheduler.stopPost();
            mPostScheduler = null;
        }
    }

    /**
     * Only clears the recording flag. The recorder thread notices it on its next loop check, then
     * queues its last output, sends 1005 and releases the microphone. The thread is not joined.
     */
    private void stop_scan() {
        if (mRecorderInstance != null) {
            mRecorderInstance.setRecording(false);
            mRecorderInstance = null;
            recorderTh = null;
        }
    }

    /**
     * count is the number of poster threads; a value below 1 keeps the scheduler's default of 3.
     * The queue is cleared under the same lock the workers use.
     */
    private void start_post(String product, int count) {
        synchronized (mBackDataList) {
            mBackDataList.clear();
        }
        mPostScheduler = new PostScheduler(count, mHandler,
                TingApplication.getAppContext(),
                product);
        mPostScheduler.startPost();
    }

    /**
     * The recorder is flagged as recording before its thread starts, so its loop cannot see false
     * on the first check.
     */
    private void start_scan() {

        mRecorderInstance = new RecordThread(TingApplication.getAppContext(),
                mHandler, mVREngine);

        mRecorderInstance.setRecording(true);
        recorderTh = new Thread(mRecorderInstance);
        recorderTh.start();
    }

    /**
     * Owns the poster threads of one upload session and turns their callbacks into handler
     * messages. It also supplies the identity and product values that every request carries.
     */
    public class PostScheduler {
        public static final String PROVIDER = "VoiceRecordActivity";
        /**
         * Default number of posters, replaced by the constructor argument when that argument is at
         * least 1.
         */
        private int mMaxThreadNums = 3;
        private Handler mHandler = null;
        private Context mContext = null;
        private AudioPoster[] mPosters = null;
        /**
         * Limits connection-failure reports to one 1008 per session; stopPost resets it.
         */
        private boolean hasNotifyConnectFail = false;

        private long start;
        private long end;

        private String mMessage = null;
        private String mProduct;

        /**
         * Device ID from TelephonyManager, sent as the identity form field. Reading it needs the
         * phone-state permission.
         */
        protected String mIdentity;

        /**
         * With a null context every field keeps its default, including a null handler.
         */
        public PostScheduler(Handler handler, Context context, String product) {
            if (context != null) {
                mHandler = handler;
                mContext = context;
                mProduct = product;
                TelephonyManager tm = (TelephonyManager) mContext
                        .getSystemService(Context.TELEPHONY_SERVICE);
                mIdentity = tm.getDeviceId();
            }
        }

        public String getIdentity() {
            return mIdentity;
        }

        public String getProduct() {
            return mProduct;
        }

        /**
         * Example: start_post passes 1, so exactly one AudioPoster is created; 0 or a negative
         * value would leave three.
         */
        public PostScheduler(int threadNums, Handler handler, Context context,
                String product) {
            this(handler, context, product);
            if (threadNums >= 1) {
                mMaxThreadNums = threadNums;
            }
        }

        /**
         * Each poster starts right away and begins polling the shared queue. With several posters,
         * whichever one is free takes the next chunk.
         */
        public synchronized void startPost() {
            showLog("startPost()");
            start = System.currentTimeMillis();
            mPosters = new AudioPoster[mMaxThreadNums];
            for (int i = 0; i < mMaxThreadNums; i++) {
                mPosters[i] = new AudioPoster(this);
                mPosters[i].start();
            }
        }

        /**
         * Marks each live poster as no longer alive, and moves any poster that is mid-request to
         * QUIT so it leaves its loop as soon as that request returns. Threads are neither
         * interrupted nor joined. Clearing mPosters means a later onFinish from those threads
         * finds nothing to report.
         */
        public synchronized void stopPost() {
            if (mPosters != null && mPosters.length > 0) {
                for (int i = 0; i < mPosters.length; i++) {
                    AudioPoster posterInstance = mPosters[i];
                    if (posterInstance != null) {
                        if (posterInstance.isAlived()) {
                            int sendStatus = posterInstance.getSendStatus();
                            if (sendStatus == SendStatus.ISSENDING) {
                                posterInstance.setSendStatus(SendStatus.QUIT);
                            }
                            posterInstance.setAlived(false);
                        }
                    }
                }
            }
            mPosters = null;
            hasNotifyConnectFail = false;
        }

        /**
         * Each poster calls this as its last step. It clears that poster's slot and, once every
         * slot is null, sends 1003 with obj "over". If stopPost has already cleared mPosters, the
         * call does nothing. It shares the scheduler lock with stopPost.
         */
        public synchronized void onFinish(AudioPoster poster) {

            if (mPosters != null) {
                for (int i = 0; i < mMaxThreadNums; i++) {
                    if (mPosters[i] != null && mPosters[i] == poster) {
                        mPosters[i] = null;
                    }
                }

                boolean isAllFinish = true;
                for (int i = 0; i < mMaxThreadNums; i++) {
                    // isAllFinish starts true and stays true only if every slot is null. With one
                    // poster, clearing slot 0 makes it true at once.
                    isAllFinish &= mPosters[i] == null;
                }
                showLog("isAllFinish = " + isAllFinish);
                if (isAllFinish) {

                    Message m = mHandler
                            .obtainMessage(1003, "over");
                    mHandler.sendMessage(m);

                }
            }
        }

        /**
         * Runs on a poster thread and only hands the array to the UI thread as 1011, where it is
         * read. The array is null when the response had no content.item.
         */
        public void onGetResult(JSONArray response) {
            end = System.currentTimeMillis();
            showLog("thread nums = " + mMaxThreadNums + ",total duration = " + (end - start));

            Message m = mHandler.obtainMessage(1011, response);
            mHandler.sendMessage(m);

        }

        /**
         * The first null response from any poster reports 1008. Later failures in the same session
         * are ignored until stopPost resets the flag.
         */
        public void onNetworkFail(AudioPoster poster) {
            if (!hasNotifyConnectFail) {
                Message m = mHandler.obtainMessage(1008);
                mHandler.sendMessage(m);
                hasNotifyConnectFail = true;
            }
        }
    }

    /**
     * Upload worker thread. It takes the oldest chunk from mBackDataList, posts it, and passes
     * parsed results to its scheduler. It repeats this until it is marked not alive, or until it
     * is told to quit while a request is in flight.
     */
    private class AudioPoster extends Thread {
        private PostScheduler mScheduler;

        /**
         * stopPost clears this from another thread, and the loop reads it on every pass, hence
         * volatile.
         */
        private volatile boolean isAlived = false;
        private volatile int sendStatus = SendStatus.INITIAL;

        public AudioPoster(PostScheduler scheduler) {
            mScheduler = scheduler;
            isAlived = true;
        }

        @Override
        public void run() {
            showLog("thread id = " + Thread.currentThread().getId());

            // Time the first chunk was taken, 0 until then; used only for the duration log.
            long start = 0L;
            mIsRecordOver = false;
            showLog("AudioPoster,run()");
            while (isAlived) {
                CallbackData data = null;

                // The chunk is removed under the lock, but the HTTP request runs after the lock is
                // released, so the recorder is never held up by the network.
                synchronized (mBackDataList) {
                    List<CallbackData> dataList = mBackDataList;
                    int size = dataList.size();
                    if (size > 0) {
                        if (start == 0) {
                            start = System.currentTimeMillis();
                        }
                        // Taking index 0 keeps upload order the same as record order when there is
                        // a single poster.
                        data = dataList.remove(0);
                        showLog("AudioPoster,size:" + size);
                    }
                }
                if (data != null) {
                    // Chunks with len 0 are dropped. Example pass: a queued chunk with idx 3 and
                    // 8000 bytes is posted, the response is checked for a result, and the status
                    // ends at ISOVER.
                    if (data.len > 0) {
                        // Checked again because stopPost may have run while the chunk was being
                        // taken.
                        if (isAlived) {
                            sendStatus = SendStatus.ISSENDING;
                            String httpResponse = post(data.idx, data.buffer,
                                    data.len, data.mGlobalKey);
                            showLog("httpResponse = " + httpResponse);
                            // A null response still reaches hasResult below, which returns false
                            // for null.
                            if (httpResponse == null) {
                                mScheduler.onNetworkFail(this);
                            }
                            // A response containing "item" or "backend" is parsed. The array is
                            // delivered only while the poster is still alive, so results that
                            // arrive after a cancel are dropped.
                            if (hasResult(httpResponse)) {
                                showLog("has result");
                                JSONArray itemsResponse = parseResult(httpResponse);
                                // 关闭时，产生的回调不需要继续处理
                                if (isAlived) {
                                    mScheduler.onGetResult(itemsResponse);
                                }
                            }
                            // stopPost moved ISSENDING to QUIT during the request; breaking here
                            // skips ISOVER and goes straight to the exit steps.
                            if (sendStatus == SendStatus.QUIT) {
                                showLog("send status = quit");
                                break;
                            }
                            sendStatus = SendStatus.ISOVER;
                        }
                    }
                }
            }
            long end = System.currentTimeMillis();
            showLog("thread id = " + Thread.currentThread().getId() + ", total duration = " + (end - start));
            // 已关闭
            isAlived = false;

            // The scheduler is told last, after isAlived is false, so onFinish can count this slot
            // as done.
            mScheduler.onFinish(this);
        }

        public int getSendStatus() {
            return sendStatus;
        }

        public void setSendStatus(int sendStatus) {
            this.sendStatus = sendStatus;
        }

        public boolean isAlived() {
            return isAlived;
        }

        public void setAlived(boolean isAlived) {
            this.isAlived = isAlived;
        }

        private static final String KEY_ITEM = "item";
        private static final String KEY_CONTENT = "content";
        private static final String KEY_BACKEND = "backend";

        /**
         * A substring test only. It can also match a response where neither word is a JSON key,
         * and parseResult then returns null.
         */
        private boolean hasResult(String response) {
            return response != null
                    && response.length() != 0
                    && (response.contains(KEY_ITEM) || response
                            .contains(KEY_BACKEND));
        }

        /**
         * Expects an object whose "content" object holds an "item" array, and returns that array.
         * A missing key or malformed JSON gives null, and the parse error is only printed.
         */
        private JSONArray parseResult(String response) {
            JSONArray result = null;
            try {
                JSONObject backEndObj = new JSONObject(response);
                if (backEndObj.has(KEY_CONTENT)) {
                    JSONObject contentObj = backEndObj
                            .getJSONObject(KEY_CONTENT);
                    if (contentObj.has(KEY_ITEM)) {
                        result = contentObj.getJSONArray(KEY_ITEM);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Posts one chunk to the fixed echo.fcgi URL.
         */
        private String post(int idx, byte[] buffer, int len, String globalKey) {
            String connectURL = "http://vse.baidu.com/echo.fcgi";
            return post(connectURL, buffer, len, idx, globalKey);
        }

        public static final boolean LOG = false;

        public static final int ONCE_POST_LENTH = 4096;

        /**
         * Used as both the connect and the read timeout: 30 * 1000 = 30000 ms per request.
         */
        public static final int TIME_OUT = 30 * 1000;

        private static final String multipart_form_data = "multipart/form-data";

        /**
         * Written after two hyphens before each part and, followed by two more hyphens, after the
         * last part.
         */
        private static final String boundary = "****************fD4fH3gL0hK7aI6";

        private static final String ENCODE = "utf-8";
        private static final String RETURN_TYPE = "json";
        private static final String URL = "http://vse.baidu.com/echo.fcgi";
        private static final String lineEnd = "\r\n";
        private static final String twoHyphens = "--";

        /**
         * Sends the six text fields, then the audio bytes as a "content" part when there are any,
         * then the closing boundary. It returns the response body with each line ending in CRLF.
         * Any exception, including the RuntimeException thrown for a non-200 status, is logged and
         * turns into null.
         */
        public String post(String actionUrl, byte[] content, int count,
                int idx, String globalKey) {
            showLog("post idx:" + idx + "; thread id = " + Thread.currentThread().getId() + " global_key=" + globalKey + "; content " + count + "bytes");
            HttpURLConnection conn = null;
            DataOutputStream output = null;
            BufferedReader input = null;
            try {
                URL url = new URL(actionUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(TIME_OUT);
                conn.setReadTimeout(TIME_OUT);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");

                conn.setRequestProperty("Connection", "keep-alive");
                conn.setRequestProperty("Content-Type", multipart_form_data
                        + "; boundary=" + boundary);
                conn.connect();
                output = new DataOutputStream(conn.getOutputStream());
                addFields(output, idx, globalKey);

                // Only the first count bytes of content are written, and no content part is sent
                // for a null buffer or a count of 0.
                if (content != null && count > 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(twoHyphens).append(boundary)
                            .append(lineEnd);
                    sb
                            .append(
                                    "Content-Disposition: form-data; name=\"content\"")
                            .append(lineEnd)
                            .append(lineEnd);
                    output.writeBytes(sb.toString());
                    showLog("content length = " + content.length + ", count = " + count);
                    output.write(content, 0, count);
                    output.writeBytes(lineEnd);
                }
                // Closing delimiter: two hyphens, the boundary, two hyphens, then CRLF.
                output.writeBytes(twoHyphens + boundary + twoHyphens
                        + lineEnd);

                long start = System.currentTimeMillis();

                output.flush();
                // getResponseCode waits for the status line, so the read timeout applies here.
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new RuntimeException("网络错误, url = " + actionUrl);
                } else {
                    input = new BufferedReader(new InputStreamReader(conn
                            .getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String oneLine;
                    // readLine strips line endings, so each line gets CRLF added back; a body
                    // "a\nb" comes back as "a\r\nb\r\n".
                    while ((oneLine = input.readLine()) != null) {
                        response.append(oneLine + lineEnd);
                    }

                    long end = System.currentTimeMillis();
                    String result = response.toString();
                    long duration = (end - start);
                    showLog("duration = " + duration);

                    return result;
                }
            } catch (Exception e) {
                showLog("post error:" + e.toString());
            } finally {
                // A return inside finally replaces any value from the try block. A failure while
                // closing the streams therefore gives null even after a 200 response, and
                // disconnect is then not reached.
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    return null;
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }

        /**
         * Writes six multipart text parts in a fixed order: identity, idx, product, global_key,
         * encode and return_type. Each part is two hyphens and the boundary, the
         * Content-Disposition line, a blank line and the value, each ending in CRLF. writeBytes
         * keeps only the low byte of each char. A write failure is rethrown unchecked and caught
         * in post.
         */
        private void addFields(DataOutputStream output, int idx,
                String global_key) {
            StringBuilder sb = new StringBuilder();
            sb.append(twoHyphens).append(boundary).append(lineEnd);
            sb.append("Content-Disposition: form-data; name=\"identity\"").append(lineEnd).append(lineEnd);
            sb.append(mScheduler.getIdentity()).append(lineEnd);

            sb.append(twoHyphens).append(boundary).append(lineEnd);
            sb.append("Content-Disposition: form-data; name=\"idx\"").append(lineEnd).append(lineEnd);
            // A negative idx is written with its minus sign, for example -4.
            sb.append(idx).append(lineEnd);

            sb.append(twoHyphens).append(boundary).append(lineEnd);
            sb.append("Content-Disposition: form-data; name=\"product\"").append(lineEnd).append(lineEnd);
            sb.append(mScheduler.getProduct()).append(lineEnd);

            sb.append(twoHyphens).append(boundary).append(lineEnd);
            sb.append("Content-Disposition: form-data; name=\"global_key\"").append(lineEnd).append(lineEnd);
            sb.append(global_key).append(lineEnd);

            sb.append(twoHyphens).append(boundary).append(lineEnd);
            sb.append("Content-Disposition: form-data; name=\"encode\"").append(lineEnd).append(lineEnd);
            sb.append(ENCODE).append(lineEnd);

            sb.append(twoHyphens).append(boundary).append(lineEnd);
            sb.append("Content-Disposition: form-data; name=\"return_type\"").append(lineEnd).append(lineEnd);
            sb.append(RETURN_TYPE).append(lineEnd);
            try {
                output.writeBytes(sb.toString());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Recording worker. It reads 16-bit mono PCM at 8000 Hz and feeds it to the native engine. It
     * turns the engine's detection flags and output into queued chunks and handler messages, until
     * its flag is cleared or the engine reports an end state.
     */
    private class RecordThread implements Runnable {
        private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
        private int mFrequency = 8000;
        private int mChannelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;

        /**
         * Cleared from the UI thread by stop_scan and from this thread on an end state; read on
         * every loop pass.
         */
        private volatile boolean mIsRecording = false;
        public volatile int mVolume = 0;
        long mStartTime = 0;
        long mEndTime = 0;
        /**
         * Handler passed in at construction. Most messages go here, but the no-data branch uses
         * the activity's mHandler field instead.
         */
        private Handler mHander;
        private JNI mVREngine;
        /**
         * Engine flag from the previous loop pass, used to detect transitions such as not-started
         * to started.
         */
        private int mLastFlag = 0;

        private File sourceFile = null;

        private File detectFile = null;
        FileOutputStream detectWriter = null;

        private boolean isFirstIn = true;
        /**
         * Held-back chunk used by sendLastDataToList; run() resets it to null at start.
         */
        private CallbackData mBendData;
        private Context mContext;

        /**
         * mfeDetect values as run() handles them: 0 before speech, 1 during speech, 3 when there
         * is no audio data. Any other value, including 2 and 4, is treated as the end of
         * recording.
         */
        private static final int MFE_STATE_DETECT_NOT_STARTED = 0;
        private static final int MFE_STATE_DETECT_STARTED = 1;
        private static final int MFE_STATE_DETECT_END = 2;
        private static final int MFE_STATE_DETECT_NO_DATA = 3;
        private static final int MFE_STATE_DETECT_TOO_SHORT = 4;

        /**
         * Only stores its collaborators; the engine is started later, in run(), on the recording
         * thread.
         */
        public RecordThread(Context context, Handler h, JNI j) {
            mContext = context;
            mHander = h;
            mVREngine = j;

            Calendar cal = Calendar.getInstance();
            mStartTime = cal.getTimeInMillis();
            mEndTime = cal.getTimeInMillis();
        }

        /**
         * Key shared by every chunk of one utterance. run() draws a new random key when it starts
         * and again after each utterance that closes on a started to not-started transition with
         * output.
         */
        private String mGlobalKey;

        /**
         * Reads repeatedly into bytes at the running offset until bytesToRead bytes have arrived
         * or the running total is negative, and returns that total.
         */
        public int ReceiveData(Socket s, byte[] bytes, int bytesToRead)
                throws UnknownHostException, IOException {
            int bytesRead = 0;
            InputStream in = s.getInputStream();
            do {
                bytesRead += in.read(bytes, bytesRead, bytesToRead - bytesRead);
            } while (bytesRead != bytesToRead && bytesRead >= 0);

            return bytesRead;
        }

        /**
         * Rebuilds a detect directory on external storage: deletes its files, deletes and
         * recreates the directory, then creates empty source.pcm and detect.pcm files in it.
         * Errors in the directory steps are swallowed, and file-creation errors are only printed.
         */
        private void createLogFile() {
            try {
                File df = new File(Environment.getExternalStorageDirectory()
                        + "/detect/");
                // The files are deleted first because File.delete does not remove a non-empty
                // directory.
                if (df.exists()) {
                    File files[] = df.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        files[i].delete();
                    }
                }

            } catch (Exception e) {
            }
            try {
                File df = new File(Environment.getExternalStorageDirectory()
                        + "/detect/");
                if (df.exists()) {
                    df.delete();
                }
                df.mkdirs();
            } catch (Exception e) {
            }
            sourceFile = new File(Environment.getExternalStorageDirectory()
                    + "/detect/" + "source.pcm");
            if (sourceFile.exists()) {
                sourceFile.delete();
            }
            try {
                sourceFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            detectFile = new File(Environment.getExternalStorageDirectory()
                    + "/detect/" + "detect.pcm");
            if (detectFile.exists()) {
                detectFile.delete();
            }
            try {
                detectFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void run() {
            try {
                JNI j = mVREngine;
                mLastFlag = 0;
                mBendData = null;
                // A non-zero return means the engine did not start. It is stopped again and 1014
                // is sent before the microphone is touched.
                int iSuccess = j.mfeStart();
                if (iSuccess != 0) {
                    showLog("MFE Engine Start failed. Error code is "
                            + iSuccess);
                    iSuccess = j.mfeStop();
                    // REORDER_MSF_INIT_ERROR
                    Message m = mHander
                            .obtainMessage(1014);
                    mHander.sendMessage(m);
                    return;
                }

                // Raises this thread to audio priority so that reads keep up with the recorder's
                // buffer.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                // The buffer is the platform minimum, but at least 0x2000 = 8192 bytes. At 8000 Hz
                // 16-bit mono that is 4096 samples, about 0.51 s of audio.
                int bufferSize = AudioRecord.getMinBufferSize(getFrequency(),
                        getChannelConfiguration(), getAudioEncoding());
                if (bufferSize <= 0x2000) {
                    bufferSize = 0x2000;
                }

                AudioRecord audioRecord = null;
                // Build.VERSION.SDK is the API level as a string. Below level 7 the recorder is
                // left null here, and the fallback below then builds the same AudioRecord anyway.
                int version = Integer.parseInt(Build.VERSION.SDK);
                if (version >= 7) {
                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                            getFrequency(), getChannelConfiguration(),
                            getAudioEncoding(), bufferSize);
                }
                if (version < 7)
                    audioRecord = null;
                // One retry: an AudioRecord that failed to initialize is released and created
                // again with the same settings.
                if (audioRecord == null || audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                    if (audioRecord != null) {
                        audioRecord.release();
                    }
                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, getFrequency(), getChannelConfiguration(), getAudioEncoding(), bufferSize);
                }
                // For the minimum size of 8192, datPcm takes up to 4096 shorts per read and
                // datBuffer holds up to 8192 bytes of engine output.
                int recordBufferSizeShort = bufferSize / 2;
                int recordBufferSizeByte = bufferSize;
                short[] datPcm = new short[recordBufferSizeShort];
                byte[] datBuffer = new byte[recordBufferSizeByte];

                int bufferReadResultShort = recordBufferSizeShort;

                int flag = -1;
                int readlen = -1;
                int bufferRead = -1;

                // Sequence number of the next chunk in the current utterance; the sign is chosen
                // per chunk below.
                int idx = 1;// 开始号
                boolean stopSent = false;
                // Still uninitialized after the retry: release it, stop the engine, send 1015 and
                // return without recording.
                if (audioRecord == null
                        || audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                    if (audioRecord != null) {
                        audioRecord.release();
                    }
                    iSuccess = j.mfeStop();
                    // REORDER_RECORDER_INIT_ERROR
                    Message m = mHander
                            .obtainMessage(1015);
                    mHander.sendMessage(m);

                    return;
                }

                if (audioRecord != null) {
                    audioRecord.startRecording();
                }
                Random ran = new Random();
                // nextInt(Integer.MAX_VALUE) gives 0 to 2147483646, so the key is a non-negative
                // decimal string.
                mGlobalKey = String.valueOf(ran.nextInt(Integer.MAX_VALUE));
                // Each pass reads one buffer of PCM, runs engine detection, and drains whatever
                // output the engine has ready into datBuffer.
                while (mIsRecording) {
                    bufferRead = audioRecord.read(datPcm, 0,
                            bufferReadResultShort);
                    // Error codes from read are only printed; the pass still runs detection and
                    // drains output.
                    if (bufferRead == AudioRecord.ERROR_INVALID_OPERATION) {
                        try {
                            throw new IllegalStateException(
                                    "read() returned AudioRecord.ERROR_INVALID_OPERATION");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (bufferRead == AudioRecord.ERROR_BAD_VALUE) {
                        try {
                            throw new IllegalStateException(
                                    "read() returned AudioRecord.ERROR_BAD_VALUE");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (bufferRead == AudioRecord.ERROR_INVALID_OPERATION) {
                        try {
                            throw new IllegalStateException(
                                    "read() returned AudioRecord.ERROR_INVALID_OPERATION");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // bufferRead counts shorts, which is why the log below doubles it to report
                    // bytes.
                    if (bufferRead > 0) {
                        j.mfeSendData(datPcm, bufferRead);
                    }

                    flag = j.mfeDetect();
                    // datBuffer is reused on the next pass, which is why every queued chunk gets
                    // its own copy.
                    readlen = j.mfeGetCallbackData(datBuffer,
                            recordBufferSizeByte);
                    showLog("Read len (in bytes) is :" + (bufferRead * 2)
                            + ", detect_flag = " + flag +
                            ", last_flag = " + mLastFlag + ", readlen = " + readlen);
                    // A negative readlen skips the switch, but mLastFlag and the stop check below
                    // still use this pass's flag.
                    if (readlen >= 0) {
                        switch (flag) {
                            // When the last pass was in speech and there is output, this chunk
                            // closes the utterance: it is queued with a negative idx, then idx
                            // restarts at 1 under a new key. Otherwise, pre-speech output is
                            // queued as negative and idx still advances. Example: pre-speech
                            // chunks go out as -1 and -2, speech chunks as 3 and 4, the closing
                            // chunk as -5, and the next utterance starts at 1.
                            case MFE_STATE_DETECT_NOT_STARTED: /* 检测未开始 */
                                if (mLastFlag == MFE_STATE_DETECT_STARTED) {
                                    if (readlen > 0) {
                                        addCallbackDataToList(-idx, flag,
                                                datBuffer, readlen, mGlobalKey);
                                        idx = 1;
                                        mGlobalKey = String.valueOf(ran
                                                .nextInt(Integer.MAX_VALUE));
                                    }
                                } else {
                                    if (readlen > 0) {
                                        addCallbackDataToList(-idx, flag,
                                                datBuffer, readlen, mGlobalKey);
                                        idx++;
                                    }
                                }

                                break;

                            // The first speech pass after a not-started pass sends 1012 so that
                            // the UI shows speaking. Chunks during speech carry positive,
                            // increasing idx values.
                            case MFE_STATE_DETECT_STARTED: /* 检测已开始 */
                                if (mLastFlag == MFE_STATE_DETECT_NOT_STARTED) {
                                    // RECORDER_START_MSG
                                    Message m = mHander
                                            .obtainMessage(1012, "");
                                    mHander.sendMessage(m);
                                }

                                if (readlen > 0) {
                                    addCallbackDataToList(idx, flag, datBuffer,
                                            readlen, mGlobalKey);
                                    idx++;
                                }
                                break;
                            // No audio data: 1011 with an empty String makes the UI show the
                            // no-result view. The flag is above 1, so recording stops after this
                            // pass. stopSent stays false, so a 1005 follows after the loop, and
                            // the UI ignores it because the retry button is then visible.
                            case MFE_STATE_DETECT_NO_DATA: {
                                if (mHandler != null) {

                                    // RES_MSG_TXT
                                    Message m = mHandler.obtainMessage(1011, "");
                                    mHandler.sendMessage(m);
                                    mIsRecordOver = true;
                                }

                                break;
                            }
                            // Any other flag ends recording. 1005 is sent first so that the UI
                            // shows the recognizing state, then the remaining output is queued as
                            // the final chunk with a negative idx. stopSent keeps the block after
                            // the loop from sending a second 1005.
                            default: {
                                // RECORDER_STOP_MSG
                                Message m = mHander
                                        .obtainMessage(1005, "");
                                mHander.sendMessage(m);

                                if (readlen > 0) {
                                    addCallbackDataToList(-idx, flag, datBuffer,
                                            readlen, mGlobalKey);
                                }

                                mIsRecordOver = true;
                                stopSent = true;
                                break;
                            }
                        }
                    }

                    // Saved before the stop check, so the next pass compares against this flag.
                    mLastFlag = flag;

                    // 检测结束或出错时停止录音
                    if (flag > MFE_STATE_DETECT_STARTED
                            || flag < MFE_STATE_DETECT_NOT_STARTED) {
                        // Flags 2, 3, 4 and any negative flag end the loop; 0 and 1 keep it
                        // running.
                        setRecording(false);
                    }
                }

                // Reached when the loop ended through stop_scan or the no-data flag. readlen and
                // datBuffer still hold the last pass's values: any output is queued as a final
                // negative chunk, and 1005 moves the UI to recognizing.
                if (!mIsRecording && !stopSent) {
                    if (readlen > 0) {
                        addCallbackDataToList(-idx, flag, datBuffer,
                                readlen, mGlobalKey);
                    }
                    mIsRecordOver = true;
                    // RECORDER_STOP_MSG
                    Message m = mHander.obtainMessage(1005, "");
                    mHander.sendMessage(m);
                }

                // The engine is stopped and the microphone released once the loop has ended; a
                // Throwable earlier in run() is only printed.
                int iError = j.mfeStop();
                if (iError != 0) {
                    showLog("MFE Engine Stop failed. Error code is "
                            + iError);
                }
                audioRecord.stop();
                audioRecord.release();
                showLog("Exit from the recording thread");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Queues the held-back chunk in mBendData, keeping its idx when isInit is true and
         * negating it otherwise, then clears mBendData. The buffer array is shared with mBendData
         * rather than copied, and mGlobalKey is left null. Nothing happens when no chunk is held.
         */
        private void sendLastDataToList(boolean isInit) {
            if (mBendData != null) {
                CallbackData data = new CallbackData();
                data.idx = isInit ? mBendData.idx : -mBendData.idx;
                data.flag = mBendData.flag;
                data.len = mBendData.len;
                data.buffer = mBendData.buffer;
                synchronized (mBackDataList) {
                    mBackDataList.add(data);
                    showLog("write Data:idx=" + data.idx + " flag="
                                + data.flag + " len=" + data.len);
                }
                mBendData = null;
            }
        }

        /**
         * Called from the UI thread by stop_scan and from run() itself.
         */
        public void setRecording(boolean isRecording) {
            this.mIsRecording = isRecording;
        }

        public boolean isRecording() {
            return mIsRecording;
        }

        /**
         * Frequency and channel are read only when run() builds the AudioRecord, so changing them
         * takes effect only before the thread starts.
         */
        public void setFrequency(int mFrequency) {
            this.mFrequency = mFrequency;
        }

        public int getFrequency() {
            return mFrequency;
        }

        public void setChannelConfiguration(int mChannelConfiguration) {
            this.mChannelConfiguration = mChannelConfiguration;
        }

        public int getChannelConfiguration() {
            return mChannelConfiguration;
        }

        public int getAudioEncoding() {
            return audioEncoding;
        }

        /**
         * Builds a chunk holding a copy of the first readlen bytes of datBuffer, without queuing
         * it and without a global key.
         */
        private CallbackData getCallbackData(int idx, int flag,
                byte[] datBuffer, int readlen) {
            showLog("getCallbackData:idx=" + idx + " flag=" + flag
                    + " len=" + readlen);
            CallbackData data = new CallbackData();
            data.idx = idx;
            data.flag = flag;
            data.len = readlen;

            byte[] buffer = new byte[readlen];
            for (int i = 0; i < readlen; i++) {
                buffer[i] = datBuffer[i];
            }
            data.buffer = buffer;

            return data;
        }

        /**
         * Copies the first readlen bytes because datBuffer is overwritten on the next pass. The
         * copy is appended at the tail under the list lock, and posters take chunks from the head.
         */
        private void addCallbackDataToList(int idx, int flag,
                byte[] datBuffer, int readlen, String global_key) {
            CallbackData data = new CallbackData();
            data.idx = idx;
            data.flag = flag;
            data.len = readlen;
            data.mGlobalKey = global_key;

            byte[] buffer = new byte[readlen];
            for (int i = 0; i < readlen; i++) {
                buffer[i] = datBuffer[i];
            }
            data.buffer = buffer;

            synchronized (mBackDataList) {
                mBackDataList.add(data);
                int size = mBackDataList.size();
                showLog("write Data:idx=" + data.idx + " flag=" + data.flag +
                        " len=" + data.len + " recordData size:" + size);
            }
        }

        public static final int SPEECH_OVER_FLAG = 10;

    }
}
