/*
 * Builds the search home screen: a search bar, a voice button, a song-recognition entrance and a
 * list of hot search terms below a header. The hot list is fetched by an AsyncTask on every resume
 * and on every connectivity broadcast until a non-empty list arrives; the result is written into
 * mDatas, which the adapter shares, and into preferences. Tapping a term, or getting a voice
 * result back, goes through saveHistory and onSearch to UIController. The voice engine is
 * configured and opened in onCreateView and closed in onRelease, and is handed to
 * VoiceRecordActivity through static fields.
 */
package com.baidu.music.ui.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.thinkit.libtmfe.test.JNI;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.LoadingDialog;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.online.OnlineSearchController;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.UIController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.search.SearchHistoryActivity;
import com.baidu.music.ui.search.SearchJNIEngine;
import com.baidu.music.ui.search.listener.SearchListener;
import com.baidu.music.ui.search.voice.VoiceRecordActivity;
import com.baidu.music.ui.songRecognition.activity.SongRecognitionActivity;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

/**
 * 搜索首页视图
 */
public class SearchHomeView extends BaseHomeView implements View.OnClickListener {
    static {
        // Runs once when the class is initialized, so the native library is in place before
        // onCreateView asks SearchJNIEngine for the engine.
        System.loadLibrary("tmfe30");
    }
    /**
     * Backing list of hot terms; the adapter built in setData holds this same list, so clear and
     * addAll here change what the list shows.
     */
    private ArrayList<String> mDatas = new ArrayList<>();

    ListView mListView;
    TextView mNoItems;
    BaseAdapter mAdapter;
    Button mBackButton;
    Context mContext;
    Context mAppContext;
    Resources mRes;
    DownloadThread mDownloadThread;
    private PreferencesController mPreferencesController;
    private View mSearchBarContainer;
    private TextView mSearchText;
    private ImageButton mSearchVoiceBtn;
    
    private TextView mRecommendHeaderText;
    
    /** 构造方法 */
    public SearchHomeView(Context context) {
        super(context);
    }

    /** 构造方法 */
    public SearchHomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 构造方法 */
    public SearchHomeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onCreateView(Context context, AttributeSet attrs) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this as root attaches the layout to the view itself; the returned view is
        // this view, so the lookups below search the inflated tree.
        final View view = inflater.inflate(R.layout.ui_layout_search_homepage_view, this);
        mContext = context;
        // The context must be a UIMain, or this cast throws; mUIMain is later used to start the
        // voice activity for a result.
        mUIMain = (UIMain) context;
        mRes = mContext.getResources();
        mAppContext = TingApplication.getAppContext();
        mPreferencesController = PreferencesController.getPreferences(mAppContext);

        mSearchBarContainer = view.findViewById(R.id.search_bar_container);
        mSearchText = (TextView)view.findViewById(R.id.search_bar_et);
        mSearchText.setOnClickListener(this);
        mSearchVoiceBtn = (ImageButton)view.findViewById(R.id.search_voice_btn);
        mSearchVoiceBtn.setOnClickListener(this);

        // 初始化head view
        if(mSearchHeadView == null){
            mSearchHeadView = inflater.inflate(R.layout.layout_search_hostlist_head, null);        
            mRecommendHeaderText = (TextView) mSearchHeadView.findViewById(R.id.recommend_header_text);
       }

