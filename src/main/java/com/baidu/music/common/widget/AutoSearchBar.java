/*
 * Search bar widget that combines a text field, live online suggestions, a search history kept in
 * preferences and a native voice recognizer. Typing a non-blank query starts a background
 * DownloadThread, whose suggestions go to the OnTouchSearchListener; blank input asks that
 * listener to show the history instead. A search from the button, the Enter key, a dropdown item
 * or a list item saves the text to the most-recent-first history and calls
 * OnSearchListener.onSearch. Pressing the button while the field is blank launches
 * VoiceRecordActivity, which gets this bar's handler and engine through static fields; its result
 * message runs a voice search and fills the static mVoiceResultArray.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.thinkit.libtmfe.test.JNI;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.SearchSuggestion;
import com.baidu.music.logic.online.OnlineSearchController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.search.voice.VoiceRecordActivity;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

/**
 * Acts as the click listener for the search button and the suggestion text, and as the touch
 * listener for the text field.
 */
public class AutoSearchBar extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
    private static final String TAG = "AutoSearchBar";
    // max history count
    public static final int MAX_COUNT = 9;
    // message delay
    public static final int MESSAGE_DELAY = 1;
    /**
     * Debounce window in milliseconds for doVoiceSearch: while the MESSAGE_DELAY message sent with
     * this delay is pending, further voice launches are ignored.
     */
    public static final int DELAY_TIME = 1000;
    Context mContext;
    Resources mRes;
    LayoutInflater mInflater;
    AutoCompleteTextView mSearchAutoComplete;
    ImageButton mSearchBtn;
    TextView mSearchSuggetion;
    ArrayAdapter<String> mAdapter;
    OnSearchListener mSearchListener;
    OnTouchSearchListener mTouchSearchListener;
    // is searching
    boolean mToSearch;
    /**
     * Static, so every AutoSearchBar and every caller of getVoiceSearchSuggetion share one list of
     * the latest voice candidates.
     */
    public static ArrayList<String> mVoiceResultArray = new ArrayList<String>();
    private ImageView mVoiceSearch;
    private boolean mIsVoiceSearch;
    /**
     * Suggestion task for the most recent query; it is replaced on each non-blank text change and
     * cancelled before a search runs.
     */
    DownloadThread mDownloadThread;
    View mFocusView;

    // native voice recognition engine
    static {
        // Runs once when the class is first used, before any constructor calls initVoiceSearch on
        // the native engine.
        System.loadLibrary("tmfe30");
    }

    /**
     * Field initializers such as mVREngine and mHandler have run by the time this body starts.
     * mPreferencesController must be set before initViews, because initViews reads the stored
     * history through it.
     */
    public AutoSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mRes = mContext.getResources();
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.search_bar, this, true);
        mPreferencesController = PreferencesController.getPreferences(mContext);
        initVoiceSearch();
        initViews();
    }

    /**
     * set search mode
     */
    boolean mIsInSearchResult;

    /**
     * While true, the text watcher ignores every text change, so no history list is shown and no
     * suggestion lookup starts.
     */
    public void setIsInSearchResult(boolean IsInSearchResult) {
        mIsInSearchResult = IsInSearchResult;
    }

    // is voice search
    public boolean isVoiceSearch() {
        return mIsVoiceSearch;
    }

    /**
     * Moves focus to the focus_button view, which takes it away from the text field.
     */
    public void changeEditeFocus() {
        mFocusView.requestFocus();
    }

    /**
     * Hides the soft keyboard using the text field's window token; the view and event arguments
     * are not read.
     */
    public void onTouchInActivity(View view, MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchAutoComplete.getWindowToken(), 0);
    }

    /**
     * Returns the shared static list itself, so callers see later updates, and any change they
     * make affects this bar.
     */
    public static ArrayList<String> getVoiceSearchSuggetion() {
        return mVoiceResultArray;
    }

    public void hideInput() {
        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchAutoComplete.getWindowToken(), 0);
    }

    /**
     * Shows or hides the suggestion text and fills it with the first voice candidate, if there is
     * one. Setting the field to a single space fires the text watcher, whose trimmed-empty branch
     * asks the listener to show history unless mToSearch or mIsInSearchResult suppresses it. Any
     * exception is printed and ignored.
     */
    public void setVoiceSearchSuggetionVisible(boolean visible) {
        try {
            mSearchSuggetion.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (mVoiceResultArray.size() != 0) {
                mSearchSuggetion.setText(mVoiceResultArray.get(0));
            }
            mSearchAutoComplete.setText(" ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shuts the native engine down by closing and then exiting it, the reverse of the
     * init-then-open order in initVoiceSearch. Any non-zero code is logged, and the pending voice
     * debounce message is removed.
     */
    public void releaseVoiceSearch() {
        int errorCode;
        errorCode = mVREngine.mfeClose();
        if (errorCode != 0) {
            LogUtil.d(TAG, "+++MFE Engine close failed. Error code is " + errorCode);
        }
        errorCode = mVREngine.mfeExit();
        if (errorCode != 0) {
            LogUtil.d(TAG, "+++MFE Engine exit failed. Error code is " + errorCode);
        }
        mHandler.removeMessages(MESSAGE_DELAY);
    }

    /**
     * clear search text
     */
    public void clearSearchText() {
        if (mSearchAutoComplete != null) {
            mSearchAutoComplete.setText("");
        }
    }

    /**
     * Most-recent-first search history, built by saveHistory to at most MAX_COUNT entries;
     * initViews and refreshHistory reload it from preferences.
     */
    private ArrayList<String> mHistorys = new ArrayList<String>();
    /**
     * Text of the last search, written by each search path.
     */
    private String mFilter = "";
    private JNI mVREngine = new JNI();

    /**
     * Runs on the thread that created the bar. Engine codes 1001 to 1011 end the debounce early
     * and are passed on. A MESSAGE_DELAY that arrives after DELAY_TIME only ends the debounce.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // engine messages
            if (msg.what >= 1001 && msg.what <= 1011) {
                removeMessages(MESSAGE_DELAY);
                handleVoiceSearchMsg(msg);
            } else if (msg.what == MESSAGE_DELAY) {
                removeMessages(MESSAGE_DELAY);
            }
        }
    };

    /**
     * Acts only on code 1011. Example: candidates ["a","b"] search "a", save it to history, show
     * it in the suggestion view and leave ["a","b"] in mVoiceResultArray. An empty first candidate
     * skips the search but the list is still stored. A null or empty array shows a toast and keeps
     * the previous candidates.
     */
    void handleVoiceSearchMsg(Message msg) {
        switch (msg.what) {
            // recognition result
            case 1011:
                JSONArray candidates = null;
                if (msg.obj != null) {
                    candidates = (JSONArray) msg.obj;
                }
                if (candidates != null && candidates.length() > 0) {
                    String searchText = candidates.optString(0);
                    mVoiceResultArray.clear();
                    if (!StringUtils.isEmpty(searchText)) {
                        // Cancelled so that a suggestion lookup still running cannot push hints
                        // after this search.
                        cancelDownloadThread();
                        saveHistory(searchText);
                        mFilter = searchText;
                        mSearchSuggetion.setText(searchText);
                        if (mSearchListener != null) {
                            mSearchListener.onSearch(searchText, true);
                            // The voice flag is set only when a listener received the search.
                            mIsVoiceSearch = true;
                        }
                    }
                    for (int i = 0; i < candidates.length(); i++) {
                        mVoiceResultArray.add(candidates.optString(i));
                    }
                    if (mVoiceResultArray.size() <= 0) {
                        mVoiceResultArray.clear();
                    }
                } else {
                    ToastUtils.showShortToast(mContext, "没有识别语音");
                }
                break;
        }
    }

    /**
     * set voice suggestion list
     *
     * @param list suggestion list
     */
    public void setVoiceSuggestionList(ArrayList<String> list) {
        // A null or empty list is ignored, and the previous candidates stay.
        if (list != null && list.size() > 0) {
            mVoiceResultArray.clear();
            mVoiceResultArray.addAll(list);
        }
    }

    private void initVoiceSearch() {
        mVREngine.mfeSetParam(8, 4);
        mVREngine.mfeSetParam(10, 0);
        mVREngine.mfeSetParam(5, 60);
        mVREngine.mfeSetParam(3, 14);
        mVREngine.mfeSetParam(9, 120);
        mVREngine.mfeInit(8000, 0);
        mVREngine.mfeOpen();

    }

    /**
     * Ignores calls made within DELAY_TIME of the last launch. Before the activity starts,
     * VoiceRecordActivity is given this bar's handler, engine and a session id taken from
     * elapsedRealtime through static fields, so its engine messages come back to mHandler.
     */
    void doVoiceSearch() {
        if (mHandler != null && mHandler.hasMessages(MESSAGE_DELAY)) {
            return;
        }
        VoiceRecordActivity.mfeHandle = mHandler;
        VoiceRecordActivity.mVREngine = mVREngine;
        Long runTime = SystemClock.elapsedRealtime();
        VoiceRecordActivity.mSessionId = runTime;
        Intent intent = new Intent();
        intent.setClass(mContext, VoiceRecordActivity.class);
        mContext.startActivity(intent);
        // Starts the debounce; an engine message clears it sooner.
        mHandler.sendEmptyMessageDelayed(MESSAGE_DELAY, DELAY_TIME);
    }

    private PreferencesController mPreferencesController;

    private void initViews() {
        mFilter = "";
        // If no history is stored, the empty list from the field initializer stays in place.
        ArrayList<String> arrays = mPreferencesController.getSearchHistory();
        if (arrays != null) {
            mHistorys = arrays;
        }
        if (mHistorys != null) {
            LogUtil.d(TAG, "+++init:" + Arrays.toString(mHistorys.toArray()));
        }
        mSearchAutoComplete = (AutoCompleteTextView) findViewById(R.id.search_src_text);
        // set the number of char to trigger the dropdown list
        mSearchAutoComplete.setThreshold(1);
        mSearchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                R.drawable.ic_search), null, null, null);
        mSearchBtn = (ImageButton) findViewById(R.id.search_go_btn);
        mSearchBtn.setOnClickListener(this);
        mFocusView = findViewById(R.id.focus_button);
        mSearchSuggetion = (TextView) findViewById(R.id.search_suggestion);
        mSearchSuggetion.setOnClickListener(this);
        mSearchAutoComplete.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Enter is consumed on both key down and key up, so the field never receives it.
                // The search button is clicked only on key up, which gives one search per key
                // press.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (mSearchBtn != null && event.getAction() == KeyEvent.ACTION_UP) {
                        mSearchBtn.performClick();
                    }
                    handled = true;
                }
                return handled;
            }

        });
        mSearchAutoComplete.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // mToSearch swallows the next single text change. The dropdown item handler sets
                // it just before calling setText(""), so clearing the field after a search does
                // not reopen the history list.
                if (mToSearch) {
                    mToSearch = false;
                    return;
                }
                if (mIsInSearchResult) {
                    return;
                }
                String query = s.toString();
                // Whitespace-only input counts as empty and shows the history list.
                if (TextUtils.isEmpty(query) || TextUtils.isEmpty(query.trim())) {
                    if (mTouchSearchListener != null) {
                        mTouchSearchListener.showHistoryList();
                    }
                } else {
                    // The previous task is cancelled first, so only the latest query's task can
                    // deliver results. The untrimmed text is sent.
                    if (mDownloadThread != null) {
                        mDownloadThread.cancel(true);
                        mDownloadThread = null;
                    }
                    mDownloadThread = new DownloadThread();
                    mDownloadThread.execute(query);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mSearchAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

                // A negative position is treated as the first item.
                if (position < 0) {
                    position = 0;
                }

                // Any exception from the lookup or from the listener is printed, and the click has
                // no further effect.
                try {
                    LogController.createInstance(mContext).pvListClicked("s4");
                    mSearchAutoComplete.dismissDropDown();
                    final String text = mAdapter.getItem(position);
                    if (text == null || text.length() == 0) {
                        return;
                    }
                    mToSearch = true;
                    if (mSearchListener != null) {
                        mSearchListener.onSearch(text, false);
                    }
                    mIsVoiceSearch = false;
                    saveHistory(text);
                    mSearchAutoComplete.setText("");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mSearchAutoComplete.setOnTouchListener(this);
    }

    public void changeToVoicePic(boolean isVoice) {
    }

    /**
     * Cancels the current suggestion task with interruption and forgets it; nothing happens when
     * no task exists.
     */
    public void cancelDownloadThread() {
        if (mDownloadThread != null) {
            mDownloadThread.cancel(true);
            mDownloadThread = null;
        }
    }

    /**
     * Fetches suggestions for one query off the UI thread and passes them to the
     * OnTouchSearchListener as strings.
     */
    class DownloadThread extends AsyncTask<String, Void, SearchSuggestion> {
        @Override
        protected SearchSuggestion doInBackground(String... param) {
            SearchSuggestion sug = OnlineSearchController.getSearchSuggestion(param[0]);
            if (sug == null) {
                return null;
            }
            return sug;
        }

        @Override
        protected void onPostExecute(SearchSuggestion result) {
            // Results are dropped if the task was cancelled or if the field was emptied in the
            // meantime, so stale hints do not replace the history list.
            if (!isCancelled()) {
                if (result != null) {
                    if (mSearchAutoComplete != null
                            && !TextUtils.isEmpty(mSearchAutoComplete.getText())) {
                        if (mTouchSearchListener != null) {
                            mTouchSearchListener.setSearchHintList(SearchSuggestion
                                    .getSuggestionString(result, false));
                        }
                    }
                }
            }
        }
    }

    /**
     * clear drop down list if it dropped down
     */
    public void clearDropDownList() {
        // A non-null adapter is swapped for an empty one, so the dropdown has nothing to show;
        // with no adapter, only the dismiss runs.
        if (mAdapter != null) {
            mAdapter = new ArrayAdapter<String>(mContext,
                    android.R.layout.simple_dropdown_item_1line, new String[]{});
            mSearchAutoComplete.setAdapter(mAdapter);
        }
        mSearchAutoComplete.dismissDropDown();
    }

    public void setSearchListener(OnSearchListener searchListener) {
        mSearchListener = searchListener;
    }

    public void setOntouchSearchListener(OnTouchSearchListener searchListener) {
        mTouchSearchListener = searchListener;
    }

    public void clearData() {
        mSearchAutoComplete.setText("");
    }

    public void setData(String data) {
        mSearchAutoComplete.setText(data);
    }

    /**
     * Reloads the history from preferences first, then puts text at the front and writes the
     * result back. With MAX_COUNT 9: [a..i] plus "j" gives [j,a..h]; [a,b] plus "c" gives [c,a,b];
     * an existing entry moves to the front and the length does not change.
     */
    public void saveHistory(String text) {
        ArrayList<String> newList = new ArrayList<String>();
        refreshHistory();
        if (mHistorys == null) {
            mHistorys = new ArrayList<String>();
            mHistorys.add(text);
        } else {
            if (mHistorys.contains(text)) {
                mHistorys.remove(text);
                newList.add(text);
                int size = mHistorys.size();
                for (int i = 0; i < size; i++) {
                    newList.add(mHistorys.get(i));
                }
                mHistorys = newList;
            } else {
                LogUtil.d(TAG, "+++before:" + Arrays.toString(mHistorys.toArray()));
                if (mHistorys.size() < MAX_COUNT) {
                    newList.add(text);
                    int size = mHistorys.size();
                    for (int i = 0; i < size; i++) {
                        newList.add(mHistorys.get(i));
                    }
                    mHistorys = newList;
                } else {
                    newList.add(text);
                    // When the list is full, only its last entry is left out, so the length stays
                    // the same.
                    int size = mHistorys.size() - 1; // 删除最后一个
                    for (int i = 0; i <= size; i++) {
                        if (i != size) {
                            newList.add(mHistorys.get(i));
                        }
                    }
                    mHistorys = newList;
                }
                LogUtil.d(TAG, "+++after:" + Arrays.toString(mHistorys.toArray()));
            }
        }
        mPreferencesController.setSearchHistory(mHistorys);
    }

    @Override
    public void onClick(View v) {
        // If the field has text, the button searches. If the field is blank or whitespace only,
        // the button starts a voice search instead, provided a network is available.
        if (v == mSearchBtn) {
            cancelDownloadThread();
            String text = mSearchAutoComplete.getText().toString();
            if (!TextUtils.isEmpty(text.trim())) {
                saveHistory(text);
                mFilter = text;
                if (mSearchListener != null) {
                    mSearchListener.onSearch(mFilter, false);
                    mIsVoiceSearch = false;
                }
            } else {
                if (NetworkHelpers.isNetworkAvailable(mContext)) {
                    doVoiceSearch();
                } else {
                    ToastUtils.showShortToast(mContext, R.string.voicesearch_online_no_network);
                }

            }
        } else if (v == mSearchSuggetion) {
            if (mTouchSearchListener != null) {
                mTouchSearchListener.showVoiceSuggetionList();
            }
        }
    }

    /**
     * search action from list item;
     *
     * @param text search text or voice search text
     */
    public void searchFromListItem(String text) {
        // Cancelled first so that pending suggestions cannot appear over this search.
        cancelDownloadThread();
        if (text == null || text.length() == 0) {
            ToastUtils.showShortToast(mContext, R.string.search_empty_string);
            return;
        }
        // Whitespace-only text is still searched but is not saved to history.
        if (!TextUtils.isEmpty(text.trim())) {
            saveHistory(text);
        }
        mFilter = text;
        if (mSearchListener != null) {
            mSearchListener.onSearch(mFilter, false);
            mIsVoiceSearch = false;
        }
    }

    /**
     * Puts each entry's string into the search_string TextView of the given layout and reuses row
     * views through ViewHolder tags.
     */
    public static class SearchHintAdapter extends ArrayAdapter<String> {
        private List<String> mHistorys = new ArrayList<String>();
        private Context mContext;
        int mLayoutID;

        public SearchHintAdapter(Context context, int layoutID, List<String> objects) {
            super(context, layoutID, objects);
            mContext = context;
            mLayoutID = layoutID;
            // Holds the same list that was given to the superclass, so the indexes used in getView
            // match the adapter's items.
            mHistorys = objects;
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            String text = mHistorys.get(position);
            ViewHolder holder;

            if (v == null) {
                v = inflater.inflate(mLayoutID, null);

                holder = new ViewHolder();
                holder.mLine1Text = (TextView) v.findViewById(R.id.search_string);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            holder.mLine1Text.setText(text);
            return v;
        }

        LayoutInflater inflater;
    }

    /**
     * SearchHintAdapter fills only mLine1Text.
     */
    static class ViewHolder {
        public TextView mLine1Text;
        public TextView mLine2Text;
        public TextView mPos;
        public ImageView mIndicator;
        public ImageView mIcon;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mTouchSearchListener != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                String text = mSearchAutoComplete.getText().toString();
                if (TextUtils.isEmpty(text)) {
                    mTouchSearchListener.onTouchSearch();
                }
            }
        }
        if (v == mSearchAutoComplete) {
            if (mSearchSuggetion.getVisibility() == View.VISIBLE) {
                mSearchSuggetion.setVisibility(View.GONE);
                mSearchAutoComplete.setText("");
            }
        }
        return false;
    }

    /**
     * Clears the in-memory list, then takes the stored list if one exists; otherwise the history
     * stays empty.
     */
    public void refreshHistory() {
        mHistorys.clear();
        PreferencesController mPreferencesController = PreferencesController
                .getPreferences(mContext);
        ArrayList<String> arrays = mPreferencesController.getSearchHistory();
        if (arrays != null) {
            mHistorys = arrays;
        }
    }

    /**
     * OnSearchListener Listener
     *
     * @see #setSearchListener
     */
    public static interface OnSearchListener {
        /**
         * search .
         *
         * @param filter filter text
         */
        public void onSearch(String filter, boolean isVoice);
    }

    /**
     * OnTouchSearchListener Listener
     *
     * @see #setOntouchSearchListener
     */
    public static interface OnTouchSearchListener {
        /**
         * show history list .
         */
        public void showHistoryList();

        /**
         * show voice suggetion list.
         */
        public void showVoiceSuggetionList();

        /**
         * set search hint list .
         *
         * @param arrayList search hint list.
         */
        public void setSearchHintList(ArrayList<String> arrayList);

        /**
         * set no search list.
         */
        public void unShowSearchList();

        /**
         * touch search bar.
         */
        public void onTouchSearch();
    }
}
