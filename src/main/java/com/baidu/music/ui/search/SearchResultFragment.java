/*
 * Shows online song search results as a paged list and runs new text, voice or history searches
 * from the same screen. A search goes through onSearch, which resets paging and calls
 * requestOnlineData; OnlineSearchController answers through onGetSongList, and resetView either
 * builds the list with setData (first page) or appends to it (later pages) and then decides the
 * footer state. mDatas keeps every shown row, while mPlayDatas keeps playable songs and
 * mOtherCount turns a row index into a play-list index. The native voice engine is loaded when the
 * class loads, opened in onCreateView through initVoiceSearch and closed in onDestroy. Recognised
 * phrases come back through mHandler or handleActivtyresultVoiceSearch, are saved to the stored
 * search history and start a new voice search.
 */
package com.baidu.music.ui.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.thinkit.libtmfe.test.JNI;

import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.AutoSearchBar;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.online.OnlineSearchController;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.UIController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.search.adapter.SearchListAdapter;
import com.baidu.music.ui.search.listener.SearchItemClickListener;
import com.baidu.music.ui.search.listener.SearchListener;
import com.baidu.music.ui.search.voice.VoiceRecordActivity;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public class SearchResultFragment extends BaseSearchFragment implements View.OnClickListener, View.OnTouchListener, AbsListView.OnScrollListener, OnlineSearchController.SearchDataListener {
	static {
		// Runs once when the class loads, before any instance exists, so the engine's native
		// methods can link before initVoiceSearch calls them.
		System.loadLibrary("tmfe30");
	}
	/**
	 * Argument keys written by newInstance and read back in onViewCreated.
	 */
	public final static String FILETER = "search_filter";
	public final static String IS_VOICE_SEARCH = "is_voice_search";
	public final static String VOICE_SEARCH_LIST = "search_list";

	/**
	 * Headers added with addHeaderView come before the data rows, so list positions are turned
	 * into mDatas indexes by subtracting getHeaderViewsCount().
	 */
	ListView mListView;
	TextView mNoItems;
	TextView mNoRsWordItems;
	/**
	 * Every displayed row in list order, including album and artist entries (mId_2 < 0); replaced
	 * by setData and extended by resetView for later pages.
	 */
	ArrayList<BaiduMp3MusicFile> mDatas;
	SearchListAdapter mAdapter;
	// 语音识别
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message aMsg) {
			// Codes 1001 to 1011 are posted by the voice recording screen, which gets this handler
			// through VoiceRecordActivity.mfeHandle in doVoiceSearch. Removing pending what == 1
			// messages lifts the block that doVoiceSearch checks with hasMessages(1).
			if (aMsg.what >= 1001 && aMsg.what <= 1011) {
				removeMessages(1);
				handleVoiceSearchMsg(aMsg);
			} else if (aMsg.what == 1) {
				removeMessages(1);
			}
		}
	};

	// search head
	View mSearchInfoView;
	/**
	 * Last search term, set by onViewCreated, reSearch, voice results and mListener.onSearch.
	 */
	String mFilter;

	private RelativeLayout mNoItemsLayout;
	private Button mPagerSearch;
	ViewGroup mNoItemsGroup;
	// header bar
	TextView mTitleView;
	ImageButton mRightButton;
	View mBackButton;
	TextView mSearchSuggetion;
	/**
	 * Arguments captured in onCreate; read only when the view is first built and no results are
	 * kept yet.
	 */
	private Bundle mBundle;

	private TextView mSearchText;
	protected LinearLayout mLayoutSearchHint;
	protected ListView mSearchHintList;
	boolean mIsSearchListVisible;
	UIMain mUIMain;
	Context mAppContext;
	private ImageButton mSearchVoiceBtn;
	/**
	 * Native recognition engine taken from SearchJNIEngine; releaseVoiceSearch needs
	 * initVoiceSearch to have set it first.
	 */
	private JNI mVREngine;

	// footer
	private View mFootView;
	View mBomContainer;
	private View mMoreContainer;
	private ProgressBar mMoreCircular;
	private TextView mMoreTextView;

	/**
	 * The single in-flight search request; requestOnlineData cancels it before starting another,
	 * so only the newest query calls back.
	 */
	Job mGetDataTask;
	LogController mLogController;
	Context mContext;
	LayoutInflater mInflater;
	Resources mRes;
	/**
	 * mGetPage counts extra pages requested after the first (0 on a new search), mGetPageNo is the
	 * page size passed to the controller, and mGetTotalCount is the server's total, capped locally
	 * at MAX_COUNT_S.
	 */
	int mGetPage = 0;
	int mGetPageNo = 0;
	int mGetTotalCount = 0;
	private final int ONCE_PAGE_COUNT_S = 30;
	private final int MAX_COUNT_S = 500;
	/**
	 * Current query; onSearch sets it, and resetView copies it into the level data so later page
	 * requests reuse it.
	 */
	String mQuery = "";
	// 语音搜索标志
	boolean mIsVoiceSearch = false;
	LinearLayout mSearchFooter;
	Button mSearchFooterButton;
	TextView mSearchFooterText;
	/**
	 * Voice alternatives; entry 0 fills the suggestion line and the whole list backs the hint list
	 * shown by showVoiceSuggetionList.
	 */
	ArrayList<String> mVoiceResultArray = new ArrayList<String>();
	private ArrayList<String> mHistorys = new ArrayList<String>();
	SearchHistoryAdapter mSearchAdater;

	int mWidth = 320;

	/**
	 * Packs the filter, the voice flag and the voice alternatives into arguments so they are kept
	 * if the fragment is recreated; onViewCreated starts the search from them.
	 */
	public static SearchResultFragment newInstance(String filter, boolean isVoiceSearch, ArrayList<String> voiceList) {
		SearchResultFragment f = new SearchResultFragment();
		Bundle args = new Bundle();
		args.putString(FILETER, filter);
		args.putBoolean(IS_VOICE_SEARCH, isVoiceSearch);
		args.putStringArrayList(VOICE_SEARCH_LIST, voiceList);
		f.setArguments(args);
		f.TAG = "SearchResultFragment";
		return f;
	}

	public SearchResultFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		// The host must be a UIMain; attaching to any other activity throws ClassCastException
		// here.
		mUIMain = (UIMain) activity;
		mRes = mContext.getResources();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays null when the fragment was built with the plain constructor, and then
		// onViewCreated starts no search.
		mBundle = getArguments();
		mAppContext = TingApplication.getAppContext();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * 释放语音及搜索资源
	 */
	@Override
	public void onDestroy() {
		// Closes the native engine and cancels the pending request. The static handler slot is
		// cleared only when it still holds this fragment's handler, so a slot owned by another
		// instance is left untouched.
		super.onDestroy();
		releaseVoiceSearch();
		stopRequestOnlineData();
		if (VoiceRecordActivity.mfeHandle == mHandler) {
			VoiceRecordActivity.mfeHandle = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent because the fragment manager attaches the returned view
		// itself.
		View view = inflater.inflate(R.layout.ui_layout_search_result_view, null);
		mNoItems = (TextView) view.findViewById(R.id.ting_plaza_search_empty);
		mNoRsWordItems = (TextView) view.findViewById(R.id.search_norsword_empty);
		mNoItemsLayout = (RelativeLayout) view.findViewById(R.id.search_noitems_layout);
		mPagerSearch = (Button) view.findViewById(R.id.baidu_page_search);
		mPagerSearch.setOnClickListener(this);
		mPagerSearch.setEnabled(true);
		mNoItemsGroup = (ViewGroup) view.findViewById(R.id.ting_search_resulst_container);

		mListView = (ListView) view.findViewById(R.id.listview);
		mListView.requestFocus();
		mListView.setCacheColorHint(0);
		mListView.setTextFilterEnabled(false);
		mListView.setFooterDividersEnabled(false);
		// Handles taps on data rows and on the footer row; mClickListener, handed to the adapter,
		// covers taps inside a row.
		mListView.setOnItemClickListener(mItemClickListener);
		mListView.setOnScrollListener(this);

		mTitleView = (TextView) view.findViewById(R.id.title_bar_title);
		setupTitle(view);

		mSearchSuggetion = (TextView) view.findViewById(R.id.search_suggestion);
		mSearchSuggetion.setOnClickListener(this);
		mSearchText = (TextView) view.findViewById(R.id.search_bar_et);
		mSearchText.setOnClickListener(this);
		mSearchVoiceBtn = (ImageButton) view.findViewById(R.id.search_voice_btn);
		mSearchVoiceBtn.setOnClickListener(this);

		mLogController = LogController.createInstance(mContext);

		// The footer is added here, before setData first sets an adapter; older Android releases
		// only accept addFooterView before setAdapter.
		mFootView = LayoutInflater.from(mContext).inflate(R.layout.local_bottom_bar_3, null);

		mFootView.setVisibility(View.VISIBLE);
		mListView.addFooterView(mFootView);
		mBomContainer = mFootView.findViewById(R.id.bottom_bar);
		mBottomBar = (TextView) mFootView.findViewById(R.id.bottom_bar_title);
		mMoreContainer = mFootView.findViewById(R.id.tingplaza_foot_bottom);
		mMoreCircular = (ProgressBar) mFootView.findViewById(R.id.tingplaza_foot_circular);
		mMoreTextView = (TextView) mFootView.findViewById(R.id.tingplaza_foot_text);
		mMoreTextView.setText("查看更多");
		mMoreTextView.setOnClickListener(new FootViewClickListern());

		mLayoutSearchHint = (LinearLayout) view.findViewById(R.id.search_hint_layout);
		mLayoutSearchHint.setVisibility(View.GONE);
		mSearchHintList = (ListView) view.findViewById(R.id.search_history_list);
		// A tapped hint runs through mListener.onSearch, which saves it to history and starts a
		// non-voice search; the hint list and the suggestion line are then hidden.
		mSearchHintList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if (!NetworkHelpers.isNetworkAvailable(mContext)) {
					ToastUtils.showNetFailToast(mContext);
					return;
				}
				String text = (String) mSearchHintList.getAdapter().getItem(arg2);
				if (mListener != null) {
					mListener.onSearch(text, false);
					unShowSearchList();
					setVoiceSearchSuggetionVisible(false);
				}
			}

		});

		// The header view is inflated once per fragment instance and reused when the view is
		// recreated, unless it is still attached to an old list.
		if (null == mSearchInfoView || null != mSearchInfoView.getParent()) {
			mSearchInfoView = LayoutInflater.from(mContext).inflate(R.layout.tingplaza_searchinfo_head, null);
		}
		// Configures and opens the engine each time the view is built; it is closed only in
		// onDestroy.
		initVoiceSearch();
		return view;
	}

	/**
	 * Lists stored search strings using the holder pattern; only mLine1Text of the holder is
	 * filled.
	 */
	private class SearchHistoryAdapter extends ArrayAdapter<String> {
		private Context mContext;
		int mLayoutID;
		LayoutInflater inflater;
		private List<String> mHistorys = new ArrayList<String>();

		public SearchHistoryAdapter(Context context, int resource, List<String> objects) {
			super(context, resource, objects);
			mContext = context;
			this.mLayoutID = resource;
			this.mHistorys = objects;
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int pos, View view, ViewGroup parent) {
			final String text = mHistorys.get(pos);
			ViewHolder holder;
			if (view == null) {
				view = inflater.inflate(mLayoutID, null);
				holder = new ViewHolder();
				holder.mLine1Text = (TextView) view.findViewById(R.id.search_string);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.mLine1Text.setText(text);
			return view;
		}
	}

	/**
	 * Sets the fixed title and makes the back area call goBack, which hands the press to the
	 * activity.
	 */
	private void setupTitle(View view) {
		mTitleView.setText("搜索结果");
		mBackButton = view.findViewById(R.id.title_return_layout);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// When results survive a trip to a deeper page and back, the list is rebuilt from mDatas
		// with reCreate true and no new request; otherwise the search comes from the arguments.
		if (mDatas != null) {
			resetView(mDatas, mGetTotalCount, true);
		} else if (null != mBundle) {
			mFilter = mBundle.getString(FILETER);
			mIsVoiceSearch = mBundle.getBoolean(IS_VOICE_SEARCH);
			mVoiceResultArray = mBundle.getStringArrayList(VOICE_SEARCH_LIST);

			BaiduMp3MusicFile bmmf = new BaiduMp3MusicFile();
			bmmf.mTrackName = mFilter;
			// The level data's mTrackName holds the query that later page requests and the play
			// title read through getLevelData.
			setLevelData(bmmf);

			// onSearch returns false with no network or an empty filter; the no-results layout
			// with the web-search button is then shown.
			if (!onSearch(mFilter, mIsVoiceSearch, false, mVoiceResultArray)) {
				mNoRsWordItems.setVisibility(View.VISIBLE);
				mPagerSearch.setVisibility(View.VISIBLE);
				mNoItemsLayout.setVisibility(View.VISIBLE);
				mNoItemsGroup.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// onClick disables this button before it opens the web search page, so it is enabled again
		// when the fragment comes back.
		mPagerSearch.setEnabled(true);
	}

	/**
	 * Callback from OnlineSearchController for the request made in requestOnlineData; count is the
	 * server's total for the query.
	 */
	@Override
	public void onGetSongList(String query, int count, List<BaiduMp3MusicFile> content) {
		hideLoading();
		resetView(content, count, false);
	}

	private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View v, int position, long id) {

			if (!NetworkHelpers.isNetworkAvailable(mContext)) {
				ToastUtils.showLongToast(mContext, mContext.getString(R.string.online_network_connect_error));
				return;
			}
			if (mDatas == null || mDatas.size() == 0) {
				return;
			}
			final int dataSize = mDatas.size();
			// Rows run from getHeaderViewsCount() to that count plus dataSize minus 1, so any
			// later position is the footer. With one header and 30 rows, position 31 asks for the
			// next page.
			if (position >= mListView.getHeaderViewsCount() + dataSize) {
				mGetPage++;
				// The page size is set to 30 only while more than 30 entries remain under the 500
				// cap: with 450 rows, 500 - 450 = 50 sets it; with 480 rows, 20 leaves the
				// previous value.
				if(MAX_COUNT_S - dataSize > ONCE_PAGE_COUNT_S) {
					mGetPageNo = ONCE_PAGE_COUNT_S;
				}
				BaiduMp3MusicFile bmmf = getLevelData();
				if (bmmf != null && !StringUtils.isEmpty(bmmf.mTrackName)) {
					requestOnlineData(bmmf.mTrackName, false);
					showMoreLoading(true);
				}
				return;
			}

			// The s1 tag is logged for every row tap, s2 additionally for the first row and s3 for
			// album or artist rows.
			mLogController.pvListClicked("s1");
			if (position == mListView.getHeaderViewsCount()) {
				mLogController.pvListClicked("s2");
			}

			if (position - mListView.getHeaderViewsCount() >= 0) {
				BaiduMp3MusicFile bmmf = mDatas.get(position - mListView.getHeaderViewsCount());
				//mId_2 if <0 is album or artist, use mAlbumId judge is album or artist
				if (bmmf.mId_2 < 0) {
					mLogController.pvListClicked("s3");
					if (bmmf.mAlbumId > 0) {
						LogUtil.d("+++onListItemClick,search to album !!");
						bmmf.mFrom = "搜索";
						onAlbumsItem(bmmf);
					} else {
						LogUtil.d("+++onListItemClick,search to artist !!");
						bmmf.mFrom = "搜索";
						onHotArtistItem(bmmf);
					}
				} else {
					LogUtil.d("+++onListItemClick,play search music !!");
					String query = "";
					BaiduMp3MusicFile levelData = getLevelData();
					if (levelData != null && !StringUtils.isEmpty(levelData.mTrackName)) {
						query = levelData.mTrackName;
					}
					// Passes the row's mDatas index; playSearch subtracts mOtherCount to reach the
					// song's place in mPlayDatas.
					playSearch(position - mListView.getHeaderViewsCount(), bmmf, query);
					if(mListView != null) {
						mListView.invalidateViews();
					}
				}
			}
		}
	};

	/**
	 * The controller gets the page number and page size, and its answer arrives in onGetSongList
	 * because this fragment is the listener.
	 */
	private void requestOnlineData(String query, boolean is_sug) {
		if (mGetDataTask != null) {
			mGetDataTask.cancel();
		}
		mGetDataTask = OnlineSearchController.getSearchResult(query, is_sug, mGetPage, mGetPageNo, this);
	}

	/**
	 * Unlike cancelTask, this also drops the reference so a later cancel has nothing to act on.
	 */
	@Override
	public void stopRequestOnlineData() {
		if (mGetDataTask != null) {
			mGetDataTask.cancel();
			mGetDataTask = null;
		}
	}

	/**
	 * Same start as the argument path in onViewCreated, but voice state is cleared first and the
	 * suggestion flag is passed on.
	 */
	public void reSearch(String filter, boolean is_sug) {
		mFilter = filter;
		mIsVoiceSearch = false;
		mVoiceResultArray = new ArrayList<String>();
		BaiduMp3MusicFile bmmf = new BaiduMp3MusicFile();
		bmmf.mTrackName = mFilter;
		setLevelData(bmmf);
		if (!onSearch(mFilter, mIsVoiceSearch, is_sug, mVoiceResultArray)) {
			mNoRsWordItems.setVisibility(View.VISIBLE);
			mPagerSearch.setVisibility(View.VISIBLE);
			mNoItemsLayout.setVisibility(View.VISIBLE);
			mNoItemsGroup.setVisibility(View.GONE);
		}
	}

	/**
	 * 关闭语音及搜索资源
	 */
	public void releaseVoiceSearch() {
		// Close runs before exit, the reverse of the open and init order in initVoiceSearch;
		// non-zero codes are only logged.
		int errorCode = mVREngine.mfeClose();
		if (errorCode != 0) {
			LogUtil.d(TAG, "+++MFE Engine close failed. Error code is " + errorCode);
		}

		errorCode = mVREngine.mfeExit();
		if (errorCode != 0) {
			LogUtil.d(TAG, "+++MFE Engine exit failed. Error code is " + errorCode);
		}
	}

	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
		// Any move away from idle hides the adapter's row menu; errors are swallowed, including
		// the null adapter before the first results arrive.
		if (arg1 != SCROLL_STATE_IDLE) {
			LogUtil.d("++onScrollStateChanged,not show menu:");
			try {
				mAdapter.hideMenu();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		try {
			// One listener serves the search bar, the voice button, the suggestion line and the
			// web-search button, matched by view identity.
			if (v == mSearchText) {
				startSearchText();
			} else if (v == mSearchVoiceBtn) {
				startSearchVoice();
			} else if (v == mSearchSuggetion) {
				showVoiceSuggetionList();
			} else if (v == mPagerSearch) {
				mPagerSearch.setEnabled(false);
				// Takes the search bar text and falls back to the suggestion line when the bar is
				// empty, then opens WebSearchResultActivity with the text under the "word" extra.
				String query = mSearchText.getText().toString();
				if (query == null || StringUtils.isEmpty(query)) {
					query = mSearchSuggetion.getText().toString();
				}

				if (!NetworkHelpers.isNetworkAvailable(mContext)) {
					ToastUtils.showNetFailToast(mContext);
					return;
				}

				if (!TextUtils.isEmpty(query)) {
					Intent it = new Intent(mContext, WebSearchResultActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("word", query);
					it.putExtras(bundle);
					startActivity(it);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the given list into the existing array and empties it even when the flag is false, so
	 * non-voice searches keep no alternatives.
	 */
	public void setVoiceFlag(boolean flag, ArrayList<String> voiceList) {
		mIsVoiceSearch = flag;
		mVoiceResultArray.clear();
		if (mIsVoiceSearch) {
			if (voiceList != null)
				mVoiceResultArray.addAll(voiceList);
		}
	}

	/**
	 * Hands the current bar text to mListener.doTextSearch, which opens the history screen for
	 * request code 2.
	 */
	private void startSearchText() {
		if (NetworkHelpers.isNetworkAvailable(mContext)) {
			if (mListener != null) {
				mListener.doTextSearch(mSearchText.getText().toString());
			}
		} else {
			// 无网络
			MusicUtils.showToast(mContext, R.string.voicesearch_online_no_network);
		}
	}

	private void startSearchVoice() {
		if (NetworkHelpers.isNetworkAvailable(mContext)) {
			if (mListener != null) {
				mListener.doVoiceSearch();
			}
		} else {
			// 无网络
			MusicUtils.showToast(mContext, R.string.voicesearch_online_no_network);
		}
	}

	/**
	 * Replaces mHistorys with the stored list when one exists; otherwise the list stays cleared.
	 */
	public void refreshHistory() {
		mHistorys.clear();
		PreferencesController mPreferencesController = PreferencesController.getPreferences(mContext);
		ArrayList<String> arrays = mPreferencesController.getSearchHistory();
		if (arrays != null)
			mHistorys = arrays;
	}

	/**
	 * An empty history shows the footer text in place of the footer button.
	 */
	private void setFooter() {
		if (mHistorys.size() == 0) {
			mSearchFooterButton.setVisibility(View.GONE);
			mSearchFooterText.setVisibility(View.VISIBLE);
		} else {
			mSearchFooterButton.setVisibility(View.VISIBLE);
			mSearchFooterText.setVisibility(View.GONE);
		}
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	/**
	 * Three cases: reCreate rebuilds from kept data, page 0 starts a new list, and any later page
	 * is appended. Empty content ends in the no-results layout on page 0, or in the "没有更多结果."
	 * footer text on later pages.
	 */
	private void resetView(final List<BaiduMp3MusicFile> content, int count, boolean reCreate) {
		if (content != null && content.size() > 0) {
			// 进入下级页面再返回时
			if (reCreate) {
				final int size = content.size();
				setData(content);
				setPage(mGetPage);
				setPageNo(mGetPageNo);
				// Footer shows only while the total reaches one full page and fewer rows are
				// loaded than the total, for example 60 loaded out of 500.
				if (mGetTotalCount <= 0 || mGetTotalCount < ONCE_PAGE_COUNT_S) {
					unShowFooterView();
				} else {
					if (size < mGetTotalCount) {
						showFooterView();
						mMoreTextView.setText("更多");
					} else {
						unShowFooterView();
					}
				}
			} else if (mGetPage == 0) {
				mGetTotalCount = count;
				ArrayList<BaiduMp3MusicFile> datas = new ArrayList<BaiduMp3MusicFile>();
				datas.addAll(content);
				// The total and the level data are stored before setData because setData reads
				// both, for the header count and for the search bar text. The uncapped total goes
				// to setTotalCount: with 812 results getTotalCount() stays 812 while
				// mGetTotalCount becomes 500.
				setTotalCount(mGetTotalCount);
				setPage(mGetPage);
				setPageNo(mGetPageNo);
				BaiduMp3MusicFile bmmf = getLevelData();
				if (bmmf != null)
					bmmf.mTrackName = mQuery;
				setLevelData(bmmf);
				setData(datas);
				if (mGetTotalCount > MAX_COUNT_S) {
					mGetTotalCount = 500;
				}
				if (mGetTotalCount <= 0 || mGetTotalCount < ONCE_PAGE_COUNT_S) {
					unShowFooterView();
				} else {
					showFooterView();
					mMoreTextView.setText("更多");
				}

			} else {
				mDatas.addAll(content);
				addPlayList(content);
				mAdapter.notifyDataSetChanged();
				showMoreLoading(false);
				setPage(mGetPage);
				setPageNo(mGetPageNo);
				// Footer hides once the pages loaded cover the total. With a total of 75: after
				// page 1, 1*30 + 30 = 60 < 75 keeps it; after page 2, 90 >= 75 hides it.
				if (getTotalCount() <= getPage() * ONCE_PAGE_COUNT_S + getPageNo()) {
					unShowFooterView();
				} else {
					mMoreTextView.setText("更多");
				}

			}
		} else {
			if (mGetPage == 0) {
				BaiduMp3MusicFile bmmf = getLevelData();
				if (bmmf != null)
					bmmf.mTrackName = mQuery;
				setData(null);
				mNoItems.setText("很抱歉，没有找到您想要的");
			} else {
				showMoreLoading(false);
				mMoreTextView.setText("没有更多结果.");
			}
		}
	}

	public void setQuery(String query) {
		mQuery = query;
	}

	/**
	 * Returns false and sends no request when there is no network or the filter is empty;
	 * otherwise the result arrives later in onGetSongList.
	 */
	public boolean onSearch(String filter, boolean isVoiceSearch, boolean isSug, ArrayList<String> voiceList) {
		if (!NetworkHelpers.isNetworkAvailable(mContext)) {
			ToastUtils.showNetFailToast(mContext);
			return false;
		}
		if (StringUtils.isEmpty(filter)) {
			return false;
		}

		unShowSearchList();

		showLoading();

		mIsVoiceSearch = isVoiceSearch;
		// A new search always restarts at page 0 with a 30-entry page.
		mGetPage = 0;
		mGetPageNo = ONCE_PAGE_COUNT_S;
		mQuery = filter;
		requestOnlineData(mQuery, isSug);

		if (isVoiceSearch) {
			setVoiceSearchSuggetionVisible(true);
		} else {
			// mVoiceResultArray can be null when read from the fragment arguments, so it is
			// recreated here before a text search clears the voice alternatives.
			if (mVoiceResultArray == null)
				mVoiceResultArray = new ArrayList<String>();
			mVoiceResultArray.clear();
			setVoiceSearchSuggetionVisible(false);
		}
		return true;
	}

	/**
	 * The suggestion line always shows the first alternative when one exists; when visible, the
	 * search bar is set to a single space. Errors, such as a null alternatives list, are
	 * swallowed.
	 */
	void setVoiceSearchSuggetionVisible(boolean visible) {
		try {
			mSearchSuggetion.setVisibility(!visible ? View.GONE : View.VISIBLE);
			if (mVoiceResultArray.size() <= 0) {

			} else {
				mSearchSuggetion.setText(mVoiceResultArray.get(0));
			}
			if (visible)
				mSearchText.setText(" ");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels without clearing the reference; stopRequestOnlineData clears it too.
	 */
	public void cancelTask() {
		if (mGetDataTask != null) {
			mGetDataTask.cancel();
		}
	}

	/**
	 * Both states keep the spinner hidden; only the footer text changes between loading and the
	 * plain more label.
	 */
	public void showMoreLoading(boolean show) {
		if (show) {
			if (mMoreCircular != null) {
				mMoreCircular.setIndeterminate(false);
				mMoreCircular.setVisibility(View.GONE);
				mMoreTextView.setText("载入中，请稍候...");
			}
		} else {
			if (mMoreCircular != null) {
				mMoreCircular.setIndeterminate(false);
				mMoreCircular.setVisibility(View.GONE);
				mMoreTextView.setText("更多");
			}
		}
	}

	@Override
	public void refreshList() {
		super.refreshList();
		if (mListView != null)
			mListView.invalidateViews();
	}

	/**
	 * A null list shows the no-results layout and zeroes the stored page, page size and total. A
	 * non-null list is copied into a new mDatas, splits songs into mPlayDatas, writes the header
	 * count and sets a new adapter.
	 */
	public void setData(final List<BaiduMp3MusicFile> bmmfs) {
		if (mIsVoiceSearch) {
			setVoiceSearchSuggetionVisible(true);
		} else {
			BaiduMp3MusicFile bmmf = getLevelData();
			if (bmmf != null && !StringUtils.isEmpty(bmmf.mTrackName))
				mSearchText.setText(bmmf.mTrackName);
			setVoiceSearchSuggetionVisible(false);
		}
		if (bmmfs == null) {
			mNoRsWordItems.setVisibility(View.VISIBLE);
			mPagerSearch.setVisibility(View.VISIBLE);
			mNoItemsLayout.setVisibility(View.VISIBLE);
			mNoItemsGroup.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			setPage(0);
			setPageNo(0);
			setTotalCount(0);
		} else {
			mNoItemsGroup.setVisibility(View.GONE);
			mNoRsWordItems.setVisibility(View.GONE);
			mPagerSearch.setVisibility(View.GONE);
			mNoItemsLayout.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			// Reset before setPlayList counts this page's album and artist entries, so the offset
			// reflects only the current list.
			mOtherCount = 0;
			mDatas = new ArrayList<BaiduMp3MusicFile>();
			mDatas.addAll(bmmfs);
			setPlayList(bmmfs);
			TextView tv = (TextView) mSearchInfoView.findViewById(R.id.tingplaza_head_search);
			final int totalCount = getTotalCount();
			final int textSize = (int) tv.getTextSize();
			if (totalCount <= 0) {
				tv.setText("抱歉，没有找到您想要的");
			} else {
				// Highlights only the number. For a total of 812, "找到相关结果 " is 7 characters, so hs
				// = 7 and he = 10, and the span covers "812".
				int hs, he;
				StringBuilder sb = new StringBuilder();
				sb.append("找到相关结果");
				sb.append(" ");
				hs = sb.length();
				sb.append(totalCount);
				he = sb.length();
				sb.append(" ").append("条");
				LogUtil.d("+++search set title ,mTotalCount:" + totalCount + ",hs:" + hs + ",he:" + he);
				SpannableStringBuilder ssb = new SpannableStringBuilder(sb.toString());
				ssb.setSpan(new TextAppearanceSpan("", 0, textSize, ColorStateList.valueOf(0xFF279CE7), null), hs, he,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv.setText(ssb);
			}

			// The header is added once, not selectable; later calls only make it visible again.
			if (mListView.getHeaderViewsCount() < 1) {
				mListView.addHeaderView(mSearchInfoView, null, false);
			} else {
				mSearchInfoView.setVisibility(View.VISIBLE);
			}

			setPage(0);
			setPageNo(ONCE_PAGE_COUNT_S);

			mAdapter = new SearchListAdapter(mContext, this, R.layout.ui_search_result_list, 0, mDatas, mListView, mQuery,
					mClickListener);
			mAdapter.setImageFetcher(mImageFetcher);
			mListView.setAdapter(mAdapter);
		}
	}
	/**
	 * Here position is already an mDatas index with no header offset, unlike in
	 * mItemClickListener, so the s2 tag goes with index 0.
	 */
	SearchItemClickListener mClickListener = new SearchItemClickListener() {

		@Override
		public void ItemClick(View v, int position) {
			if (!NetworkHelpers.isNetworkAvailable(mContext)) {
				ToastUtils.showLongToast(mContext, mContext.getString(R.string.online_network_connect_error));
			} else {
				BaiduMp3MusicFile bmmf = mDatas.get(position);
				mLogController.pvListClicked("s1");
				if (position == 0) {
					mLogController.pvListClicked("s2");
				}
				
				if (bmmf.mId_2 < 0) {
					mLogController.pvListClicked("s3");
					if (bmmf.mAlbumId > 0) {
						bmmf.mFrom = "搜索";
						onAlbumsItem(bmmf);
					} else {
						LogUtil.d("+++onListItemClick,search to artist !!");
						bmmf.mFrom = "搜索";
						onHotArtistItem(bmmf);
					}
				} else {
					LogUtil.d("+++onListItemClick,play search music !!");
					String query = "";
					BaiduMp3MusicFile levelData = getLevelData();
					if (levelData != null && !StringUtils.isEmpty(levelData.mTrackName)) {
						query = levelData.mTrackName;
					}
					playSearch(position, bmmf, query);
				}
			}
		}
	};
	/**
	 * Number of album and artist entries in the current list. With rows [album, song A, song B],
	 * mOtherCount is 1 and tapping row 2 plays mPlayDatas index 1, song B.
	 */
	private int mOtherCount;
	/**
	 * Songs only, in list order; playAllOnlineMusic receives this list.
	 */
	ArrayList<BaiduMp3MusicFile> mPlayDatas;
	private TextView mBottomBar;

	/**
	 * Rebuilds the play list from a fresh result set and increments mOtherCount for each skipped
	 * album or artist entry.
	 */
	private void setPlayList(List<BaiduMp3MusicFile> bmmfs) {
		if (mPlayDatas != null) {
			mPlayDatas.clear();
		} else {
			mPlayDatas = new ArrayList<BaiduMp3MusicFile>();
		}
		if (bmmfs == null || bmmfs.size() == 0) {
			return;
		}
		// 专辑和歌手条目不进入播放列表
		for (BaiduMp3MusicFile bmmf : bmmfs) {
			if (bmmf.mId_2 < 0) {
				mOtherCount ++;
				continue;
			}
			mPlayDatas.add(bmmf);
		}
	}

	/**
	 * Appends every entry of a later page as it is, without the album and artist filter used by
	 * setPlayList.
	 */
	private void addPlayList(List<BaiduMp3MusicFile> bmmfs) {
		if (bmmfs == null || bmmfs.size() == 0) {
			return;
		}
		if (mPlayDatas == null) {
			mPlayDatas = new ArrayList<BaiduMp3MusicFile>();
		}
		mPlayDatas.addAll(bmmfs);
	}

	public void notifyDataChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Applies the same footer rules as resetView from the stored page, page size and total.
	 */
	public void updateFootview() {
		int pageCnt = getPage(); // 已经加载的次数
		if (pageCnt == 0) {
			int total = getTotalCount();
			if (total <= 0 || total < ONCE_PAGE_COUNT_S) {
				unShowFooterView();
			} else {
				showFooterView();
				mMoreTextView.setText("更多");
			}
		} else {
			if (getTotalCount() <= getPage() * ONCE_PAGE_COUNT_S + getPageNo()) {
				unShowFooterView();
			} else {
				mMoreTextView.setText("更多");
			}

		}
	}

	/**
	 * Shows the load-more area and hides the bottom bar that holds the song count.
	 */
	private void showFooterView() {
		mFootView.setVisibility(View.VISIBLE);
		mBomContainer.setVisibility(View.GONE);
		mMoreContainer.setVisibility(View.VISIBLE);
		mMoreTextView.setVisibility(View.VISIBLE);
		if (mMoreCircular != null) {
			mMoreCircular.setIndeterminate(false);
			mMoreCircular.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the load-more area and shows the bottom bar with the song count. For 30 rows with 2
	 * album or artist entries, the count reads 28.
	 */
	private void unShowFooterView() {
		if (mMoreCircular != null) {
			mMoreCircular.setIndeterminate(false);
			mMoreCircular.setVisibility(View.INVISIBLE);
		}
		if (mFootView == null)
			return;
		if (mBottomBar != null) {
			if (mDatas != null) {
				boolean has = false;
				int others = 0;
				// When album or artist entries are present, the shown song count excludes each
				// such entry.
				for (int i = 0; i < mDatas.size(); i++) {
					BaiduMp3MusicFile bmmf = mDatas.get(i);
					if (bmmf.mId_2 < 0) {
						has = true;
						others++;
					}
				}
				if (has) {
					mBottomBar.setText(getResources().getString(R.string.songs_count, (mDatas.size() - others)));
				} else {
					mBottomBar.setText(getResources().getString(R.string.songs_count, mDatas.size()));
				}
			} else {
				mBottomBar.setText(getResources().getString(R.string.songs_count, 0));
			}
		}
		if (mBomContainer != null) {
			mBomContainer.setVisibility(View.VISIBLE);
		}
		if (mMoreContainer != null) {
			mMoreContainer.setVisibility(View.GONE);
		}
	}

	public boolean isSearchListShow() {
		return mIsSearchListVisible;
	}

	public void clearSearchBarText() {
		if (mSearchText != null) {
			mSearchText.setText(" ");
		}
	}

	public void unShowSearchList() {
		mLayoutSearchHint.setVisibility(View.GONE);
		mIsSearchListVisible = false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * Toggles the hint list; each opening builds a new adapter over the current voice
	 * alternatives.
	 */
	public void showVoiceSuggetionList() {
		if (mLayoutSearchHint.getVisibility() == View.GONE) {
			mLayoutSearchHint.setVisibility(View.VISIBLE);
			mSearchHintAdater = new AutoSearchBar.SearchHintAdapter(mContext, R.layout.search_hint_item, mVoiceResultArray);
			mSearchHintList.setAdapter(mSearchHintAdater);
			mSearchHintAdater.notifyDataSetChanged();
			mSearchHintList.setVisibility(View.VISIBLE);
		} else {
			mLayoutSearchHint.setVisibility(View.GONE);
		}
	}

	AutoSearchBar.SearchHintAdapter mSearchHintAdater;

	/**
	 * Parameters must be set before mfeInit, and mfeOpen comes last; releaseVoiceSearch undoes
	 * both steps.
	 */
	private void initVoiceSearch() {
		if (mVREngine == null)
			mVREngine = SearchJNIEngine.getEngineInstance();
		mVREngine.mfeSetParam(8, 4);
		mVREngine.mfeSetParam(10, 0);
		mVREngine.mfeSetParam(5, 60);
		mVREngine.mfeSetParam(3, 14);
		mVREngine.mfeSetParam(9, 120);

		mVREngine.mfeInit(8000, 0);
		mVREngine.mfeOpen();
	}

	/**
	 * Only code 1011 is handled; msg.obj must be a JSONArray. Its first entry becomes the query
	 * and every entry is kept as an alternative.
	 */
	void handleVoiceSearchMsg(Message msg) {
		switch (msg.what) {
		// 识别成功
		case 1011:
			JSONArray voice = null;
			if (msg.obj != null) {
				voice = (JSONArray) msg.obj;
			}
			if (voice == null || voice.length() <= 0) {
				ToastUtils.showShortToast(mContext, "没有识别语音");
			} else {
				String searchText = voice.optString(0);

				mVoiceResultArray.clear();
				for (int index = 0; index < voice.length(); index++) {
					mVoiceResultArray.add(voice.optString(index));
				}
				if (mVoiceResultArray.size() > 0) {

				} else {
					mVoiceResultArray.clear();
				}
				// The query is saved to history and written to the search bar before the voice
				// search starts.
				if (!StringUtils.isEmpty(searchText)) {
					saveHistory(searchText);
					setSearchText(searchText);
					mFilter = searchText;
					mIsVoiceSearch = true;
					onSearch(mFilter, mIsVoiceSearch, false, mVoiceResultArray);
				}
			}
			break;
		}
	}

	/**
	 * Same handling as handleVoiceSearchMsg for results returned as an activity result list.
	 */
	public void handleActivtyresultVoiceSearch(ArrayList<String> voiceResultArray, int msg) {
		switch (msg) {
		// 识别成功
		case 1011:
			if (voiceResultArray == null || voiceResultArray.size() <= 0) {
				ToastUtils.showShortToast(mContext, "没有识别语音");
			} else {
				String searchText = voiceResultArray.get(0);
				mVoiceResultArray.clear();
				mVoiceResultArray.addAll(voiceResultArray);
				if (mVoiceResultArray.size() > 0) {

				} else {
					mVoiceResultArray.clear();
				}
				if (!StringUtils.isEmpty(searchText)) {
					saveHistory(searchText);
					setSearchText(searchText);
					mFilter = searchText;
					mIsVoiceSearch = true;

					onSearch(mFilter, mIsVoiceSearch, false, mVoiceResultArray);
				}
			}
			break;
		}
	}

	public void setSearchText(String text) {
		if (mSearchText != null) {
			mSearchText.setText(text);
		}
	}

	/**
	 * Moves the cleaned text to the front of the stored history, holding at most 9 entries: an
	 * existing entry is moved without growth, and with 9 stored the last one is dropped. The
	 * result is written back to preferences.
	 */
	public void saveHistory(String text) {
		String s = MusicUtils.cleanText(text);
		ArrayList<String> newList = new ArrayList<String>();
		// Reloads the stored list first so entries written by other screens are kept.
		refreshHistory();
		if (mHistorys == null) {
			mHistorys = new ArrayList<String>();
			mHistorys.add(s);
		} else {
			if (mHistorys.contains(s)) {
				// 已包含,移到最前
				mHistorys.remove(s);

				newList.add(s);
				int len = mHistorys.size();
				for (int i = 0; i < len; i++)
					newList.add(mHistorys.get(i));
				mHistorys = newList;

			} else {
				LogUtil.d("AutoSearchBar", "+++before:" + Arrays.toString(mHistorys.toArray()));
				// 不包含,
				if (mHistorys.size() < 9) {
					newList.add(s);
					int len = mHistorys.size();
					for (int i = 0; i < len; i++)
						newList.add(mHistorys.get(i));
					mHistorys = newList;
				} else {
					// 已满,去掉最后一条
					newList.add(s);
					int len = mHistorys.size() - 1;
					for (int i = 0; i <= len; i++) {
						if (i != len) {
							newList.add(mHistorys.get(i));
						}
					}
					mHistorys = newList;
				}

				LogUtil.d("AutoSearchBar", "+++after:" + Arrays.toString(mHistorys.toArray()));
			}
		}

		PreferencesController mPreferencesController = PreferencesController.getPreferences(mContext);
		mPreferencesController.setSearchHistory(mHistorys);
	}

	/**
	 * Both openers pass the same "搜索" source label to UIController, matching the mFrom value set
	 * on the entry before the call.
	 */
	public void onAlbumsItem(BaiduMp3MusicFile bmmf) {
		UIController.onAlbumsItem(bmmf, mUIMain, "搜索");
	}

	public void onHotArtistItem(BaiduMp3MusicFile bmmf) {
		UIController.onHotArtistItem(bmmf, mUIMain, "搜索");
	}

	@Override
	public void goBack() {
		// Requires the fragment to be attached, since getActivity() is used directly.
		getActivity().onBackPressed();
	}



	/**
	 * 搜索的点播
	 * @param index
	 * @param bmmf
	 * @param query
	 */
	public void playSearch(int index, BaiduMp3MusicFile bmmf, String query) {
		String title;
		if (!StringUtils.isEmpty(query)) {
			title = "搜索"+ "'" + query + "'";
		} else {
			title = "搜索";
		}
		String from = "搜索";
		if (mDatas == null || mDatas.size() == 0) {
			return;
		}
		MusicPlayServiceController.playAllOnlineMusic(getContext(), mPlayDatas, title, index - mOtherCount, 
				from);
	}

	/**
	 * Loads the next page like a footer row tap in mItemClickListener, but logs the s0 tag.
	 */
	class FootViewClickListern implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (!NetworkHelpers.isNetworkAvailable(mContext)) {
				ToastUtils.showLongToast(mContext, mContext.getString(R.string.online_network_connect_error));
				return;
			}
			mLogController.pvListClicked("s0");
			if (mDatas == null || mDatas.size() == 0) {
				return;
			}
			final int dataSize = mDatas.size();
			mGetPage++;
			if(MAX_COUNT_S - dataSize > ONCE_PAGE_COUNT_S) {
				mGetPageNo = ONCE_PAGE_COUNT_S;
			}
			BaiduMp3MusicFile bmmf = getLevelData();
			if (bmmf != null && !StringUtils.isEmpty(bmmf.mTrackName)) {
				requestOnlineData(bmmf.mTrackName, false);
				showMoreLoading(true);
			}
		}
	}
	/**
	 * Row holder for SearchHistoryAdapter; only mLine1Text is filled there.
	 */
	static class ViewHolder {
		public TextView mLine1Text;
		public TextView mLine2Text;
		public ImageView mIcon;
		public ImageView mIndicator;
		public TextView mPos;
	}
	/**
	 * Entry points for voice searches, text searches and picked searches.
	 */
	SearchListener mListener = new SearchListener() {

			@Override
			public void doVoiceSearch() {
				// A pending what == 1 message blocks a second start until the handler removes it.
				if (mHandler != null 
						&& mHandler.hasMessages(1)) {
					return;
				}
				// The recording activity reads its handler, engine and session id from static
				// fields, so they must be set before it starts; request code 3 marks its result.
				VoiceRecordActivity.mfeHandle = mHandler;
				if (mVREngine == null)
					mVREngine = SearchJNIEngine.getEngineInstance();
				VoiceRecordActivity.mVREngine = mVREngine;
				Long runTime = SystemClock.elapsedRealtime();
				VoiceRecordActivity.mSessionId = runTime;
				Intent intent = new Intent();
				intent.setClass(mUIMain, com.baidu.music.ui.search.voice.VoiceRecordActivity.class);
				mUIMain.startActivityForResult(intent, 3);
			}

			@Override
			public void doTextSearch(String preSearchKey) {
				Intent intent = new Intent();

				intent.setClass(mContext, SearchHistoryActivity.class);
				intent.putExtra("extra_pre_search_key", preSearchKey);
				((Activity)mContext).startActivityForResult(intent, 2);
			}

			@Override
			public void onSearch(String item, boolean is_sug) {
				if (StringUtils.isEmpty(item))
					return;
				// Saves history, then runs a non-voice search with a null voice list, which
				// onSearch replaces with an empty one.
				saveHistory(item);
				mFilter = item;
				SearchResultFragment.this.onSearch(mFilter, false, is_sug, null);
			}

		};

}
