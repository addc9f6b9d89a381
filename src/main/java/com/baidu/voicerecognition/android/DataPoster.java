/*
 * Buffers recorded audio chunks into upload packages and posts each one as a hand-built multipart
 * HTTP request to the configured server. It then turns the server's answer or the failure into
 * network-status notifications. Incoming chunks go from onReceiveData through postData to a single
 * schedule HandlerThread, where onHandleMessage fills the buffer, numbers each package and either
 * starts an upload thread or caches the package. Each upload thread runs postData(AudioData),
 * which sends the request, parses the reply and reports back with MESSAGE_POSTED_DATA, which frees
 * a slot and starts the next cached package. stop() sets a flag and queues a message that clears
 * the cache and quits the thread, while getResult and getJsonResult read what parseResponse
 * stored.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.android.common.logging.Log;
import com.baidu.android.common.net.ConnectManager;
import com.baidu.android.common.net.ProxyHttpClient;
import com.baidu.music.common.utils.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 依据采样的音频数据的不同，来填充进WIFI和非WIFI包中，并上传到服务器上。
 * 
 */
final class DataPoster extends DataUploader{
    private static final String TAG = DataPoster.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Packages that were ready while MAX_THREAD_NUMBER uploads were already running, kept in FIFO
     * order; they are started one by one as uploads report back.
     */
    private LinkedList<AudioData> mCachedDataList = new LinkedList<AudioData>();
    /**
     * Package counter within the current sentence; it is touched only in onHandleMessage, so it
     * changes on the schedule thread alone. It is reset to 0 when a sentence ends.
     */
    private int mSequence = 0;
    //上传线程的最大线程数
    private static final int MAX_THREAD_NUMBER = 3;
    /**
     * Number of uploads started but not yet reported back with MESSAGE_POSTED_DATA; compared
     * against MAX_THREAD_NUMBER before each new upload.
     */
    private int mCurrentThreadNum = 0;
    private ConnectManager mConnectManager;
    /**
     * Set once by stopPostingData from the caller's thread and read by the schedule and upload
     * threads to drop further work.
     */
    private boolean isStopped = false;
    /**
     * The single thread whose looper runs onHandleMessage, so buffer, sequence and cache updates
     * happen in message order.
     */
    private HandlerThread mSheduleThread;
    /**
     * Last "content" object from a successful reply; it is written by upload threads and returned
     * as is by getJsonResult.
     */
    private JSONObject jsonResult = null;
    private Handler mSheduleHandler;
    private ArrayList<String> mResult = null;
    /**
     * corpus_no from the latest parsed reply; getResult reports it, and it stays 0 until a reply
     * is parsed.
     */
    private long mServerUnique = 0;

    /**
     * Multipart boundary token; the body delimiters in postData put two more dashes in front of
     * it, and the closing delimiter also puts two after it.
     */
    private static final String BOUNDARY = "--BD**VR++LIB";
    /**
     * One form field: a delimiter line, a Content-Disposition header naming the field, a blank
     * line, then the value; the two %s take name and value.
     */
    private static final String BOUNDARY_LINE = "\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s";

    //put all filed to request
    private static final String REQUEST_KEY_IDENTITY = "identity";
    private static final String REQUEST_KEY_IDX = "idx";
    private static final String REQUEST_KEY_PRODUCT = "product";
    private static final String REQUEST_KEY_GLOBAL_KEY = "global_key";
    private static final String REQUEST_KEY_RETURN_TYPE = "return_type";
    private static final String REQUEST_KEY_PROTOCOL = "protocol";
    private static final String REQUEST_KEY_VERSION = "version";
    private static final String REQUEST_KEY_APP_NAME = "app_name";
    private static final String REQUEST_KEY_PROP = "prop";
    private static final String REQUEST_KEY_STATISTIC = "statistic";
    private static final String REQUEST_KEY_PLATFORM = "platform";
    private static final String REQUEST_KEY_ENCODE = "encode";

