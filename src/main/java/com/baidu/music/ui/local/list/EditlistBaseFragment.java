/*
 * Abstract fragment for picking local tracks from a multi-select list, with the screen text,
 * cursor query, adapter, drag support and confirm action supplied by subclasses. Check state lives
 * in mCheckStates, keyed by list position, and is kept apart from the ListView's own checked
 * items. onCreate reads the arguments, onCreateView builds the header, list and footer, and
 * onViewCreated either builds the adapter and starts a query or reuses a surviving adapter and its
 * cursor. Item clicks and the select-all header change mCheckStates, then checkSelect updates the
 * confirm label and the header. A storage receiver is registered in onResume and removed in
 * onPause, and it closes the activity when media is unmounted, removed or ejected.
 */
package com.baidu.music.ui.local.list;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.widget.DragListView;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.local.LocalPlaylistController;
import com.baidu.music.ui.local.EditBaseFragment;
import com.baidu.music.ui.local.adapter.BaseLocalListEditItemAdapter;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;

public abstract class EditlistBaseFragment extends EditBaseFragment implements View.OnClickListener {

    private static final String TAG = "EditlistBaseFragment";

    private CheckedTextView mSelectAllCheckBox;

    private TextView mSelectAllText;
    
    /**
     * Column list kept for subclasses; nothing in this class reads it.
     */
    protected String[] mCursorCols;

    View mContentView;

    TextView mTitleView;
    
    TextView mEmptyView;

    private View mHeaderView;

    private View mFootView;

    private TextView mConfirmBtn;
    
    private TextView mBottomBar;
    
    /**
     * Handed to the list in onViewCreated only when needDrag() returns true.
     */
    protected DragListView.DropListener mDropListener;

    ListView mLocalListView;

    BaseLocalListEditItemAdapter mLocalAdapter;

    protected LocalController mLocalController;

    protected LocalPlaylistController mLocalPlaylistController;

    /**
     * Holds only positions that are checked: setItemChecked deletes a key rather than storing
     * false, so absent keys read as unchecked.
     */
    protected SparseBooleanArray mCheckStates;

    /**
     * List positions of tracks whose ids are in mSelectIds, filled by refreshList; allSelect
     * leaves these rows alone and isAllSelected leaves them out of its target.
     */
    ArrayList<Integer> mSelectPos = new ArrayList<Integer>();

    /**
     * Track ids from the "select_ids" argument; may be null when the caller passes none.
     */
    long[] mSelectIds = null;

    View mBottomView;

    LinearLayout mEmptyLayout;

    public Cursor mLocalCursor;

    private Bundle mBundle;

    String mPlaylistName = "";
    
    String mFinishStr;
    
    long mPlaylistId;
    
    Resources mRes;
    
    Context mContext;
    
    ImageButton mBackButton;