        // 听歌识曲入口
        mSongRecognitionEntranceView = findViewById(R.id.song_recognition_entrance);
        mSongRecognitionEntranceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Playback is paused before song recognition opens, presumably so the microphone
                // does not pick up the app's own music.
                MusicPlayServiceController.pauseMusic();
                Intent mIntent = new Intent(mContext, SongRecognitionActivity.class);
                mContext.startActivity(mIntent);
            }
        });
        refreshSongRecognitionView();

        mListView = (ListView)view.findViewById(R.id.search_hostlist);
        mListView.requestFocus();
        mListView.setCacheColorHint(0);        
        mListView.setTextFilterEnabled(false);
        mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The position counts the header row, so a tap is accepted only when position
                    // minus the header count falls inside mDatas; with one header, position 3 maps
                    // to mDatas index 2.
                    if(mDatas!=null&&mDatas.size()!=0&&position<mDatas.size()+mListView.getHeaderViewsCount()){
                        // 列表位置包含 header，需减去 header 数量
                        int index = position - mListView.getHeaderViewsCount();
                        String item = mDatas.get(index);
                        if (!TextUtils.isEmpty(item)) {
                            if (NetworkHelpers.isNetworkAvailable(mContext)) {
                                if (mListener != null) {
                                    // Routes through the shared listener, which saves the term to
                                    // history before searching.
                                    mListener.onSearch(item, false);
                                }
                            } else {
                                ToastUtils.showShortToast(mContext, R.string.voicesearch_online_no_network);
                            }
                        }
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Added after the item listener is set but before setData installs the adapter;
        // isSelectable false keeps the header out of item clicks.
        mListView.addHeaderView(mSearchHeadView, null, false);
        mListView.setHeaderDividersEnabled(false);
        mNoItems = (TextView)findViewById(R.id.search_hostlist_empty);
        mListView.setDivider(getResources().getDrawable(R.drawable.line_list_cross));

        // The voice engine is set up last, after every view reference exists.
        initVoiceSearch();
    }
    
    private View mSearchHeadView;
    
    private View mSongRecognitionEntranceView;
    
    private ImageView mNewView;
    
    public void refreshSongRecognitionView() {
        // The "new" badge is hidden once the first-launch flag is false; while the flag stays true
        // this method leaves the badge as the layout shows it.
        boolean isFirst = PreferencesController.getPreferences(mContext).getFlagSongRecognitionFirstLaunch();
        if(!isFirst) {
            mNewView = (ImageView) findViewById(R.id.song_recognition_is_new);
            mNewView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onRelease() {
        // Engine close and exit run first, then the pending hot-list task is cancelled;
        // preferences are dropped here and fetched again lazily by the methods that need them.
        releaseVoiceSearch();
        cancelDownloadThread();

        mPreferencesController = null;
    }

    /**
     * Becomes true once a non-empty hot list has been applied, after which needRefresh no longer
     * starts downloads.
     */
    boolean mIsNew = false;
    @Override
    public void onResume() {
        super.onResume();
        needRefresh();
        IntentFilter f = new IntentFilter();
        f.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on every resume and unregistered in onPause, so the two calls stay balanced
        // across the lifecycle.
        mContext.registerReceiver(mStatusListener, new IntentFilter(f));
        // Resetting the flag lets doVoiceSearch open the voice screen again after returning to
        // this view.
        mVoiceSearchShown = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mContext.unregisterReceiver(mStatusListener);
    }

    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // A connectivity change retries the hot-list download, which covers a first fetch
                // that failed while offline.
                needRefresh();
            }
        }
    };

    void needRefresh() {
        if (!mIsNew) {
            // Any running task is cancelled first, so at most one download is in flight and a
            // stale one cannot overwrite newer data.
            cancelDownloadThread();
            mDownloadThread = new DownloadThread();
            mDownloadThread.execute();
        }
    }

    class DownloadThread extends AsyncTask<String, Void, List<String>> {
        protected List<String> doInBackground(String... params) {
            // Runs on a background thread; a null result means nothing to show and is passed
            // through unchanged.
            List<String> array = OnlineSearchController.getTopSearchedArtistList();
            if (array == null) {
                array = null;
            }
            return array;
        }

        protected void onPostExecute(List<String> result) {
            // The cancelled check stops a task replaced by needRefresh or stopped by onRelease
            // from touching the views.
            if (!isCancelled()) {
                if (result != null) {
                    setSearchHintList(result);
                }
            }
        }
    }

    private boolean mVoiceSearchShown;

    public static final int DELAY_TIME = 1000;

    public static final String TAG = "SearchHomeView";

    /**
     * cancel(true) may interrupt the background fetch; the reference is cleared so the next
     * needRefresh starts fresh.
     */
    public void cancelDownloadThread() {
        if (mDownloadThread != null) {
            mDownloadThread.cancel(true);
            mDownloadThread = null;
        }
    }

    /**
     * An empty or null list is ignored, so mIsNew stays false and later resumes keep retrying;
     * this relies on setData having already created mAdapter.
     */
    public void setSearchHintList(List<String> list) {
        if (list == null || list.size() == 0)
            return;
        mIsNew = true;
        mDatas.clear();
        mDatas.addAll(list);
        mAdapter.notifyDataSetChanged();
        if(mPreferencesController==null) {
            mPreferencesController = PreferencesController.getPreferences(mAppContext);
        }
        // Persists the list so it can be restored, for example through setData, without a network
        // fetch.
        mPreferencesController.setSearchHotlist(mDatas);
    }

    private JNI mVREngine;
    private void initVoiceSearch() {
        if (mVREngine == null) {
            // The engine instance comes from SearchJNIEngine; it is only fetched when this view
            // does not already hold one.
            mVREngine = SearchJNIEngine.getEngineInstance();
            LogUtil.v(TAG, "语音组件加载失败");
        }
        // Parameters are set before mfeInit and mfeOpen are called; the engine is then left open
        // until releaseVoiceSearch runs.
        mVREngine.mfeSetParam(8, 4);
        mVREngine.mfeSetParam(10, 0);
        mVREngine.mfeSetParam(5, 60);
        mVREngine.mfeSetParam(3, 14);
        mVREngine.mfeSetParam(9, 120);
        mVREngine.mfeInit(8000, 0);
        mVREngine.mfeOpen();
    }

    public void releaseVoiceSearch() {
        // Close runs before exit; a non-zero return code from either is only logged and the next
        // step still runs.
        int ret = mVREngine.mfeClose();
        if (ret != 0) {
            LogUtil.d(TAG, "+++MFE Engine close failed. Error code is " + ret);
        }

        ret = mVREngine.mfeExit();
        if (ret != 0) {
            LogUtil.d(TAG, "+++MFE Engine exit failed. Error code is " + ret);
        }
    }

    /**
     * Creates a new adapter on each call, bound to mDatas, and attaches it to the list; a null
     * argument leaves the list as it was.
     */
    public void setData(ArrayList<String> hotItems) {
        if (hotItems != null) {
            mDatas.clear();
            mDatas.addAll(hotItems);
            mAdapter = new SearchHotlistAdapter(mContext, R.layout.search_hot_item, mDatas);
            mListView.setAdapter(mAdapter);
            // Always true right after the assignment above; notifyDataSetChanged redraws with the
            // copied items.
            if(mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Array adapter for hot terms that fills one TextView per row and reuses rows through a
     * ViewHolder tag.
     */
    private class SearchHotlistAdapter extends ArrayAdapter<String> {
        private List<String> mHistorys = new ArrayList<String>();
        private Context mContext;
        LayoutInflater inflater;
        int mLayoutID;

        public SearchHotlistAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            mContext = context;
            mLayoutID = resource;
            // Keeps the same list object the caller passed, mDatas in setData, so getView always
            // reads the live data.
            mHistorys = objects;
            inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(int position, View targetView, ViewGroup parent) {
            String data = mHistorys.get(position);
            ViewHolder holder;
            // A new row is inflated only when the ListView has no recycled view; otherwise the
            // cached holder avoids further findViewById calls.
            if (targetView == null) {
                targetView = inflater.inflate(mLayoutID, null);
                holder = new ViewHolder();
                holder.mLine1Text = (TextView)targetView.findViewById(R.id.search_string);
                targetView.setTag(holder);
            } else {
                holder = (ViewHolder)targetView.getTag();
            }
            holder.mLine1Text.setText(data);
            return targetView;
        }

    };

    /**
     * Row holder; the adapter here fills only mLine1Text.
     */
    static class ViewHolder {
        public ImageView mIcon;

        public ImageView mIndicator;

        public TextView mLine1Text;

        public ImageView hint;

        RelativeLayout mArrowContainer;

        LinearLayout mMenuLayout;

        ViewGroup mNameContainer;

        View mMenuDownload;

        View mMenuShare;

        View mMenuFav;

        ViewGroup mSongContainer;

        public TextView mPos;

        public ImageView mRank;

        public TextView mLine2Text;

        public TextView mPublishTime;

        public ImageView mHQIcon;

        public ImageView mIconTag;

        public ImageView mImgLine;

        RelativeLayout itemContainer;
        

    }

    String mQuery;

    /**
     * Updates only the displayed text; it does not start a search.
     */
    public void setSearchText(final String text) {
        if (mSearchText != null) {
            mSearchText.setText(text);
        }
    }

    /* Begin: Macro for VoiceSearch */
    public static final int MESSAGE_DELAY = 1;
    /**
     * Every candidate from the last voice result, with the first one used as the query;
     * UIController receives it alongside the query.
     */
    public ArrayList<String> mVoiceResultArray = new ArrayList<String>();
    /* End: Macro for VoiceSearch */

    @Override
    public void onClick(View v) {
        if (v == mSearchText) {
            startSearchText();
        } else if (v == mSearchVoiceBtn) {
            startSearchVoice();
        }
    }

    private void startSearchText() {
        if(NetworkHelpers.isNetworkAvailable(mContext)) {
            if (mListener != null) {
                // Opens the search screen with an empty preset key; an offline device gets a toast
                // instead.
                mListener.doTextSearch("");
            }
        } else {
            ToastUtils.showShortToast(mContext, R.string.voicesearch_online_no_network);
        }
    }

    boolean mIsVoiceSearch;
    private void startSearchVoice() {
        if(NetworkHelpers.isNetworkAvailable(mContext))  {
            if (mListener != null) {
                mListener.doVoiceSearch();
            }
        } else {
            ToastUtils.showShortToast(mContext, R.string.voicesearch_online_no_network);
        }

    }

    private ArrayList<String> mHistorys = new ArrayList<String>();
    public void refreshHistory() {
        mHistorys.clear();
        if(mPreferencesController==null) {
            mPreferencesController = PreferencesController.getPreferences(mAppContext);
        }
        ArrayList<String> arrays = mPreferencesController.getSearchHistory();
        if(arrays!=null) {
            mHistorys = arrays;
        }
    }

    /**
     * Moves the cleaned term to the front of the stored history, capped at num entries. Example
     * with nine entries a..i: saving e gives e,a,b,c,d,f,g,h,i; saving new x gives x,a..h and
     * drops i; with three entries, x gives x plus the three.
     */
    public void saveHistory(String text) {
        String s = MusicUtils.cleanText(text);
        ArrayList<String> newList = new ArrayList<String>();
        final int num = 9;
        // Reloads from preferences first so the edit is applied to the latest stored history
        // rather than a stale copy.
        refreshHistory();
        if(mHistorys==null) {
            mHistorys = new ArrayList<String>();
            mHistorys.add(s);
        } else {
            if(mHistorys.contains(s)) {
                mHistorys.remove(s);
                newList.add(s);
                int size = mHistorys.size();
                for(int i=0;i<size;i++) {
                    newList.add(mHistorys.get(i));
                }
                mHistorys = newList;
            } else {
                LogUtil.d("AutoSearchBar", "+++before:"+Arrays.toString(mHistorys.toArray()));
                if (mHistorys.size() < num) {
                    newList.add(s);
                    int size = mHistorys.size();
                    for(int i=0;i<size;i++) {
                        newList.add(mHistorys.get(i));
                    }
                    mHistorys = newList;
                } else {
                    newList.add(s);
                    // size is the last index, so the loop copies everything except the oldest
                    // entry, keeping the total at num.
                    final int size = mHistorys.size()-1;
                    for(int i=0;i<=size;i++) {
                        if(i!= size) {
                            newList.add(mHistorys.get(i));
                        }
                    }
                    mHistorys = newList;
                }
                LogUtil.d("AutoSearchBar", "+++after:"+Arrays.toString(mHistorys.toArray()));
            }
        }
        if(mPreferencesController==null) {
            mPreferencesController = PreferencesController.getPreferences(mAppContext);
        }
        // Writes back the whole rebuilt list, not just the new term.
        mPreferencesController.setSearchHistory(mHistorys);
    }

    public boolean isVoiceSearch() {
        return mIsVoiceSearch;
    }

	/**
	 * Checks network first, then rejects an empty query with a toast; only after both pass are the
	 * voice flag and mQuery recorded and the result page opened through UIController.
	 */
	public void onSearch(String filter, boolean isVoiceSearch) {
		if (!NetworkHelpers.isNetworkAvailable(mContext)) {
			ToastUtils.showNetFailToast(mContext);
			return;
		}
		if (StringUtils.isEmpty(filter)) {
			MusicUtils.showToast(mContext, R.string.search_empty_string);
			return;
		}
		mIsVoiceSearch = isVoiceSearch;
		mQuery = filter;
		BaiduMp3MusicFile bmmf = new BaiduMp3MusicFile();
		bmmf.mTrackName = filter;
	    UIController.onSearchresultItem(filter, mIsVoiceSearch, mVoiceResultArray, mUIMain);
	}
    
    /**
     * 语音搜索处理返回的消息
     * 
     * @param msg
     */
    void handleVoiceSearchMsg(Message msg) {
        // Only MSG_VR_EVT_DONE is acted on; other codes in the handler's range reach here and are
        // ignored.
        switch (msg.what) {
            case MSG_VR_EVT_DONE:

                JSONArray voice = null;
                if (msg.obj != null) {
                    // The message object is expected to be a JSONArray of recognized strings, best
                    // candidate first.
                    voice = (JSONArray)msg.obj;
                }
                if (null != voice && voice.length() > 0) {
                    // optString returns an empty string rather than throwing for a missing or
                    // non-string element, so the empty check below filters it.
                    String searchText = voice.optString(0);
                    mVoiceResultArray.clear();
                    for (int i = 0; i < voice.length(); i++) {
                        mVoiceResultArray.add(voice.optString(i));
                    }
                    if (mVoiceResultArray.size() <= 0) {
                        mVoiceResultArray.clear();
                    }
                    if (!StringUtils.isEmpty(searchText)) {
                        saveHistory(searchText);
                        setSearchText(searchText);
                        // The history is saved and the bar text is set before the search starts,
                        // so both already show the recognized query.
                        onSearch(searchText, true);
                        mIsVoiceSearch = true;
                    }
                } else {
                    ToastUtils.showShortToast(mContext, "没有识别语音");
                }
            default:
                break;
        }
    }
    
    /**
     * Same flow as handleVoiceSearchMsg, but for results returned as a list through the voice
     * activity's result; the msg code must equal MSG_VR_EVT_DONE.
     */
    public void handleActivtyresultVoiceSearch(ArrayList<String> voiceResultArray, int msg) {
        switch (msg) {
            case MSG_VR_EVT_DONE:
                if (null != voiceResultArray && voiceResultArray.size() > 0) {
                    String searchText = voiceResultArray.get(0);
                    mVoiceResultArray.clear();
                    mVoiceResultArray.addAll(voiceResultArray);
                    if (mVoiceResultArray.size() <= 0) {
                        mVoiceResultArray.clear();
                    }
                    if (!StringUtils.isEmpty(searchText)) {
                        saveHistory(searchText);
                        setSearchText(searchText);
                        onSearch(searchText, true);
                        mIsVoiceSearch = true;
                    }
                } else {
                    ToastUtils.showShortToast(mContext, "没有识别语音");
                }
            default:
                break;
        }
    }

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The range covers every code from MSG_VR_EVT_ERROR to MSG_VR_EVT_DONE; any of them
            // also clears a pending MESSAGE_DELAY.
            if (msg.what >= MSG_VR_EVT_ERROR && msg.what <= MSG_VR_EVT_DONE) {
                removeMessages(MESSAGE_DELAY);
                handleVoiceSearchMsg(msg);
            } else if (msg.what == MESSAGE_DELAY) {
                removeMessages(MESSAGE_DELAY);
            }
        }
    };

    SearchListener mListener = new SearchListener() {
        @Override
        public void doVoiceSearch() {
            // The shown flag blocks a second launch until onResume clears it, for example after a
            // double tap.
            if (!mVoiceSearchShown) {
                mVoiceSearchShown = true;
                // No launch happens while a MESSAGE_DELAY message is still queued on the handler.
                if (mHandler == null || !mHandler.hasMessages(MESSAGE_DELAY)) {
                    // VoiceRecordActivity reads the handler, the engine and a session id from
                    // static fields, so they are set before the activity starts.
                    VoiceRecordActivity.mfeHandle = mHandler;
                    VoiceRecordActivity.mVREngine = mVREngine;
                    long runTime = SystemClock.elapsedRealtime();
                    // The elapsed-realtime timestamp serves as a fresh session id for each launch.
                    VoiceRecordActivity.mSessionId = runTime;
                    Intent intent = new Intent();
                    intent.setClass(mUIMain, VoiceRecordActivity.class);
                    // Request code 3 marks the voice result; the hosting activity must pass it
                    // back, for example through handleActivtyresultVoiceSearch.
                    mUIMain.startActivityForResult(intent, 3);
                }
            }
        }

        @Override
        public void doTextSearch(String preSearchKey) {
            Intent intent = new Intent();
            intent.setClass(mContext, SearchHistoryActivity.class);
            intent.putExtra(EXTRA_PRE_SEARCH_KEY, preSearchKey);
            ((Activity)mContext).startActivityForResult(intent, 2);
        }

        @Override
        public void onSearch(String query, boolean isVoiceSearch) {
            // Empty queries are dropped silently here; when a query goes through, it is saved to
            // history and then searched as a non-voice search.
            if (!StringUtils.isEmpty(query)) {
                saveHistory(query);
                SearchHomeView.this.onSearch(query, false);
            }
        }
    };

    public void showDialogLoading() {
        // The dialog is created lazily and then reused; the key listener is set again on every
        // show.
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(mContext, "载入中，请稍候...");
        }
        mLoadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handle = false;
                // Handles only the back key's down event, and only while the dialog is showing, so
                // the key is consumed just when it closes the dialog.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                        handle = true;
                    }
                }
                return handle;
            }
        });
        mLoadingDialog.show();
    }

    public void unShowDialogLoading() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }
    private LoadingDialog mLoadingDialog;

    /** 上级Activity */
    private UIMain mUIMain;
    /**
     * Intent extra holding the text to prefill on the search history screen.
     */
    public static final String EXTRA_PRE_SEARCH_KEY = "extra_pre_search_key";
    /** 语音识别出错的通知 */
    private static final int  MSG_VR_EVT_ERROR = 1001;
    /** 识别结束 */
    private static final int  MSG_VR_EVT_DONE  = 1011;


}