    private static final String REQUEST_VALUE_JSON = "json";
    private static final String RESPONSE_KEY_ERR_NO = "err_no";
    private static final String RESPONSE_KEY_ERR_STRING = "error";
    private static final String RESPONSE_KEY_CORPUS_NO = "corpus_no";
    private static final String RESPONSE_KEY_RESULT_SN = "sn";
    private static final String RESPONSE_KEY_CONTENT = "content";
    private static final String RESPONSE_KEY_RESULT_IDX = "idx";
    private static final String RESPONSE_KEY_RESULT = "result";
    /**
     * Default package buffer capacity in bytes, used unless DebugControl.sNetworkPackSize
     * overrides it.
     */
    private static final int    WIFI_PACKAGE_SIZE = 1024 * 4;
    /**
     * Holds audio bytes not yet packaged; feedBuffer always clears it after copying out, so
     * position() is the number of pending bytes.
     */
    private ByteBuffer mBuffer;
    private int mProductId;
    /**
     * When 1, feedBuffer sends most chunks on at once instead of gathering them up to the buffer
     * capacity.
     */
    private int dataType;
    private String mServerUrl;
    private String mPlatformString;
    private String mStatisticString;
    private int mProp;
    private static final int MESSAGE_APPEND_DATA = 1;
    private static final int MESSAGE_POSTED_DATA = 2;
    private static final int MESSAGE_APPEND_SENTENCE_END_DATA = 3;
    private static final int MESSAGE_APPEND_LAST_DATA = 4;
    private static final int MESSAGE_STOPED = 5;

    //错误码
    private static final int ERROR_CODE_SUCCESS = 0;
    private static final int ERROR_CODE_SERVER_PARAM_ERROR = 1;
    private static final int ERROR_CODE_SERVER_RECOGNITION_ERROR = 2;
    private static final int ERROR_CODE_SERVER_INTERNAL_ERROR = 3;
    private static final int ERROR_CODE_INVALID_APP_NAME = 4;
    private static final int ERROR_CODE_SERVER_NO_RESULT = -4;
    private static final int ERROR_CODE_SPEECH_QUALITY_ERROR1 = -6;
    private static final int ERROR_CODE_SPEECH_QUALITY_ERROR2 = -7;
    private static final int ERROR_CODE_SPEECH_QUALITY_ERROR3 = -8;
    private static final int ERROR_CODE_SPEECH_QUALITY_ERROR4 = -9;
    private static final int ERROR_CODE_SPEECH_QUALITY_ERROR5 = -10;

    private static final int ERROR_CODE_SERVER_TIMEOUT = -1;
    private static final int ERROR_CODE_SPEECH_TOO_SHORT = -2;
    private static final int ERROR_CODE_SPEECH_TOO_LONG = -3;
    private static final int ERROR_CODE_SPEECH_SILENCE = -5;
    private static final int ERROR_CODE_CONNECT_ERROR = -1001;
    private static final int ERROR_CODE_SPEECH_FROMAT_UNKNOWN = -11;
    private static final int ERROR_CODE_PARSE_ERROR = -1002;

    private HashMap<String, String> mSentenceMap;
    private String mGlobalKey;
    /**
     * Keys of all sentences in the order they started; getResult walks it to join sentence texts
     * in speaking order.
     */
    private ArrayList<String> mGlobalKeyQueue;
    private boolean isLastDataBuffered = false;
    private String mUid;
    /**
     * Sampled once in the constructor; createHttpClient uses it to pick the per-byte timeout
     * factor for the whole session.
     */
    private boolean isUsingWifi = false;

    private Context mContext;


    private int bufferSeq = 0;

    /**
     * One upload package; sequence is the 1-based idx inside its sentence, negated for the
     * sentence's final package, and globalKey is fixed at creation so the package keeps its
     * sentence's key after mGlobalKey rotates.
     */
    private static class AudioData {
        byte[] data = null;
        int sequence;
        String globalKey;
        public AudioData(byte[] b, int seq, String key) {
            data = b;
            sequence = seq;
            globalKey = key;
        }

        public int getDataLength() {
            return data == null ? 0 : data.length;
        }
    }

    /**
     * Entry point for each recorded chunk; the flags say whether it closes a sentence or the whole
     * recording.
     */
    @Override
    public void onReceiveData(byte[] data, boolean isSentenceEnd, boolean isLastData) {
        postData(data, isSentenceEnd, isLastData);
    }

    @Override
    public void stop() {
        stopPostingData();
    }

    interface DataPostListener {
        public void onNetworkStatusChanged(int status, DataPoster poster);
    }