    /**
     * Toggles the check state of the clicked list item.
     */
    private final AdapterView.OnItemClickListener mLocalItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView parent, View v, int position,
                long id) {
            // Nothing to toggle before the adapter exists or when it is empty.
            if (mLocalAdapter == null || mLocalAdapter.getCount() == 0) {
                return;
            }
            
            // Flips the stored state for this position, with absent keys read as false.
            boolean isChecked = !mCheckStates.get(position, false);
            setItemChecked(position, isChecked);
            // The clicked row may lack the choice view (for example the footer), so the null check
            // keeps the click from throwing.
            CheckedTextView ctv = (CheckedTextView)v.findViewById(R.id.edit_item_choice);  
            if (ctv != null) {
                ctv.setChecked(isChecked);
            }
            // checkSelect runs only for header and data positions. Example: 5 tracks and no
            // headers put the footer at position 5, and 5 < 5 + 0 fails, so a footer click skips
            // checkSelect.
            int dataSize = mLocalAdapter.getCount();
            if (position < (dataSize + mLocalListView
                    .getHeaderViewsCount())) {
                checkSelect();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBundle = getArguments();
        mContext = getActivity();
        mRes = getResources();
        // Assumes getArguments() is non-null; "playlist_id" falls back to 0, and "select_ids" may
        // come back null.
        mPlaylistName = mBundle.getString("playlist_name");
        mPlaylistId = mBundle.getLong("playlist_id", 0);
        mSelectIds = mBundle.getLongArray("select_ids");
        // A map that already exists is kept rather than replaced.
        if (mCheckStates == null) {
            mCheckStates = new SparseBooleanArray();
        }
        mLocalController = new LocalController(mContext);
        mLocalPlaylistController = new LocalPlaylistController(
                mContext);
        // Read once here and reused as the base label for the confirm button in checkSelect.
        mFinishStr = setBottomShowText();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the returned root becomes the fragment's view.
        View root = inflater.inflate(R.layout.ui_layout_add_to_playlist, null);
        mTitleView = (TextView)root.findViewById(R.id.title_bar_title);
        setupTitle(root);
        mHeaderView = root.findViewById(
                R.id.layout_local_edit_header_id);
        mHeaderView.setOnClickListener(this);
        mSelectAllText = (TextView)mHeaderView.findViewById(
                R.id.text_select_all);
        mSelectAllCheckBox = (CheckedTextView)mHeaderView.findViewById(
                R.id.checkbox_select_all);

        mContentView = root.findViewById(R.id.add_to_playlist_container);
        mBottomView = root.findViewById(R.id.add_to_playlist_edit_bottom);

        mConfirmBtn = (TextView)root.findViewById(R.id.add_to_playlist_confirm);
        mConfirmBtn.setOnClickListener(this);
        mConfirmBtn.setText(mFinishStr);
        
        mLocalListView = (ListView)root.findViewById(R.id.add_to_playlist_list);
        // Multiple choice is set on the list, but the checks this class reads come from
        // mCheckStates, not from the ListView.
        mLocalListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mLocalListView.setCacheColorHint(0);
        mLocalListView.setTextFilterEnabled(false);
        mFootView = LayoutInflater.from(mContext).inflate(
                R.layout.local_bottom_bar, null);
        mBottomBar = (TextView)mFootView.findViewById(
                R.id.bottom_bar_title);
        // The footer is added here, before onViewCreated sets the adapter; on older platform
        // versions addFooterView must come before setAdapter.
        mLocalListView.addFooterView(mFootView);
        mLocalListView.setOnItemClickListener(mLocalItemClickListener);
        mLocalListView.setFooterDividersEnabled(false);
        

        // empty view
        mEmptyLayout = (LinearLayout)root.findViewById(R.id.add_to_playlist_empty_layout);
        mEmptyView = (TextView)root.findViewById(R.id.add_to_playlist_empty);
        return root;
    }
    
    private void setupTitle(View root) {
        mTitleView.setText(setHeadTitleText());
        View mBackView = root.findViewById(R.id.title_return_layout);
        mBackButton = (ImageButton)root.findViewById(R.id.title_bar_left);
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null adapter means a fresh start: build it with the subclass factory and let
        // getTracksCursor start loading through the adapter's query handler.
        if (mLocalAdapter == null) {
            mLocalAdapter = getAdapterObject(mContext, this,
                    R.layout.layout_edit_item,
                    mLocalCursor, new String[] {},
                    new int[] {});
            setListAdapter(mLocalAdapter);
            getTracksCursor(mLocalAdapter.getQueryHandler(), null);
        } else {
            mLocalAdapter.setActivity(this);
            setListAdapter(mLocalAdapter);
            mLocalCursor = mLocalAdapter.getCursor();
            if (mLocalCursor != null) {
                init(mLocalCursor);
            } else {
                getTracksCursor(mLocalAdapter.getQueryHandler(), null);
            }
        }
        // Drag mode casts the list to DragListView, so a subclass returning true needs a layout
        // whose list is that widget.
        if (needDrag()) {
            ((DragListView)mLocalListView).setDropListener(mDropListener);
            mLocalListView.setCacheColorHint(0);
        } else {
            mLocalListView.setTextFilterEnabled(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onStart(){
        super.onStart();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume so the receiver is only active while the
        // fragment is resumed.
        unRegistMediaUnmountReceiver();
    }
    
    @Override
    public void onResume(){
        super.onResume();
        LogUtil.d(TAG, "on resume!");
        refreshLocalList();
        registMediaUnmountReceiver();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any pending query with token 0 and detaches the cursor before the adapter is
        // dropped.
        if (mLocalAdapter != null) {
            AsyncQueryHandler qh = mLocalAdapter.getQueryHandler();
            if (qh != null) qh.cancelOperation(0);
            mLocalAdapter.changeCursor(null);
            mLocalAdapter = null;
        }
        setListAdapter(null);
        if (mLocalCursor != null) {
            mLocalCursor.close();
            mLocalCursor = null;
        }
        // Clears the success listener and dismisses dialogs so the controller holds no reference
        // back to this screen.
        if (mLocalPlaylistController != null) {
            mLocalPlaylistController.setSuccessListener(null);
            mLocalPlaylistController.dismissDialogs();
        }

        mLocalController = null;
        mLocalPlaylistController = null;
        mRes = null;
    }
    
    public void finish() {
        getActivity().finish();
    }
    

    private BroadcastReceiver mUnmountReceiver = null;
    /**
     * Builds the receiver once if needed, then registers it on every call; onPause unregisters it
     * and nulls the field, so each resume gets a new receiver.
     */
    public void registMediaUnmountReceiver() {
        if (mUnmountReceiver == null) {
            mUnmountReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    LogUtil.d(TAG, "++++ onReceive mount action " + action);
                    if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                            || action.equals(Intent.ACTION_MEDIA_REMOVED)
                            || action.equals(Intent.ACTION_MEDIA_EJECT)) {
                        finish();
                    }
                }
            };
        }
        
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file-scheme data URI, and a filter with no data scheme would
        // not match them.
        iFilter.addDataScheme("file");
        mContext.registerReceiver(mUnmountReceiver, iFilter);
    }
    
    private void unRegistMediaUnmountReceiver() {
        if (null != mUnmountReceiver) {
            mContext.unregisterReceiver(mUnmountReceiver);
            mUnmountReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mConfirmBtn) {
            confirmOperate();
        } else if (v == mHeaderView) {
            // The header toggles: if not everything selectable is checked it selects all,
            // otherwise it clears all, then syncs the label and checkbox.
            LogUtil.d(TAG, "++onClick count,isAllSelected:" + isAllSelected());
            if (!isAllSelected()) {
                allSelect(true);
                checkSelect();
                mSelectAllText.setText(mRes.getString(R.string.clear_all));
                mSelectAllCheckBox.setChecked(true);
            } else {
                allSelect(false);
                checkSelect();
                mSelectAllText.setText(mRes.getString(R.string.select_all));
                mSelectAllCheckBox.setChecked(false);
            }
        }    
    }

    public abstract String setBottomShowText();

    public abstract CharSequence setHeadTitleText();

    public abstract Cursor getTracksCursor(AsyncQueryHandler async,
            String filter);

    public abstract boolean needDrag();
    
    public abstract void confirmOperate();
    
    public abstract BaseLocalListEditItemAdapter getAdapterObject(
        Context context, EditlistBaseFragment currentactivity,
        int layout, Cursor cursor, String[] from, int[] to);

    /**
     * Only redraws the visible rows; it neither requeries nor touches check states.
     */
    private void refreshLocalList() {
        LogUtil.d(TAG, "++++refreshLocalList!!");
        if (mLocalCursor != null && mLocalListView != null) {
            mLocalListView.invalidateViews();

        }
    }
    
    /**
     * Linear search of mSelectIds; returns false when that array is null or empty.
     */
    boolean filterSelectedIds(long trackId) {
        LogUtil.d(TAG, "+++filterSelectedIds,trackId:" + trackId);
        if (mSelectIds == null || mSelectIds.length == 0) {
            return false;
        }
        for (int i = 0; i < mSelectIds.length; i++) {
            if (trackId == mSelectIds[i]) {
                LogUtil.d(TAG, "+++filterSelectedIds,find");
                return true;
            }
        }
        return false;
    }

    /**
     * Recomputes the selected count and updates the confirm label and the select-all header to
     * match.
     */
    private void checkSelect() {
        if (mLocalAdapter != null) {
            int count = getSelectedCount(mLocalListView);
            if (mConfirmBtn != null) {
                if (count == 0) {
                    mConfirmBtn.setText(mFinishStr);
                } else {
                    // Example: with three rows checked the label reads mFinishStr followed by
                    // "(3)".
                    mConfirmBtn.setText(mFinishStr + "(" + count + ")");
                }
            }
            // The button is enabled here once a selection exists; this method has no branch that
            // disables it.
            if (count != 0) {
                mConfirmBtn.setEnabled(true);
            }

            LogUtil.d(TAG, "++check count,select count:" + count
                    + ", count:" + mLocalAdapter.getCount());
            // The header shows the clear-all state only when the checked count equals the adapter
            // row count.
            if (count == mLocalAdapter.getCount()) {
                mSelectAllText.setText(mRes.getString(R.string.clear_all));
                mSelectAllCheckBox.setChecked(true);
            } else {
                mSelectAllText.setText(mRes.getString(R.string.select_all));
                mSelectAllCheckBox.setChecked(false);
            }

        }
    }

    /**
     * Counts checked positions from 0 to listView.getCount() - 1, a range that also covers header
     * and footer rows.
     */
    private int getSelectedCount(ListView listView) {
        int count = 0;
        if (listView == null) {
            return count;
        }
        int size = listView.getCount();
        for (int i = 0; i < size; i++) {
            if (isItemChecked(i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sets every data position to isSelect, then notifies the adapter so rows redraw their check
     * boxes.
     */
    private void allSelect(boolean isSelect) {
        if (mLocalAdapter == null || mLocalAdapter.getCount() == 0) {
            return;
        }
        int count = mLocalAdapter.getCount();
        // positions of tracks already in the playlist keep their state
        for (int i = 0; i < count; i++) {
            // Positions listed in mSelectPos keep their current state.
            if (!mSelectPos.contains(i)) {
                setItemChecked(i, isSelect);
            }
        }
        mLocalAdapter.notifyDataSetChanged();
    }
    
    private boolean isAllSelected() {
        if (mLocalAdapter == null || mLocalAdapter.getCount() == 0
                || mLocalListView == null) {
            return false;
        }
        // Rows in mSelectPos are not counted in the target. Example: 10 rows, 3 preselected, and 7
        // checked gives 7 >= 10 - 3, so true.
        if (getSelectedCount(mLocalListView) >= (mLocalAdapter
                .getCount() - mSelectPos.size())) {
            return true;
        }
        return false;
    }

    /**
     * Assigns the field and the list adapter together under the fragment's monitor; any non-null
     * adapter must be a BaseLocalListEditItemAdapter or the cast throws.
     */
    private void setListAdapter(ListAdapter adapter) {
        synchronized (this) {
            mLocalAdapter = (BaseLocalListEditItemAdapter)adapter;
            mLocalListView.setAdapter(adapter);
        }
    }

    /**
     * Puts the cursor into the adapter, then switches between the list and the empty message.
     */
    public void init(Cursor cursor) {
        LogUtil.d(TAG, "+++onQueryComplete,cursor count:"
                + (cursor != null ? cursor.getCount() : 0));
        if (mLocalAdapter != null) {
            mLocalAdapter.changeCursor(cursor);
            // The view updates run only when mLocalCursor is already non-null; init does not
            // assign that field, so the footer count comes from mLocalCursor rather than from the
            // argument.
            if (mLocalCursor != null) {
                if (cursor == null || cursor.getCount() == 0) {
                    mLocalListView.setVisibility(View.GONE);
                    mBottomView.setVisibility(View.GONE);
                    mContentView.setVisibility(View.GONE);
                    // A null or empty cursor hides the list, bottom bar and content and shows a
                    // fixed two-line message.
                    mEmptyLayout.setVisibility(View.VISIBLE);
                    StringBuilder sb = new StringBuilder();
                    sb.append("您的本地还没有歌曲呢");
                    sb.append("\n");
                    sb.append("去在线音乐逛逛吧，把喜欢的歌下载下来");
                    mEmptyView.setText(sb.toString());
                } else {
                    mEmptyLayout.setVisibility(View.GONE);
                    mLocalListView.setVisibility(View.VISIBLE);
                    mBottomView.setVisibility(View.VISIBLE);
                    mContentView.setVisibility(View.VISIBLE);
                }
                // Runs after the empty or non-empty choice, so a storage or loading message
                // overrides what was just shown.
                checkSDcardStatus();
                // Footer text is the row count followed by a fixed suffix.
                mBottomBar.setText(mLocalCursor.getCount()
                        + "首歌曲");
            }
        }
    }
    
    /**
     * When storage is mounted, the loading view shows only while the controller reports data is
     * loading. Removed or bad-removal states show one message, and any other state shows another;
     * both hide the list.
     */
    private void checkSDcardStatus() {
        String status = Environment.getExternalStorageState();
        LogUtil.d(TAG, "+++showErrorInfo,status:" + status);
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            LocalController localController = new LocalController(mContext);
            if (localController.isLoadingData()) {
                showLoadingView(true);
            }
        } else if (status.equals(Environment.MEDIA_REMOVED)
                || status.equals(Environment.MEDIA_BAD_REMOVAL)) {
            mEmptyView.setText("很抱歉，SDCARD已移除");
            mLocalListView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
            mContentView.setVisibility(View.GONE);
        } else {
            mEmptyView.setText("很抱歉，SDCARD不可用");
            mLocalListView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
            mContentView.setVisibility(View.GONE);
        }
    }
    
    /**
     * true shows a waiting message in place of the list; false clears the message and shows the
     * list and content again.
     */
    public void showLoadingView(boolean show) {
        if (show) {
            mEmptyView.setText("请稍等,正在同步本地数据");
            mLocalListView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
            mContentView.setVisibility(View.GONE);
        } else {
            mEmptyView.setText("");
            mLocalListView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Absent keys read as false, and a null map counts as nothing checked.
     */
    public boolean isItemChecked(int position) {
        return mCheckStates != null ? mCheckStates.get(position) : false;
    }

    /**
     * Unchecking deletes the key, so the map only ever holds true values.
     */
    public void setItemChecked(int position, boolean value) {
        if (value) {
            mCheckStates.put(position, value);
        } else {
            mCheckStates.delete(position);
        }
    }

    /**
     * Marks every cursor row whose "_id" is in mSelectIds: it adds the position to mSelectPos and
     * checks it. Returns early with no ids, no cursor, no "_id" column, or an empty cursor.
     */
    private void refreshList() {
        if (mSelectIds == null || mSelectIds.length == 0
                || mLocalCursor == null) {
            return;
        }
        int size = mLocalCursor.getCount();
        long[] rowIds = new long[size];
        int colidx = -1;
        try {
            colidx = mLocalCursor
                    .getColumnIndexOrThrow("_id");
            if (size == 0)
                return;
        } catch (IllegalArgumentException ex) {
            return;
        }
        // Example: mSelectIds {7} and row 2 with _id 7 add position 2 to mSelectPos and check
        // position 2.
        for (int j = 0; j < size; j++) {
            mLocalCursor.moveToPosition(j);
            rowIds[j] = mLocalCursor.getLong(colidx);
            int i = 0;
            // Scans every id with no break, so an id listed twice adds the same position to
            // mSelectPos twice.
            for (; i < mSelectIds.length; i++) {
                if (rowIds[j] == mSelectIds[i]) {
                    LogUtil.d(TAG, "+++refreshList,id:" + rowIds[j]
                            + ",pos:" + j);
                    mSelectPos.add(j);
                    setItemChecked(j, true);
                }

            }
        }

    }
    
    /**
     * Any storage change reruns the same status check used after loading a cursor.
     */
    @Override
    public void onStorageChange(boolean mounted, Bundle data) {
        checkSDcardStatus();
    }
}
