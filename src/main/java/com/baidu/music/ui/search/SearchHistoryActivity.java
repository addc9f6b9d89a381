/*
 * Search entry screen that lists either saved search history or live online suggestions for the
 * text being typed, in music or web mode. Typing drives the TextWatcher, which starts a suggestion
 * AsyncTask; its result replaces mSugListData and switches the list to suggestion mode, and
 * clearing the text switches back to history. The adapter, the footer and every click path share
 * mSugListData, mViewHistory and mCurrentType, so those three fields decide what a tap means.
 * Choosing an entry saves it to that mode's history in preferences. A music entry is then returned
 * to the caller as a result, and a web entry opens WebSearchResultActivity.
 */
package com.baidu.music.ui.search;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.SearchSuggestion;
import com.baidu.music.logic.model.WebSearchSuggestion;
import com.baidu.music.logic.online.OnlineSearchController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.BaseMusicActicity;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryActivity extends BaseMusicActicity implements OnClickListener {

    /**
     * Result extra keys: onSearch puts the chosen query, and whether it came from a suggestion,
     * into the result Intent under QUERY and IS_SUG.
     */
    public static final String QUERY = "query";
    public static final String IS_SUG = "is_sug";
    /**
     * Only the presence of this extra in the starting Intent matters: onCreate then sets
     * mOnlyNeedArtistSug, which both suggestion tasks pass to getSuggestionString.
     */
    public static final String ARTIST_SUG = "artist_sug_show";
    /**
     * Upper bound on the suggestions shown; longer results are cut with subList, e.g. 12 returned
     * suggestions become the first 7.
     */
    public static final int SUG_SHOW_COUNT = 7;
    /**
     * Values of mCurrentType, which choose the history list, suggestion task and search path to
     * use.
     */
    public static final int SEARCH_TYPE_MUSIC = 1;
    public static final int SEARCH_TYPE_WEB = 2;

    private EditText mSearchEt;
    private Button mCancel;
    private ImageButton mEditClear;
    private LinearLayout mSearchFooter;
    private TextView mEmptyHistory;

    private ListView mListView;
    /**
     * Pre-filled query from the starting Intent; it may be null when the extra is absent, and the
     * check at the end of onCreate treats null like empty.
     */
    private String mSearchKeyWord = "";
    private boolean mOnlyNeedArtistSug = false;

    /**
     * Music and web history as loaded from preferences; either may be null, so every user of them
     * checks for null or recreates the list.
     */
    private List<String> mMusicHistory = new ArrayList<String>();
    private List<String> mWebHistory = new ArrayList<String>();
    /**
     * Single backing list for the adapter, holding either a copy of a history or trimmed
     * suggestions; the suggestion tasks assign a new list to it, which is why the adapter reads
     * this field instead of the list given to its constructor.
     */
    private List<String> mSugListData = new ArrayList<String>();
    private SearchHistoryAdapter mAdapter = null;

    private MusicSearchSugTask mMusicSugTask = null;
    private WebSearchSugTask mWebSugTask = null;

    private TextView mSearchMusic;
    private TextView mSearchWeb;
	private Dialog mConfirmDialog;
    private int mCurrentType = SEARCH_TYPE_MUSIC;

    /**
     * True while the list shows history and false after ShowSearchSugList; it drives the adapter's
     * icon, the is_sug flag of a music tap and whether the history is redrawn after a tap.
     */
    private boolean mViewHistory = true;

    private OnItemClickListener mItemListener = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The bound check skips the footer row, whose position equals the data size.
            if (mSugListData != null && position < mSugListData.size()) {
                String text = mSugListData.get(position);
                // Setting the text fires the TextWatcher, which may start a fresh suggestion task;
                // the search paths cancel it once a search actually starts.
                mSearchEt.setText(text);
                if (mCurrentType == SEARCH_TYPE_MUSIC) {
                    // A tap in suggestion mode counts as a suggestion, so is_sug is true only
                    // then.
                    onMusicItemClick(text, mViewHistory ? false : true);
                } else {
                    onWebItemClick(text);
                }
                // The tap reorders history through saveSearchHistory, so the history view is
                // rebuilt to show the entry at the top.
                if (mViewHistory) {
                    ShowSearchHistory(mCurrentType);
                }
            }
        }
    };

    /**
     * Runs a music search for a chosen query: it logs suggestion taps and hides the keyboard, then
     * refuses when there is no network. When only Wi-Fi is allowed but mobile data is in use, it
     * asks for confirmation first; otherwise it saves the history and hands the query to onSearch.
     */
    private void onMusicItemClick(final String query, final boolean is_sug) {
    	if (is_sug) {
    		LogController.createInstance(getApplicationContext()).pvListClicked("s4");
    	}
    	hideInput();
        if (!NetworkHelpers.isNetworkAvailable(this)) {
            ToastUtils.showNetFailToast(this);
        } else {
        	PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
            if (pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
                final OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(SearchHistoryActivity.this);
                connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
                    public void onContinue() {
                        // Same steps as the direct branch, run only if the user chooses to
                        // continue on mobile data.
                        cancelGetSugTask(mMusicSugTask);

                        if (!TextUtils.isEmpty(query)) {
                            saveSearchHistory(query);
                            onSearch(query, is_sug);
                        }
                    }

                    public void onCancel() {
                    }
                });
                connectInWifiDialog.show();
            } else {
	        	cancelGetSugTask(mMusicSugTask);
	            // An empty query is neither saved nor searched, which leaves the screen open.
	            if (!TextUtils.isEmpty(query)) {
	                saveSearchHistory(query);
	                onSearch(query, is_sug);
	            }
            }
        }
    }

    /**
     * Web counterpart of onMusicItemClick with the same network and Wi-Fi-only checks but no click
     * logging; the actual search happens in startWebSearch.
     */
    private void onWebItemClick(final String query) {
        hideInput();
        if (!NetworkHelpers.isNetworkAvailable(this)) {
            ToastUtils.showNetFailToast(this);
        } else {
        	PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
            if (pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
                final OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(SearchHistoryActivity.this);
                connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
                    public void onContinue() {
                        startWebSearch(query);
                    }

                    public void onCancel() {
                    }
                });
                connectInWifiDialog.show();
            } else {
                startWebSearch(query);
            }
        }
    }

    /**
     * Cancels any pending web suggestion task, records the query in web history and opens
     * WebSearchResultActivity with it under the word extra; unlike a music search, this screen
     * stays open.
     */
    private void startWebSearch(String query) {
        cancelGetSugTask(mWebSugTask);

        if (!TextUtils.isEmpty(query)) {
            saveSearchHistory(query);
            Intent it = new Intent(SearchHistoryActivity.this, WebSearchResultActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("word", query);
            it.putExtras(bundle);
            startActivity(it);
        }
    }

    /**
     * Null-safe cancel that may interrupt a running background fetch; callers use it before
     * starting a replacement task or a search.
     */
    public void cancelGetSugTask(AsyncTask task) {
        if (null != task) task.cancel(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE); // 将标题栏隐藏
        // Window features must be requested before setContentView, so both calls come first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.layout_search_history);
        Intent intent = getIntent();
        if (intent != null) {
            mSearchKeyWord = intent.getStringExtra("extra_pre_search_key");
            if (intent.hasExtra(ARTIST_SUG)) {
                mOnlyNeedArtistSug = true;
            }
        }
        // History must be loaded before the first ShowSearchHistory call at the end of onCreate.
        getSearchHistory();

        mAdapter = new SearchHistoryAdapter(SearchHistoryActivity.this, R.layout.search_history_item,
                mSugListData);
        mSearchFooter = (LinearLayout) LayoutInflater.from(SearchHistoryActivity.this).inflate(
                R.layout.search_history_footer, null, false);
        mListView = (ListView) findViewById(R.id.search_historylist);
        // The footer carries the clear-history or empty-state text and is added before setAdapter;
        // later code removes it for suggestions and adds it again for history.
        mListView.addFooterView(mSearchFooter);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mItemListener);

        mSearchMusic = (TextView) findViewById(R.id.btn_search_music);
        mSearchWeb = (TextView) findViewById(R.id.btn_search_web);
        mSearchMusic.setOnClickListener(this);
        mSearchWeb.setOnClickListener(this);
        mSearchMusic.setSelected(true); // 默认选择搜索音乐
        mEmptyHistory = (TextView) mSearchFooter.findViewById(R.id.clear_history_text);
        mEditClear = (ImageButton) findViewById(R.id.edit_clear);
        mEditClear.setOnClickListener(this);
        // The clear button starts hidden; the TextWatcher and onResume show it only while the
        // field has text.
        mEditClear.setVisibility(View.GONE);
        mCancel = (Button) findViewById(R.id.search_history_cancel);
        mCancel.setOnClickListener(this);

        mSearchEt = (EditText) findViewById(R.id.search_history_et);
        // The text is set before the TextWatcher is attached, so it triggers no suggestion fetch;
        // the end of onCreate handles a non-empty key explicitly.
        mSearchEt.setText(mSearchKeyWord);
        mSearchEt.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only a key-down Enter with non-empty text is consumed and searched; every other
                // key falls through to default handling.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    String text = mSearchEt.getText().toString();
                    if (text != null && text.length() != 0) {
                        onItemClick(text);
                        return true;
                    }
                }
                return false;
            }
        });

        mSearchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String query = s.toString();
                // Whitespace-only text counts as empty, e.g. three spaces show the history and the
                // 取消 label rather than fetching suggestions.
                if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(query.trim())) { // query有效
                    getSearchSug(query);
                    // The button's label doubles as its mode: onCancel compares it with 取消 to
                    // choose between closing and searching.
                    mCancel.setText("搜索");
                    mEditClear.setVisibility(View.VISIBLE);
                } else {
                    // Both tasks are cancelled so that a late result cannot replace the history
                    // view with stale suggestions.
                    cancelGetSugTask(mMusicSugTask);
                    cancelGetSugTask(mWebSugTask);
                    ShowSearchHistory(mCurrentType);
                    mCancel.setText("取消");
                    mEditClear.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        // With a pre-filled key, the screen opens in music mode showing suggestions for it;
        // otherwise it shows the music history.
        if (mSearchKeyWord == null || mSearchKeyWord.length() == 0) {
            ShowSearchHistory(mCurrentType);
        } else {
        	onSearchMusic();
        }
    }

    /**
     * Searches the typed text in the current mode and is used by the Enter key; typed text is
     * never marked as a suggestion.
     */
    private void onItemClick(String text)
    {
    	if (mCurrentType == SEARCH_TYPE_MUSIC) {
    		onMusicItemClick(text, false);
    	}
        else {
        	onWebItemClick(text);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_history_cancel:
                onCancel();
                break;
            case R.id.edit_clear:
                // Clearing the text also fires the TextWatcher's empty branch; the steps below
                // repeat its label, button and history updates.
                mSearchEt.setText("");
                mCancel.setText("取消");
                mEditClear.setVisibility(View.GONE);
                ShowSearchHistory(mCurrentType);
                break;
            case R.id.btn_search_music:
                onSearchMusic();
                break;
            case R.id.btn_search_web:
                onSearchWeb();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the search-mode label and puts the cursor at the end of any text left in the
        // field, e.g. a length of 4 puts it after the fourth character; an empty field resets to
        // the cancel state.
        Editable edit = mSearchEt.getText();
        if (edit != null) {
            String key = edit.toString();
            if (key != null) {
                int length = key.length();
                if (length != 0) {
                    mSearchEt.requestFocus();
                    mSearchEt.setSelection(length);
                    mCancel.setText("搜索");
                    mEditClear.setVisibility(View.VISIBLE);
                    return;
                }
            }
        }
        mCancel.setText("取消");
        mEditClear.setVisibility(View.GONE);
    }

    /**
     * Switches to music mode and refreshes the list for it: suggestions for existing text, or the
     * music history when the field is empty.
     */
    private void onSearchMusic() {
        mCurrentType = SEARCH_TYPE_MUSIC;
        mSearchMusic.setSelected(true);
        mSearchWeb.setSelected(false);

        String s = mSearchEt.getText().toString();
        if (s != null && s.length() != 0) {
            getSearchSug(s);
        } else {
            ShowSearchHistory(mCurrentType);
        }

    }

    /**
     * Web-mode counterpart of onSearchMusic.
     */
    private void onSearchWeb() {
        mCurrentType = SEARCH_TYPE_WEB;
        mSearchMusic.setSelected(false);
        mSearchWeb.setSelected(true);

        String s = mSearchEt.getText().toString();
        if (s != null && s.length() != 0) {
            getSearchSug(s);
        } else {
            ShowSearchHistory(mCurrentType);
        }

    }

    /**
     * The same button closes the screen when labelled 取消, and otherwise searches the field's text
     * in the current mode.
     */
    private void onCancel() {
        if (mCancel.getText().equals("取消")) {
            finish();
        } else {
            String text = mSearchEt.getText().toString();
            if (text != null && text.length() != 0) {
                if (mCurrentType == SEARCH_TYPE_MUSIC) {
                    onMusicItemClick(text, false);
                } else {
                    onWebItemClick(text);
                }
            }
        }
    }

    /**
     * Starts a suggestion fetch for the current mode; when the check below blocks it, the list
     * keeps what it already showed.
     */
    private void getSearchSug(String query) {
        PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
        // no suggestions while restricted to Wi-Fi and on a mobile network
        if (!pc.getOnlyUseWifi() || !NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
            if (mCurrentType == SEARCH_TYPE_MUSIC) {
                doMusicSugSearch(query);
            } else {
                doWebSugSearch(query);
            }
        }
    }

    /**
     * Cancels the previous task first, so only the latest query's result can reach the list.
     */
    private void doMusicSugSearch(String query) {
        cancelGetSugTask(mMusicSugTask);
        mMusicSugTask = new MusicSearchSugTask();
        mMusicSugTask.execute(query);
    }

    private void doWebSugSearch(String query) {
        cancelGetSugTask(mWebSugTask);
        mWebSugTask = new WebSearchSugTask();
        mWebSugTask.execute(query);
    }

    /**
     * Reads both histories from preferences into the fields; either may come back null.
     */
    private void getSearchHistory() {
        PreferencesController mPreferences = PreferencesController.getPreferences(TingApplication.getAppContext());
        mMusicHistory = mPreferences.getSearchHistory();
        mWebHistory = mPreferences.getWebSearchHistory();
    }

    /**
     * Adds the entry to the history of the current mode only and writes that whole list back to
     * preferences; the clear-history action calls it with an empty string to persist the cleared
     * list.
     */
    private void saveSearchHistory(String text) {
        PreferencesController mPreferences = PreferencesController.getPreferences(TingApplication.getAppContext());
        if (mCurrentType == SEARCH_TYPE_MUSIC) {
            addSearchHistory(text, mMusicHistory);
            mPreferences.setSearchHistory(mMusicHistory);
        }
        if (mCurrentType == SEARCH_TYPE_WEB) {
            addSearchHistory(text, mWebHistory);
            mPreferences.setWebSearchHistory(mWebHistory);
        }
    }

    /**
     * Moves the cleaned text to the front of the list and keeps at most 9 entries. Below 9, a new
     * entry grows the list; at 9 or more, the last entry is dropped first. An existing entry is
     * removed and put back at index 0 without changing the size. Text that cleans to empty is
     * ignored, and a null list is replaced by a new one stored in the current mode's field.
     */
    private void addSearchHistory(String text, List<String> history) {
        String s = MusicUtils.cleanText(text);
        if (!StringUtils.isEmpty(s)) {
            if (history == null) {
                if (mCurrentType == SEARCH_TYPE_MUSIC) {
                    mMusicHistory = new ArrayList<String>();
                    history = mMusicHistory;
                } else {
                    mWebHistory = new ArrayList<String>();
                    history = mWebHistory;
                }
            }
            if (history.size() < 9) {
                // 不存在，则添加在list的第一个
                if (!history.contains(s)) {
                    history.add(0, s);
                } else { // 存在，删除原有的字符串，将新的字符串添加在list的第一个
                    // remove(Object) drops the first equal string, so the following add(0, s)
                    // leaves exactly one copy at the front.
                    history.remove(s);
                    history.add(0, s);
                }
            } else {
                if (!history.contains(s)) {
                    history.remove(history.size() - 1);
                    history.add(0, s);
                } else {
                    // 存在，删除原有的字符串，将新的字符串添加在list的第一个
                    history.remove(s);
                    history.add(0, s);
                }
            }
        }
    }

    /**
     * Copies the given type's history into mSugListData and switches to history mode. It restores
     * the footer and sets the footer text to either the empty-history notice or a clear action.
     */
    private void ShowSearchHistory(int type) {
        if (type == SEARCH_TYPE_MUSIC) {
            mSugListData.clear();
            if (mMusicHistory != null) {
                mSugListData.addAll(mMusicHistory);
            }
        }

        if (type == SEARCH_TYPE_WEB) {
            mSugListData.clear();
            if (mWebHistory != null) {
                mSugListData.addAll(mWebHistory);
            }
        }
        mViewHistory = true;
        // ShowSearchSugList may have removed the footer, so it is added again only when missing,
        // which avoids duplicates.
        if (mListView.getFooterViewsCount() == 0) {
            mListView.addFooterView(mSearchFooter);
        }
        if (mSugListData == null || mSugListData.isEmpty()) {
            mEmptyHistory.setText("无搜索历史记录");
            mEmptyHistory.setVisibility(View.VISIBLE);
            // An empty history has nothing to clear, so the footer text gets no click action.
            mEmptyHistory.setOnClickListener(null);
        } else {
            mEmptyHistory.setText("清除历史记录");
            mEmptyHistory.setVisibility(View.VISIBLE);
            mEmptyHistory.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Clears the history of the mode active at the time of the tap, which is
                        // read from mCurrentType then and not captured when the listener was made.
                        if (mCurrentType == SEARCH_TYPE_MUSIC) {
                            if (mMusicHistory == null) {
                                mMusicHistory = new ArrayList<String>();
                            }
                            mMusicHistory.clear();
                        } else {
                            if (mWebHistory == null) {
                                mWebHistory = new ArrayList<String>();
                            }
                            mWebHistory.clear();
                        }

                        mSugListData.clear();
                        saveSearchHistory("");
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                        if (mEmptyHistory != null) {
                            mEmptyHistory.setText("无搜索历史记录");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches music suggestions off the UI thread, then on the UI thread either clears the list or
     * shows at most SUG_SHOW_COUNT entries.
     */
    class MusicSearchSugTask extends AsyncTask<String, Void, SearchSuggestion> {

        @Override
        protected SearchSuggestion doInBackground(String... params) {
            SearchSuggestion sug = OnlineSearchController.getSearchSuggestion(params[0]);
            if (sug == null) {
                return null;
            } else {
                return sug;
            }
        }

        @Override
        protected void onPostExecute(SearchSuggestion result) {
            if (isCancelled()) {
                return;
            }
            if (result == null) {
                clearSuggestionList();
            } else {
                // The field may have been emptied while the fetch ran; the suggestions are then
                // dropped instead of covering the history.
                if (mSearchEt == null || TextUtils.isEmpty(mSearchEt.getText())) {
                    clearSuggestionList();
                } else {
                    // A fresh list is built and assigned to mSugListData; the adapter picks it up
                    // because it reads the field.
                    List<String> templist = new ArrayList<String>();
                    templist.addAll(SearchSuggestion.getSuggestionString(result, mOnlyNeedArtistSug));
                    mSugListData = templist;
                    if (mSugListData != null && mSugListData.size() > SUG_SHOW_COUNT) {
                        mSugListData = mSugListData.subList(0, SUG_SHOW_COUNT);
                    }
                    ShowSearchSugList();
                }
            }
        }
    }

    /**
     * Switches to suggestion mode: with results the footer is removed, and with none it shows the
     * no-suggestions notice with no click action.
     */
    public void ShowSearchSugList() {
        mViewHistory = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSugListData == null || mSugListData.isEmpty()) {
                    if (mListView.getFooterViewsCount() == 0) {
                        mListView.addFooterView(mSearchFooter);
                    }
                    mEmptyHistory.setText("无搜索建议");
                    mEmptyHistory.setVisibility(View.VISIBLE);
                    mEmptyHistory.setOnClickListener(null);
                } else {
                    mListView.removeFooterView(mSearchFooter);
                    mEmptyHistory.setVisibility(View.GONE);
                }
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }

        });

    }

    /**
     * Web version of MusicSearchSugTask, fetching web suggestions with the same empty-field check
     * and SUG_SHOW_COUNT cap.
     */
    class WebSearchSugTask extends AsyncTask<String, Void, WebSearchSuggestion> {

        @Override
        protected WebSearchSuggestion doInBackground(String... params) {
            WebSearchSuggestion sug = OnlineSearchController.getWebSearchSuggestion(params[0]);
            if (sug == null) {
                return null;
            } else {
                return sug;
            }
        }

        @Override
        protected void onPostExecute(WebSearchSuggestion result) {
            if (isCancelled()) {
                return;
            }
            if (result == null) {
                clearSuggestionList();
            } else {
                if (mSearchEt == null || TextUtils.isEmpty(mSearchEt.getText())) {
                    clearSuggestionList();
                } else {
                    List<String> templist = new ArrayList<String>();
                    templist.addAll(WebSearchSuggestion.getSuggestionString(result, mOnlyNeedArtistSug));
                    mSugListData = templist;
                    if (mSugListData != null && mSugListData.size() > SUG_SHOW_COUNT) {
                        mSugListData = mSugListData.subList(0, SUG_SHOW_COUNT);
                    }
                    ShowSearchSugList();
                }
            }
        }
    }

    /**
     * Empties the shown list but leaves mViewHistory and the footer as they were.
     */
    private void clearSuggestionList() {
        if (mSugListData != null) {
            mSugListData.clear();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Adapter over mSugListData; getView and getCount read the activity field directly, so a
     * replaced list shows up after notifyDataSetChanged.
     */
    private class SearchHistoryAdapter extends ArrayAdapter<String> {
        private Context mContext;
        int mLayoutID;
        LayoutInflater inflater = null;

        public SearchHistoryAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            mContext = context;
            mLayoutID = resource;
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (mSugListData == null) {
                return convertView;
            }

            String text = mSugListData.get(position);
            ViewHolder holder;
            // Rows are inflated once and then recycled, with the ViewHolder kept as the view's tag
            // to avoid repeated lookups.
            if (convertView == null) {
                convertView = inflater.inflate(mLayoutID, null);
                holder = new ViewHolder();
                holder.mSugText = (TextView) convertView.findViewById(R.id.search_string);
                holder.mIcon = (ImageView) convertView.findViewById(R.id.search_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.mSugText.setText(text);
            // The icon marks history rows and is hidden for suggestions.
            if (mViewHistory) {
                holder.mIcon.setVisibility(View.VISIBLE);
            } else {
                holder.mIcon.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public int getCount() {
            return mSugListData != null ? mSugListData.size() : 0;
        }

    }

    class ViewHolder {
        public TextView mSugText;
        public ImageView mIcon;
    }

    /**
     * When the query equals a reserved resource string, shows a service-info dialog with the
     * stored push user id. Any other query is returned to the caller with RESULT_OK (-1), together
     * with its suggestion flag, and the screen closes.
     */
    void onSearch(String query, boolean is_sug) {
		// 搜索服务信息活动
		if (query.equals(TingApplication
				.getAppContext().getString(R.string.search_push_userid_pwd))) {
			PreferencesController mSp = PreferencesController
					.getPreferences(TingApplication.getAppContext());
			mConfirmDialog = DialogUtils.getMessageDialog(this, "百度音乐服务信息",
					"服务信息：\n" + mSp.getPushUserid(), mConfirmListenr,
					mCancelListenr);

			mConfirmDialog.show();
		} else {
			hideInput();
			final Intent intent = new Intent();
			intent.putExtra(QUERY, query);
			intent.putExtra(IS_SUG, is_sug);
			this.setResult(-1, intent);
			this.finish();
		}
	}

	/**
	 * Both dialog buttons only dismiss the service-info dialog.
	 */
	private android.view.View.OnClickListener mConfirmListenr = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (null != mConfirmDialog) {
				mConfirmDialog.dismiss();
			}
		}
	};

	private android.view.View.OnClickListener mCancelListenr = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (null != mConfirmDialog) {
				mConfirmDialog.dismiss();
			}
		}
	};

    /**
     * Hides the soft keyboard using the search field's window token.
     */
    public void hideInput()
    {
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
    }
}
