/*
 * Home-screen search panel: it builds the search bar, the voice button and the song-recognition
 * entry, fetches a top-searched-artist list in the background, shows it through an adapter and
 * stores it in preferences. Taps on the text bar or voice button go to mListener, which opens a
 * history or voice-record activity for a result. Voice results come back through mHandler or
 * handleActivtyresultVoiceSearch, and every accepted query passes through saveHistory and then
 * onSearch, which checks the network and the wifi-only preference before doSearch hands it to
 * UIController. onResume registers a connectivity receiver that onPause removes, and the voice
 * engine opened at creation is closed in onRelease.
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
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.thinkit.libtmfe.test.JNI;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.LoadingDialog;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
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
 * The BaseHomeView hooks onCreateView, onResume, onPause and onRelease drive setup, network
 * watching and teardown, while this view itself handles clicks on the search text and the voice
 * button.
 */
public class OnlineSearchView extends BaseHomeView implements
		View.OnClickListener {
	public static final String TAG = OnlineSearchView.class.getSimpleName();
	
	Resources mRes;
	Context mContext;
    Context mAppContext;
    Button mBackButton;
	String mQuery;
	BaseAdapter mAdapter;
	DownloadThread mDownloadThread;
	boolean mIsVoiceSearch;
	
	private LoadingDialog mLoadingDialog;
	
	/**
	 * Backs the hot-list adapter; setSearchHintList clears and refills this same list rather than
	 * replacing it, because the adapter holds this exact reference.
	 */
	private ArrayList<String> mDatas = new ArrayList<String>();
	private ImageView mNewView;
	private View mSongRecognitionEntranceView;

    /**
     * Registered only between onResume and onPause; every connectivity change re-runs needRefresh,
     * which fetches again only while no hot list has been applied yet.
     */
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                needRefresh();
            }
        }
    };

    /**
     * Becomes true once a non-empty hot list arrives, after which needRefresh does nothing, so
     * later resumes and network changes never refetch.
     */
    boolean mIsNew = false;
    
    private PreferencesController mPreferencesController;
    private UIMain mUIMain;
    
    /**
     * Holds every candidate string of the latest voice result; doSearch passes it to UIController
     * together with the chosen query.
     */
    public ArrayList<String> mVoiceResultArray = new ArrayList<String>();
    
	public OnlineSearchView(Context context) {
		super(context);
	}
	public OnlineSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public OnlineSearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	

	/**
	 * The context is cast to UIMain, so this view must be inflated inside a UIMain activity,
	 * otherwise the cast throws ClassCastException.
	 */
	@Override
	protected void onCreateView(Context context, AttributeSet attrs) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.ui_layout_online_search_view, this);
		
		mContext = context;
		mUIMain = (UIMain) context;
		mRes = mContext.getResources();
		 mAppContext = TingApplication.getAppContext();
		mPreferencesController = PreferencesController.getPreferences(mAppContext);
		mSearchText = (TextView) view.findViewById(R.id.search_bar_et);
		mSearchText.setOnClickListener(this);
		mSearchVoiceBtn = (ImageButton) view.findViewById(R.id.search_voice_btn);
		mSearchVoiceBtn.setOnClickListener(this);
		if (mSearchHeadView == null) {
			mSearchHeadView = inflater.inflate(R.layout.layout_search_hostlist_head, null);
		}
		mAdapter = new SearchHotlistAdapter(mContext, R.layout.search_hot_item, mDatas);
		
		mSongRecognitionEntranceView = findViewById(R.id.song_recognition_btn);
		mSongRecognitionEntranceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                // On a mobile network with the wifi-only preference set, recognition starts only
                // after the user confirms in the dialog; music is paused just before the activity
                // starts, and cancelling does nothing.
                PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
                if (pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
                    
                    OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(mUIMain);
                    connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
                        @Override
                        public void onContinue() {
                            MusicPlayServiceController.pauseMusic();
                            Intent intent = new Intent(mContext, SongRecognitionActivity.class);
                            mContext.startActivity(intent);
                        }

                        @Override
                        public void onCancel() {
                            
                        }
                    });
                    connectInWifiDialog.show();
                } else {
                    MusicPlayServiceController.pauseMusic();
                    Intent intent = new Intent(mContext, SongRecognitionActivity.class);
                    mContext.startActivity(intent);
                }
            }
        });
		
		// Opens the voice engine at creation so it is ready before any voice search; onRelease
		// closes it again.
		initVoiceSearch();
	}

	/**
	 * Hides the "new" badge on the recognition entry once the first-launch flag in preferences
	 * reads false; when the flag is still true the badge is left as laid out.
	 */
	@Deprecated
	public void refreshSongRecognitionView(){
		boolean isFirst = PreferencesController.getPreferences(mContext).getFlagSongRecognitionFirstLaunch();
		if (!isFirst) {
			mNewView = (ImageView) findViewById(R.id.song_recognition_is_new);
			mNewView.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Closes the voice engine first, then cancels any running hot-list fetch; the preference
	 * handle is dropped, and refreshHistory, setSearchHintList and saveHistory fetch it again if
	 * it is still needed.
	 */
	@Override
	protected void onRelease() {
		releaseVoiceSearch();
		cancelDownloadThread();
		mPreferencesController = null;
	}

	/**
	 * Registration here must pair with the unregister in onPause, since unregistering a receiver
	 * that is not registered throws IllegalArgumentException; needRefresh also runs right away so
	 * the list loads without waiting for a network change.
	 */
	@Override
	public void onResume()
    {
        super.onResume();
		IntentFilter connectFilter = new IntentFilter();
		connectFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mStatusListener, new IntentFilter(connectFilter));
		needRefresh();
    }
	
	@Override
	protected void onPause()
	{
		super.onPause();
		mContext.unregisterReceiver(mStatusListener);
	}
	
	/**
	 * Each call cancels the previous fetch before starting a new one, so only the newest task can
	 * deliver a list. On mobile with wifi-only set, a fresh dialog is shown on every call and the
	 * fetch waits for Continue.
	 */
	void needRefresh() {
		if (!mIsNew) {
			PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
			if(pc.getOnlyUseWifi() 
					&& NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())){
				
				OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(mUIMain);
				connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
					@Override
					public void onContinue() {
						cancelDownloadThread();
			            mDownloadThread = new DownloadThread();
			            mDownloadThread.execute();
					}

					@Override
					public void onCancel() {

					}
					
				} );
				connectInWifiDialog.show();
				
			} else {
				cancelDownloadThread();
	            mDownloadThread = new DownloadThread();
	            mDownloadThread.execute();
			}            
		}
	}

	/**
	 * Loads the top-searched-artist list off the main thread; the String params are ignored, and
	 * the result reaches setSearchHintList on the main thread.
	 */
	class DownloadThread extends AsyncTask<String, Void, List<String>> {

        @Override
        protected List<String> doInBackground(String... params) {
            List<String> array = OnlineSearchController.getTopSearchedArtistList();
            if (array == null) {
                array = null;
            }
            return array;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            // A null result leaves the current list untouched and mIsNew false, so the next resume
            // or connectivity change tries again.
            if (!isCancelled() && result != null) {
                setSearchHintList(result);
            }
        }
    }
	
	/**
	 * cancel(true) may interrupt the background thread; clearing the field makes a second call a
	 * no-op.
	 */
	public void cancelDownloadThread() {
        if (mDownloadThread != null) {
            mDownloadThread.cancel(true);
            mDownloadThread = null;
        }
    }
	
	/**
	 * Null or empty input returns early without setting mIsNew, so an empty server reply keeps
	 * retries alive; a real list is shown and then persisted as the search hot list.
	 */
	public void setSearchHintList(List<String> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        
        mIsNew = true;

        mDatas.clear();
        mDatas.addAll(list);
        mAdapter.notifyDataSetChanged();
        if(mPreferencesController == null){
			mPreferencesController = PreferencesController.getPreferences(mAppContext);
		}
        mPreferencesController.setSearchHotlist(mDatas);
    }
	
	/**
	 * getView in the hot-list adapter fills only mLine1Text; the other holder fields are never set
	 * in this view.
	 */
	static class ViewHolder {
		public TextView mLine1Text;
		public TextView mLine2Text;
		public TextView mPos;
		public ImageView mIcon;
		public ImageView mRank;
		public ImageView mImgLine;
		public ImageView mHQIcon;
		public ImageView mIconTag;
		public TextView mPublishTime;
		public ImageView mIndicator;
		RelativeLayout mArrowContainer;
		RelativeLayout itemContainer;
		ViewGroup mNameContainer;
		ViewGroup mSongContainer;
		LinearLayout mMenuLayout;
		View mMenuShare;
		View mMenuFav;
		View mMenuDownload;
		ImageView hint;
	}
	
	/**
	 * Its mHistorys is the same list object as the outer mDatas, and the ArrayAdapter superclass
	 * is backed by it too, so the row count and contents follow mDatas.
	 */
	private class SearchHotlistAdapter extends ArrayAdapter<String> {
        private Context mContext;
        private List<String> mHistorys = new ArrayList<String>();
        LayoutInflater inflater;
    	int mLayoutID;
        
        public SearchHotlistAdapter(Context context, int resource,
                List<String> objects) {
            super(context, resource, objects);
            mContext = context;
            mLayoutID = resource;
            mHistorys = objects;            
            inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
		/**
		 * Recycles convertView when one is offered and reuses the ViewHolder kept in its tag, so
		 * findViewById runs only when a row is first inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            final ViewHolder vholder;
            String str = "";
            str = mHistorys.get(position);
            
            if (convertView == null) {
            	convertView = inflater.inflate(mLayoutID, null);
            	vholder = new ViewHolder();
            	vholder.mLine1Text = (TextView) convertView.findViewById(R.id.search_string);
            	convertView.setTag(vholder);
            } else {
            	v = convertView;
            	vholder = (ViewHolder) v.getTag();
            }
            
            vholder.mLine1Text.setText(str);           
            
            return convertView;
        }
	}

	/**
	 * Search history in most-recent-first order, reloaded from preferences by refreshHistory and
	 * written back by saveHistory.
	 */
	private ArrayList<String> mHistorys = new ArrayList<String>();
	private TextView mSearchText;
	private ImageButton mSearchVoiceBtn;
	private View mSearchHeadView;
	
	private JNI mVREngine;
	
	static {
		// The native library loads when the class is first loaded, before initVoiceSearch makes
		// any JNI call.
		System.loadLibrary("tmfe30");
	}
	/**
	 * The engine instance is fetched once and cached, but parameters, mfeInit and mfeOpen run on
	 * every call, including each time doVoiceSearch starts a recording.
	 */
	private void initVoiceSearch() {
		if (mVREngine == null){
			mVREngine = SearchJNIEngine.getEngineInstance();
			LogUtil.v(TAG, "语音组件加载失败");
        }
		JNI engine = mVREngine;
		engine.mfeSetParam(8, 4);
		engine.mfeSetParam(10, 0); 
        engine.mfeSetParam(5, 60);
        engine.mfeSetParam(3, 14);
        engine.mfeSetParam(9, 120);
        mVREngine.mfeInit(8000, 0);
        mVREngine.mfeOpen();
	}
	
	/**
	 * Undoes initVoiceSearch in reverse order, close then exit; non-zero return codes are only
	 * logged, and the engine reference is kept so initVoiceSearch can open it again.
	 */
	public void releaseVoiceSearch() {	
		int ret = mVREngine.mfeClose();
        if(ret!=0){
            LogUtil.d(TAG, "+++MFE Engine close failed. Error code is " + ret);
        }
        ret = mVREngine.mfeExit();
        if(ret!=0){
            LogUtil.d(TAG, "+++MFE Engine exit failed. Error code is " + ret);
        }
	}
	
	/**
	 * 设置搜索框文字，动态设置。
	 * 
	 * @param text
	 */
	public void setSearchText(String text) {
		// mSearchText stays null until onCreateView has run, so calls made earlier are ignored.
		if (mSearchText != null) {
			mSearchText.setText(text);
		}
	}
	
	/**
	 * Only the search text and the voice button reach here; the song-recognition entry has its own
	 * listener.
	 */
	@Override
	public void onClick(View v) {
		if (v == mSearchText) {
			startSearchText();
		} else if (v == mSearchVoiceBtn) {
			startSearchVoice();
		}
	}

	/**
	 * With a network, opens the history screen with an empty pre-search key; without one, shows a
	 * toast and opens nothing.
	 */
	private void startSearchText() {
	    if (NetworkHelpers.isNetworkAvailable(mContext)) {
	        if (mListener != null) {
	            mListener.doTextSearch("");
	        }
	    } else {
	        ToastUtils.showShortToast(mContext, R.string.voicesearch_online_no_network);
	    }
	}
	
	/**
	 * The general network check comes first, then the wifi-only check; voice search starts
	 * immediately or after the user taps Continue.
	 */
	private void startSearchVoice() {
	    if (NetworkHelpers.isNetworkAvailable(mContext)) {
	        PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
            if(pc.getOnlyUseWifi() 
                    && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())){
                
                OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(mUIMain);
                connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
                    @Override
                    public void onContinue() {
                        startVoiceSearch();
                    }

                    @Override
                    public void onCancel() {

                    }
                    
                } );
                connectInWifiDialog.show();
                
            } else {
                startVoiceSearch();
            }
	        
	    } else {
            ToastUtils.showShortToast(mContext, R.string.voicesearch_online_no_network);
        }
	}

	private void startVoiceSearch() {
	    if (mListener != null) {
            mListener.doVoiceSearch();
        }
	}
	
	/**
	 * While a message with this code is pending in mHandler, doVoiceSearch returns without
	 * starting a recording.
	 */
	public static final int MESSAGE_DELAY = 1;
	public static final int DELAY_TIME = 1000;
	
	/**
	 * Bound to the thread that builds the view. Codes 1001 to 1011 are voice messages; each clears
	 * any pending MESSAGE_DELAY guard before handling, though handleVoiceSearchMsg acts only on
	 * 1011.
	 */
	private Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message aMsg) {
    		if (aMsg.what >= 1001 && aMsg.what <= 1011)
    		{
    			removeMessages(MESSAGE_DELAY);
    			
    			handleVoiceSearchMsg(aMsg);
    		} else if (aMsg.what == MESSAGE_DELAY){
    			removeMessages(MESSAGE_DELAY);
    		}
    	};
    };
	
	/**
	 * Adopts the stored list object itself rather than a copy; if preferences return null, the
	 * history stays empty after the clear.
	 */
	public void refreshHistory() {
		mHistorys.clear();
		if(mPreferencesController == null){
			mPreferencesController = PreferencesController.getPreferences(mAppContext);
		}
		ArrayList<String> arrays = mPreferencesController.getSearchHistory();
		if (arrays != null) {
		    mHistorys = arrays;
		}
	}
	
	/**
	 * Moves the cleaned text to the front and keeps at most nine entries. For example, [a,b,c]
	 * with b gives [b,a,c], and nine entries [h1..h9] with a new x give [x,h1..h8], dropping the
	 * oldest.
	 */
	public void saveHistory(String text) {
		text = MusicUtils.cleanText(text);
		ArrayList<String> newList = new ArrayList<String>();
		int size;
		refreshHistory();
		
		if (mHistorys == null) {
			mHistorys = new ArrayList<String>();
			mHistorys.add(text);
		} else if (mHistorys.contains(text)) {
			mHistorys.remove(text);
			newList.add(text);
			size = mHistorys.size();
			for (int i = 0; i < size; i ++) {
				newList.add(mHistorys.get(i));
			}
			mHistorys = newList;
		} else {
			
			LogUtil.d("AutoSearchBar", "+++before:"+Arrays.toString(mHistorys.toArray()));
			// Below nine entries the new text is simply prepended, so eight entries grow to nine.
			if (mHistorys.size() < 9) {
				newList.add(text);
				size = mHistorys.size();
				for (int i = 0; i < size; i ++) {
					newList.add(mHistorys.get(i));
				}
				mHistorys = newList;
			} else {
				newList.add(text);
				// size is the index of the oldest entry, which the loop skips; if storage held
				// more than nine, only one entry is dropped per call.
				size = mHistorys.size() - 1;
				for (int i = 0; i <= size; i ++) {
					if (i != size) {
						newList.add(mHistorys.get(i));
					}
				}
				mHistorys = newList;
			}
			LogUtil.d("AutoSearchBar", "+++after:"+Arrays.toString(mHistorys.toArray()));
		}
		if(mPreferencesController == null){
			mPreferencesController = PreferencesController.getPreferences(mAppContext);
		}
		mPreferencesController.setSearchHistory(mHistorys);
	}

	public boolean isVoiceSearch() {
		return mIsVoiceSearch;
	}

	/**
	 * No network gives a failure toast and no search; on mobile with wifi-only set, doSearch runs
	 * only after Continue, so the search may happen later than this call.
	 */
	public void onSearch(final String filter, final boolean isVoiceSearch) {
	    if (!NetworkHelpers.isNetworkAvailable(mContext)) {
	        ToastUtils.showNetFailToast(mContext);
	        return;
	    }
	    
	    PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
        if(pc.getOnlyUseWifi() 
                && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())){
            
            OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(mUIMain);
            connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
                @Override
                public void onContinue() {
                    doSearch(filter, isVoiceSearch);
                }
    
                @Override
                public void onCancel() {
    
                }
                
            } );
            connectInWifiDialog.show();
            
        } else {
            doSearch(filter, isVoiceSearch);
        }
	}
	
	/**
	 * An empty query gives a toast and no navigation. mIsVoiceSearch and mQuery are set before
	 * UIController opens the result page.
	 */
	private void doSearch(final String filter, final boolean isVoiceSearch) {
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
	 * msg.obj is treated as a JSONArray whose first element is the query and whose every element
	 * is copied as a candidate; optString yields an empty string for a missing value, and an empty
	 * query skips history and search.
	 */
	void handleVoiceSearchMsg(Message msg) {
		switch (msg.what) {
		case 1011:// 语音识别结果
			JSONArray voice = null;
			if (msg.obj != null) {
				voice = (JSONArray) msg.obj;
			}
			if (voice != null && voice.length() > 0) {
				String searchText = voice.optString(0);
				mVoiceResultArray.clear();
				for(int i = 0; i < voice.length(); i++){
					mVoiceResultArray.add(voice.optString(i));
				}
				if(mVoiceResultArray.size()<=0){
					mVoiceResultArray.clear();
				}
				if (!StringUtils.isEmpty(searchText)) {
					saveHistory(searchText);
					onSearch(searchText, true);
					// This runs after onSearch returns; on the wifi-dialog path doSearch sets the
					// same flag only when the user continues.
					mIsVoiceSearch = true;
				}
			} else {
				ToastUtils.showShortToast(mContext, "没有识别语音");
			}
			break;
		default:
		    break;
		}
	}

    /**
     * Mirrors the 1011 case of handleVoiceSearchMsg for results returned through an activity
     * result; any other msg value is ignored.
     */
    public void handleActivtyresultVoiceSearch(ArrayList<String> voiceResultArray, int msg) {
        String searchText = null;
        if (msg == 1011) {
            if (voiceResultArray != null && voiceResultArray.size() > 0) {
                searchText = voiceResultArray.get(0);
                mVoiceResultArray.clear();
                mVoiceResultArray.addAll(voiceResultArray);
                if(mVoiceResultArray.size()<=0){
                    mVoiceResultArray.clear();
                }
                if (!StringUtils.isEmpty(searchText)) {
                    saveHistory(searchText);
                    onSearch(searchText, true);
                    mIsVoiceSearch = true;
                }
            } else {
                ToastUtils.showShortToast(mContext, "没有识别语音");
            }
        }
    }
	
    public static final String EXTRA_PRE_SEARCH_KEY = "extra_pre_search_key";
    /**
     * Starts the voice and history activities with request codes 3 and 2, whose results come back
     * to UIMain.
     */
    SearchListener mListener = new SearchListener() {
        @Override
        public void doVoiceSearch( ) {
        	// While the MESSAGE_DELAY guard is pending, a second voice request is dropped.
        	if(mHandler != null && mHandler.hasMessages(MESSAGE_DELAY))
        		return;
        	initVoiceSearch();
        	// The handler, engine and session id reach VoiceRecordActivity through its static
        	// fields, so they must be set before the activity starts; the session id is the
        	// current elapsedRealtime in milliseconds.
        	VoiceRecordActivity.mfeHandle = mHandler;
        	VoiceRecordActivity.mVREngine = mVREngine;
        	Long runTime = SystemClock.elapsedRealtime();
        	VoiceRecordActivity.mSessionId = runTime;
        	Intent intent = new Intent();
        	intent.setClass(mUIMain,  VoiceRecordActivity.class);
        	
        	mUIMain.startActivityForResult(intent, 3);        	        	
        }
        
        @Override
        public void doTextSearch( String preSearchKey )
        {
            Intent intent = new Intent();
            intent.setClass(mContext, SearchHistoryActivity.class);
            intent.putExtra(EXTRA_PRE_SEARCH_KEY, preSearchKey );
            ((Activity)mContext).startActivityForResult(intent, 2);

        }
        @Override
        public void onSearch( String filter , boolean is_sug ) {
        	if(!StringUtils.isEmpty(filter)){
        		saveHistory(filter);
            	OnlineSearchView.this.onSearch(filter, false);
        	}
            
        }
	};
	
	//--------------------------------- for LoadingDialog -----------------------------------
	
	public void showDialogLoading(){
    	// The dialog is created once and reused; the key listener is replaced on every show, and
    	// only a Back press on key-down while showing dismisses it and consumes the event.
    	if (mLoadingDialog == null) {
    		mLoadingDialog = new LoadingDialog(mContext, "载入中，请稍候...");
		}
    	mLoadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean result = false;
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
						mLoadingDialog.dismiss();
						result = true;
					}	
				}
				return result;
			}
		});
        mLoadingDialog.show();
    }
    public void unShowDialogLoading(){
    	// Dismisses without clearing the field, so the next showDialogLoading reuses the same
    	// dialog.
    	if (mLoadingDialog != null) {
        	mLoadingDialog.dismiss();
        }
    }
    
}