    /**
     * Starts the schedule thread before anything can post to it, creates the first sentence key
     * and queues it, and takes server, product and statistic settings from config.
     */
    DataPoster(Context context, VoiceRecognitionConfig config) {
        mConnectManager = new ConnectManager(context);
        mSheduleThread = new HandlerThread("PostDataSheduleThread");
        mSheduleThread.start();
        // Every message goes to onHandleMessage on mSheduleThread, so all buffer and queue work
        // runs in one order on that thread.
        mSheduleHandler = new Handler(mSheduleThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onHandleMessage(msg);
            }
        };
        mContext = context;
        mGlobalKey = generateGlobalKey();
        mGlobalKeyQueue = new ArrayList<String>();
        mGlobalKeyQueue.add(mGlobalKey);
        mUid = Device.getDeviceID(context);
        mResult = new ArrayList<String>();
        mProductId = config.productId;
        mServerUrl = config.serverUrl;
        mPlatformString = Utility.generatePlatformString();
        mStatisticString = config.statisticInfo;
        mProp = config.prop;
        dataType = config.dataType;
        isUsingWifi =  isUsingWifi(context);
        // Must run before any chunk arrives, since feedBuffer and the timeout math both read
        // mBuffer's capacity.
        initBuffer();
    }
    /**
     * 客户端将每次返回的音频数据都交给上传线程去处理，这里就需要判断是否需要将若干声音数据集合起来成为一个数据。
     * @param msg
     */
    private void onHandleMessage(Message msg) {
        int what = msg.what;
        int retCode = msg.arg1;
        // For MESSAGE_POSTED_DATA obj is not set, so data is null and len is 0; arg1 then holds
        // the upload's result code.
        byte[] data = (byte[])msg.obj;
        int len = (data == null) ? 0 : data.length;
        LogUtil.d(TAG, "onHandleMessage, what="+msg.what+", retCode="+retCode + ", dataLen=" + len);
        AudioData ad = null;
        
        switch (what) {
        case MESSAGE_APPEND_DATA:
            // Returns a package only when the buffer policy decides to flush, so a chunk may just
            // be held and no idx is used up.
            byte[] dataToUpload = feedBuffer(data, false);
            if (dataToUpload != null) {
                // Positive idx numbers a package in the middle of a sentence, e.g. the first three
                // flushed packages get 1, 2 and 3.
                mSequence ++;
                int sequence = mSequence;
                LogUtil.d(TAG, "onHandleMessage, mCurrentThreadNum="+mCurrentThreadNum+", dataToUpload.len=" + dataToUpload.length);
                
                //如果当前的线程数小于最大的上传线程数，则直接上传，否则缓存该音频数据
                if (mCurrentThreadNum < MAX_THREAD_NUMBER) {
                    // Counts the upload before it starts; it is taken back only when
                    // MESSAGE_POSTED_DATA arrives with success.
                    mCurrentThreadNum ++;
                    ad = new AudioData(dataToUpload, sequence, mGlobalKey);
                    uploadData(ad);
                } else {
                    //否则就将音频数据缓存起来
                    ad = new AudioData(dataToUpload, sequence, mGlobalKey);
                    mCachedDataList.add(ad);
                }
            }
            break;
        // Success frees a slot and starts the oldest cached package; any other code is turned into
        // a status event and the slot stays counted.
        case MESSAGE_POSTED_DATA://这个消息是上传线程做完上传数据后，通知调度线程的消息。
            if (retCode == ERROR_CODE_SUCCESS) {
                if (jsonResult != null) {
                    // Notified only when a reply has already delivered a content object.
                    notifyNetworkStatus(65538);
                }
                mCurrentThreadNum --;
                //如果缓存的个数大于0，则立刻将第一个缓存的音频数据拿出来上传，否则就不做任何处理。
                if (mCurrentThreadNum < MAX_THREAD_NUMBER && mCachedDataList.size() > 0) {
                    // FIFO order keeps packages going up in the order they were numbered, as far
                    // as at most three parallel threads allow.
                    ad = mCachedDataList.removeFirst();
                    mCurrentThreadNum ++;
                    uploadData(ad);
                }
                return;
            }
            
            // Fallback for codes not listed below, e.g. a non-200 HTTP status such as 404 that
            // postData returns as is.
            int eventId = 262146;
            switch (retCode) {
            case ERROR_CODE_SPEECH_FROMAT_UNKNOWN:
                eventId = 327697;
                break;
            case ERROR_CODE_SPEECH_QUALITY_ERROR1:
                eventId = 327686;
                break;
            case ERROR_CODE_SPEECH_QUALITY_ERROR2:
                eventId = 327687;
                break;
            case ERROR_CODE_SPEECH_QUALITY_ERROR3:
                eventId = 327688;
                break;
            case ERROR_CODE_SPEECH_QUALITY_ERROR4:
                eventId = 327689;
                break;
            case ERROR_CODE_SPEECH_QUALITY_ERROR5:
                eventId = 327696;
                break;
            case ERROR_CODE_SPEECH_TOO_LONG:
                eventId = 327683;
                break;
            case ERROR_CODE_SPEECH_TOO_SHORT:
                eventId = 327682;
                break;
            case ERROR_CODE_SPEECH_SILENCE:
                eventId = 327685;
                break;
            case ERROR_CODE_SERVER_TIMEOUT:
                eventId = 327681;
                break;
            case ERROR_CODE_SERVER_NO_RESULT:
                eventId = 327684;
                break;
            case ERROR_CODE_SERVER_PARAM_ERROR:
                eventId = 331777;
                break;
            case ERROR_CODE_SERVER_RECOGNITION_ERROR:
                // 识别错误不通知网络状态
                return;
            case ERROR_CODE_SERVER_INTERNAL_ERROR:
                eventId = 331779;
                break;
            case ERROR_CODE_INVALID_APP_NAME:
                eventId = 331781;
                break;
            case ERROR_CODE_CONNECT_ERROR:
                eventId = 262146;
                break;
            case ERROR_CODE_PARSE_ERROR:
                eventId = 262148;
                break;
            }
            // Only the event chosen by the switch is sent; ERROR_CODE_SERVER_RECOGNITION_ERROR has
            // already returned with no event.
            notifyNetworkStatusChanged(eventId);
            break;
        case MESSAGE_APPEND_SENTENCE_END_DATA:
        case MESSAGE_APPEND_LAST_DATA:
            // Joins whatever is still buffered with the final chunk, e.g. 1200 pending bytes plus
            // a 500-byte chunk give one 1700-byte package; if both are empty the result is null.
            dataToUpload = feedBuffer(data, true);
            mSequence ++;
            // The final package of a sentence gets the negated count, e.g. after packages 1 and 2
            // it is sent as -3; a sentence with nothing flushed before its end sends -1.
            int sequence = -mSequence;
            //如果当前的线程数小于最大的上传线程数，则直接上传，否则缓存该音频数据
            if (mCurrentThreadNum < MAX_THREAD_NUMBER) {
                // The final package is always numbered and sent or cached, even with null data;
                // uploadData then skips the HTTP call when that happens at idx -1.
                mCurrentThreadNum ++;
                ad = new AudioData(dataToUpload, sequence, mGlobalKey);
                uploadData(ad);
            } else {
                //否则就将音频数据缓存起来
                ad = new AudioData(dataToUpload, sequence, mGlobalKey);
                mCachedDataList.add(ad);
            }
            
            // The next sentence's key goes into the queue so getResult can join sentences in
            // order. The new key and the reset to 0 make the next sentence's first package idx 1
            // again.
            if (what == MESSAGE_APPEND_SENTENCE_END_DATA) {
                if (mGlobalKeyQueue == null) {
                    mGlobalKeyQueue = new ArrayList<String>();
                }
                mGlobalKey = generateGlobalKey();
                mGlobalKeyQueue.add(mGlobalKey);
                mSequence = 0;
            } 
            else if (what == MESSAGE_APPEND_LAST_DATA) {
                isLastDataBuffered = true;
            }
            break;
        // Any package still cached is dropped; uploads already running check isStopped and do not
        // report back.
        case MESSAGE_STOPED:
            mCachedDataList.clear();
            // HandlerThread.quit is only available from platform API level 5, so on older levels
            // the thread is left running.
            if (Build.VERSION.SDK_INT >= 5) {
                mSheduleThread.quit();
            }
            break;
        }
    }

    /**
     * Capacity is the package size limit feedBuffer works with and the base of postData's initial
     * buffer size.
     */
    private void initBuffer() {
        if (DebugControl.sNetworkPackSize == -1) {
            mBuffer = ByteBuffer.allocate(WIFI_PACKAGE_SIZE);
        } else {
            mBuffer = ByteBuffer.allocate(DebugControl.sNetworkPackSize);
        }
    }

    /**
     * Decides whether a chunk is held or returned as an upload package; non-end chunks follow the
     * dataType policy and end chunks flush everything that is pending.
     */
    private byte[] feedBuffer(byte[] data, boolean isEndData) {
        byte[] dataToUpload = null;
        
        LogUtil.d(TAG, "feedBuffer, data="+data.length+", isEndData="+isEndData);
        
        // With dataType 1 a chunk that fits is put in and copied straight back out, so it goes up
        // alone at its own size.
        if (dataType == 1 && data != null && !isEndData) {
            int bufferRemained = mBuffer.remaining();
            int dataLength = data.length;
            
            // E.g. with an empty 4096-byte buffer a 1000-byte chunk becomes a 1000-byte package at
            // once and the buffer is left empty.
            if (dataLength <= bufferRemained) { //缓冲区的空间还足够
                mBuffer.put(data);
                dataToUpload = new byte[mBuffer.position()];
                mBuffer.flip();
                mBuffer.get(dataToUpload);
                mBuffer.clear();
            } 
            else if (dataLength <= mBuffer.capacity()) { //缓冲区的空间不够，但是缓冲区的空间足够容纳这些数据
                // Flushes the pending bytes first so the new chunk starts a fresh buffer and is
                // sent on a later call.
                if (mBuffer.position() > 0) { //前面的空间已经不够，所以发送目前缓冲器存储的数据
                    dataToUpload = new byte[mBuffer.position()];
                    mBuffer.flip();
                    mBuffer.get(dataToUpload);
                    mBuffer.clear();
                }
                
                mBuffer.put(data);
            }
            //缓冲器都无法容纳这些数据
            else {
                // A chunk larger than the whole capacity, e.g. 5000 bytes against 4096, is sent on
                // unchanged and the buffer is left as it was.
                dataToUpload = data;
            }
            
            LogUtil.d(TAG, "feedBuffer, bufferSeq="+this.bufferSeq+", mBuffer="+mBuffer.position()+", dataToUpload="+dataToUpload);
        } 
        else if (!isEndData) {
            // Gathering mode: chunks pile up until one no longer fits, e.g. 1600-byte chunks at
            // 4096 capacity give pos 1600, then 3200, and the third chunk flushes a 3200-byte
            // package and is held.
            if (data != null) {
                int bufferRemained = mBuffer.remaining();
                int dataLength = data.length;
                
                if (dataLength <= bufferRemained) { // 缓冲区的空间还足够
                    mBuffer.put(data);
                } 
                else if (dataLength <= mBuffer.capacity()) { //缓冲区的空间不够，但是缓冲区的空间足够容纳这些数据
                    if (mBuffer.position() > 0) { //前面的空间已经不够，所以发送目前缓冲器存储的数据
                        dataToUpload = new byte[mBuffer.position()];
                        mBuffer.flip();
                        mBuffer.get(dataToUpload);
                        mBuffer.clear();
                    }
                    
                    mBuffer.put(data);
                }
                //当前的缓冲器无法容纳这些数据时，则直接发送这些数据。
                else {
                    dataToUpload = data;
                } 
            }
        } 
        else {
            //首先计算缓冲区和数据的总大小
            int uploadDataSize = 0;
            // The total counts pending buffer bytes first so they come before the final chunk in
            // the package.
            uploadDataSize += mBuffer.position();
            
            if (data != null) {
                uploadDataSize += data.length;
            }
            
            // When nothing is pending and data is null, dataToUpload stays null and the caller
            // numbers an empty package.
            if (uploadDataSize > 0) {
                dataToUpload = new byte[uploadDataSize];
                int arrayFilled = 0;

                if (mBuffer.position() > 0) {
                    arrayFilled = mBuffer.position();
                    mBuffer.flip();
                    mBuffer.get(dataToUpload, 0, arrayFilled);
                    mBuffer.clear();
                }
                
                if (data != null) {
                    System.arraycopy(data, 0, dataToUpload, arrayFilled, data.length);
                }
            }
        }
        return dataToUpload;
    }

    /**
     * 生成一个标志该请求从开始录音到最后返回结果的唯一标识符
     * @return
     */
    public String generateGlobalKey() {
        // Builds 16 independent random decimal digits, so keys may start with 0 and are compared
        // as strings only.
        Random random = new Random();
        StringBuffer sb = new StringBuffer(16);
        
        for (int i = 0; i < 16; i ++) {
            int r = random.nextInt(10);
            sb.append(r);
        }

        return sb.toString();
    }
    
    /**
     * Runs on the caller's thread and only queues work; isLastData wins over isSentenceEnd when
     * both are set, and chunks arriving after stop() are dropped.
     */
    private void postData(byte[] data, boolean isSentenceEnd, boolean isLastData) {
        LogUtil.d(TAG, "postData, data=" + data.length + ", flag=" + isSentenceEnd + "|" + isLastData);
        if (!isStopped) {
            //如果当前的句子还没有结束
            if (!isLastData && !isSentenceEnd) {
                mSheduleHandler.obtainMessage(MESSAGE_APPEND_DATA, data).sendToTarget();
            }
            else {
                if (isLastData) {
                    mSheduleHandler.obtainMessage(MESSAGE_APPEND_LAST_DATA, data).sendToTarget();
                } 
                else if (isSentenceEnd) {
                    mSheduleHandler.obtainMessage(MESSAGE_APPEND_SENTENCE_END_DATA, data).sendToTarget();
                }
            }
        }
    }

    /**
     * The first call alone queues MESSAGE_STOPED; later calls do nothing.
     */
    private void stopPostingData() {
        if (!isStopped) {
            isStopped = true;
            mSheduleHandler.obtainMessage(MESSAGE_STOPED).sendToTarget();
        }
    }

    /**
     * 上传音频数据到服务器
     * @param audioData
     */
    private void uploadData(AudioData audioData) {
        // Called only from the schedule thread, and returns at once: the network work runs on a
        // new thread per package.
        LogUtil.d(TAG, "uploadData, audioData=" + audioData.sequence + ", len=" + audioData.getDataLength());
        if (!isStopped) {
            final AudioData ad = audioData;
            //网络开始连接
            if (audioData.sequence == 1
                || audioData.sequence == -1) {
                // A sentence's first package, whether idx 1 or a lone final -1, signals that the
                // connection is starting.
                notifyNetworkStatusChanged(65537);
            }
    
            // An empty final package at idx -1 counts as an instant success without any request,
            // which frees the upload slot it took.
            if (audioData.sequence == -1 && audioData.data == null) {
                mSheduleHandler.obtainMessage(MESSAGE_POSTED_DATA, ERROR_CODE_SUCCESS, ad.sequence).sendToTarget();
            } 
            else {
                // Each upload gets its own thread; the result is handed back through
                // mSheduleHandler so counters change only on the schedule thread.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        int errorCode;
                        //声音发送到服务器上
                        errorCode = postData(ad);
                        //通知切换线程
                        if (!isStopped) {
                            mSheduleHandler.obtainMessage(MESSAGE_POSTED_DATA, errorCode, ad.sequence).sendToTarget();
                        }
                    }
                };
                Thread t = new Thread(r);
                t.setName("PostDataThread");
                t.start();
            }
        }
    }

    /**
     * 上传音频数据到服务器上。
     * @param ad
     */
    private int postData(AudioData ad) {
        // Runs on an upload thread and returns 0 or a server err_no, a non-200 HTTP status, or one
        // of the local connect and parse codes.
        LogUtil.d(TAG, "postData, seq=" + ad.sequence + ", audioData=" + ad.getDataLength());
        String url = this.mServerUrl;
        // Sent as the protocol field of every request.
        int protocol = 1000;
        int sequence = ad.sequence;
        // Initial size only; ByteArrayBuffer grows as the header, audio and trailer are appended.
        int bufferSize = mBuffer.capacity() * 2;
        ByteArrayBuffer requestBuffer = new ByteArrayBuffer(bufferSize);
        requestBuffer.clear();
        StringBuilder pre = new StringBuilder();
        Formatter f = new Formatter(pre, Locale.US);
        // Fields are written in a fixed order ahead of the audio part; idx carries the signed
        // sequence, so the server can tell a sentence's final package.
        f.format(BOUNDARY_LINE, REQUEST_KEY_IDENTITY, mUid);
        f.format(BOUNDARY_LINE, REQUEST_KEY_IDX, sequence);
        f.format(BOUNDARY_LINE, REQUEST_KEY_PRODUCT, mProductId);
        //所有的请求包都要跟上globalKey
        f.format(BOUNDARY_LINE, REQUEST_KEY_GLOBAL_KEY, ad.globalKey);
        f.format(BOUNDARY_LINE, REQUEST_KEY_RETURN_TYPE, REQUEST_VALUE_JSON);
        f.format(BOUNDARY_LINE, REQUEST_KEY_PROTOCOL, protocol);
        f.format(BOUNDARY_LINE, REQUEST_KEY_VERSION, "1.0.1.21");
        f.format(BOUNDARY_LINE, REQUEST_KEY_APP_NAME, mContext.getPackageName());
        
        // prop and statistic go only with a sentence's first package, idx 1 or -1.
        if (sequence == 1 || sequence == -1) {
            if (mProp > 0) {
                f.format(BOUNDARY_LINE, REQUEST_KEY_PROP, mProp);
            }
            if (!TextUtils.isEmpty(mStatisticString)) {
                f.format(BOUNDARY_LINE, REQUEST_KEY_STATISTIC,
                        mStatisticString);
            }
        }
        
        f.format(BOUNDARY_LINE, REQUEST_KEY_PLATFORM, mPlatformString);
        f.format(BOUNDARY_LINE, REQUEST_KEY_ENCODE, "utf-8");
        // Last part header: the raw audio bytes follow directly after its blank line.
        pre.append("\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"content\"; Content-Type: audio/x-wav\r\n\r\n");
        byte[] startpart = pre.toString().getBytes();
        requestBuffer.append(startpart, 0, startpart.length);
        
        if (ad.data != null) {
            requestBuffer.append(ad.data, 0, ad.data.length);
        }
        
        // Closing delimiter: the boundary with two dashes before and after ends the multipart
        // body.
        String end = "\r\n----BD**VR++LIB--\r\n";
        byte[] endpart = end.getBytes();
        requestBuffer.append(endpart, 0, endpart.length);
        ByteArrayEntity bae = new ByteArrayEntity(requestBuffer.toByteArray());
        // The boundary named here must match the one used for the delimiters above, or the server
        // cannot split the parts.
        bae.setContentType("multipart/form-data; boundary=" + BOUNDARY);
        // Timeouts depend on the whole body length, not just the audio bytes.
        ProxyHttpClient httpclient = createHttpClient(ad, (int) bae.getContentLength());
        HttpPost httppost = new HttpPost(url);
        httppost.setEntity(bae);
        
        // A stop during body building skips the request and reports a connect error; uploadData
        // then does not pass it on because isStopped is set.
        if (isStopped) {
            httpclient.close();
            return ERROR_CODE_CONNECT_ERROR;
        }
        
        try {
            HttpResponse response = httpclient.execute(httppost);
            // Only a 200 reply is parsed; parseResponse may itself throw JSONException, which ends
            // up as ERROR_CODE_PARSE_ERROR.
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity resEntity = response.getEntity();
                String result = EntityUtils.toString(resEntity, "utf-8");
                return parseResponse(result, sequence);
            } 
            else {
                // The raw HTTP status becomes the result code and falls to the default event in
                // onHandleMessage.
                return response.getStatusLine().getStatusCode();
            }
        } 
        catch (JSONException e) {
            Log.d(TAG, "parse error", e);
            return ERROR_CODE_PARSE_ERROR;
        } 
        catch (ClientProtocolException e) {
            Log.d(TAG, "ClientProtocolException", e);
            return ERROR_CODE_CONNECT_ERROR;
        } 
        catch (IOException e) {
            Log.d(TAG, "IOException", e);
            return ERROR_CODE_CONNECT_ERROR;
        } 
        finally {
            httpclient.close();
        }
    }

    /**
     * 根据发送的音频数据判断网络连接超时的时间。这里需要注意以下两点：
     * 1、客户端在上传音频前，默认是WIFI包，所以进行网络的判断。
     * 2、读取超时时间是连接超时时间的两倍。
     * @param audioData
     * @return
     */
    private ProxyHttpClient createHttpClient(AudioData audioData, int totalDataLength) {
        // Timeouts are in milliseconds; the socket timeout is always twice the connect timeout.
        ProxyHttpClient httpclient = new ProxyHttpClient(mContext, mConnectManager);
        int dataLength = audioData.getDataLength();
        // Factor per byte of data: 1 on Wi-Fi, 3 otherwise.
        int networkSpeed = isUsingWifi ? 1 : 3;// 1:wifi, 3:g2/g3
        int httpTimeout = -1;
        
        // A debug setting other than -1 replaces the computed value for every package.
        if (DebugControl.sConnectTimeout != -1) {
            httpTimeout = DebugControl.sConnectTimeout;
        } 
        else if (audioData.sequence > 0) {
            // Middle packages: e.g. a 4600-byte body over Wi-Fi gives 4600 + 3000 + 3000 = 10600
            // ms connect and 21200 ms socket timeout.
            httpTimeout = totalDataLength * networkSpeed + 3 * 1000;
            httpTimeout += 3 * 1000;
        } 
        else {
            // Final packages: e.g. off Wi-Fi with capacity 4096 and 1700 audio bytes, 12288 + 1700
            // + 6000 = 19988 ms connect and 39976 ms socket timeout.
            httpTimeout = mBuffer.capacity() * networkSpeed
                         + dataLength + 3 * 1000
                         + 3 * 1000;
        }
        
        int socketTimeout = httpTimeout * 2;
        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(),
                httpTimeout);
        HttpConnectionParams.setSoTimeout(httpclient.getParams(), socketTimeout);
        
        return httpclient;
    }

    /**
     * A missing "result" object throws JSONException, which postData turns into
     * ERROR_CODE_PARSE_ERROR.
     */
    private int parseResponse(String response, int sequence) throws JSONException {
        LogUtil.d(TAG, "response=" + response + ", sequence=" + sequence);
        JSONObject json = new JSONObject(response);
        JSONObject result = json.getJSONObject(RESPONSE_KEY_RESULT);
        // optInt gives 0 when err_no is absent, so such a reply counts as success.
        int errCode = result.optInt(RESPONSE_KEY_ERR_NO);

        // Overwritten by every parsed reply, so getResult reports the last one to arrive.
        this.mServerUnique = result.optLong(RESPONSE_KEY_CORPUS_NO);
        result.optString(RESPONSE_KEY_ERR_STRING);
        
        if (errCode == ERROR_CODE_SUCCESS) {
            JSONObject content = null;
            
            try { 
                // Missing content is logged and the earlier jsonResult is kept.
                content = json.getJSONObject(RESPONSE_KEY_CONTENT);
            } catch(JSONException e) {
                LogUtil.e(TAG, "e="+e);
            }
            
            LogUtil.d(TAG, "errCode=ERROR_CODE_SUCCESS, content="+content);
            
            if (content != null) {
                jsonResult = content;
            }
        }
        return errCode;
    }

    /**
     * 获取上传的结果
     */
    @Override
    public VoiceResult getResult() {
        //将所有句子的结果拼接到一起
        if (mGlobalKeyQueue != null && mSentenceMap != null) {
            // Sentence texts are joined in key-queue order; keys with no text are skipped, and
            // mResult is replaced with the single joined string.
            StringBuilder sb = new StringBuilder();
            for (String key : mGlobalKeyQueue) {
                String sentence = mSentenceMap.get(key);
                if (sentence != null) {
                    sb.append(sentence);
                }
            }
            mResult.clear();
            mResult.add(sb.toString());
        }

        VoiceResult vr = new VoiceResult();
        vr.candidateWordsList = mResult;
        // Reports "0" until a reply with corpus_no has been parsed.
        vr.uniqueServerID = "" + mServerUnique;
        return vr;
    }


    
    /**
     * Returns the last stored content object, or null before any successful reply with content.
     */
    @Override
    public JSONObject getJsonResult() {
        return jsonResult;
    }

    /**
     * Compares the active network's type name with "wifi" ignoring case; no active network counts
     * as not Wi-Fi.
     */
    private static boolean isUsingWifi(Context context) {
        boolean isUsingWifi = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        
        if (activeNetInfo != null && "wifi".equals(activeNetInfo.getTypeName().toLowerCase())) {
            isUsingWifi = true;
        }
        
        return isUsingWifi;
    }

    /**
     * Forwards to the DataUploader notifyNetworkStatus with the event code picked by the caller.
     */
    private void notifyNetworkStatusChanged(int networkStatus) {
        super.notifyNetworkStatus(networkStatus);
    }

    private File mLogDirectory;

    /**
     * Writes one package's bytes to a file in mLogDirectory named after its sequence, e.g. "-3"
     * for a final package, and logs any I/O failure.
     */
    private void exportDebugFile(AudioData audioData) {
        //debug tools
        File file = new File(mLogDirectory, String.valueOf(audioData.sequence));
        FileOutputStream os = null;
        
        try {
            os = new FileOutputStream(file);
            os.write(audioData.data);
        } 
        catch (FileNotFoundException e) {
            Log.e(TAG, e);
        } 
        catch (IOException e) {
            Log.e(TAG, e);
        } 
        finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.e(TAG, e);
                }
            }
        }
    }
}
