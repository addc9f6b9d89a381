/*
 * Shows local tracks in a multi-select list and lets the user add the checked tracks to a playlist
 * or delete them from the device. When opened from a playlist, the user can instead remove checked
 * tracks from that playlist and reorder them by dragging. onCreate reads the source type, playlist
 * id, playlist name and search key from saved state or from the arguments. onCreateView builds the
 * views and starts an asynchronous query through getTracksCursor, and init later puts the
 * resulting cursor on screen. Selection lives in mCheckStates, keyed by cursor row, and item
 * clicks, the select-all header and drops all update it; getSelectedIds turns it into row ids, and
 * delete and remove run on AsyncTasks behind a loading dialog and then close the activity.
 */
package com.baidu.music.ui.local;

import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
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

import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.widget.DragListView;
import com.baidu.music.common.widget.LoadingDialog;
import com.baidu.music.common.widget.dragsortlistview.DragSortListView;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.local.LocalPlaylistController;
import com.baidu.music.ui.local.adapter.EdiItemAdapter;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;

/**
 * onClick receives clicks from the add, delete, remove, right title and header views and tells
 * them apart by comparing view identity.
 */
public class EditFragment extends EditBaseFragment
  implements View.OnClickListener 
{
  /**
   * newInstance stores its initPage argument under this key, and onCreate does not read it.
   */
  public static final String EXTRA_PAGE = "com.baidu.music.extra.EDITFRAGMENT";
  public static final String PLAYLIST_ID = "playlist_id";
  /**
   * onCreate reads mPlaylistName under this same key, from both the arguments and the saved state.
   */
  public static final String PLAYLIST_NAME = "playlist_name";
  private static final String TAG = "EditFragment";
  private TextView mAddToListBtn;
  private TextView mAddToListText;
  private String mAlbum;
  private String mArtist;
  ImageButton mBackButton;
  private View mBackView;
  private TextView mBottomBar;
  private Bundle mBundle;
  /**
   * Holds the checked cursor rows, with header rows excluded. Only true entries are kept, so
   * size() equals the number of checked rows. The button labels and getSelectedIds both rely on
   * that.
   */
  private SparseBooleanArray mCheckStates;
  Context mContext;
  /**
   * Built lazily by getTracksCursor and used for every source except playlists.
   */
  private String[] mCursorCols;
  /**
   * The playlist projection. It adds play_order, which onDrop needs, and music_id, which
   * getSelectedIds reads in edit mode.
   */
  private String[] mCursorCols2;
  private TextView mDeleteBtn;
  Dialog mDeleteDialog;
  private TextView mDeleteText;
  LinearLayout mEditContainer;
  LinearLayout mEmptyContainer;
  TextView mEmptyView;
  String mFinishStr;
  /**
   * Selects the query in getTracksCursor. It also decides whether setupViews shows the delete or
   * the remove button, and whether onCreateView turns on edit mode.
   */
  public int mFromType = 0;
  private View mFootView;
  private View mHeaderView;
  private LayoutInflater mInflater;
  private LoadingDialog mLoadingDialog;
  public EdiItemAdapter mLocalAdapter;
  private LocalController mLocalController;
  /**
   * Rows of this cursor are what the keys of mCheckStates index. onCreateView takes it from a
   * reused adapter, and onDestroy closes it.
   */
  public Cursor mLocalCursor;
  DragSortListView mLocalListView;
  private LocalPlaylistController mLocalPlaylistController;
  private LinearLayout mNoItemsWrapper;
  private long mPlaylistId;
  private String mPlaylistName;
  private TextView mRemoveBtn;
  private TextView mRemoveFromPlaylistText;
  Resources mRes;
  TextView mRightButton;
  private String mSearchKey;
  private boolean mSelectAll;
  private CheckedTextView mSelectAllCheckBox;
  private TextView mSelectAllText;
  private View mTitleBar;
  TextView mTitleView;
  /**
   * True only for the playlist source. It turns on drag and drop, and it makes getSelectedIds read
   * music_id instead of _id.
   */
  public boolean mEditMode = false;
  /**
   * Created on first registration and set back to null on unregistration, so each onResume and
   * onPause pair registers it once.
   */
  private BroadcastReceiver mUnmountReceiver = null;

  /**
   * Attached to the list only in edit mode. It forwards DragSortListView drops to onDrop.
   */
  private DragSortListView.DropListener onDropListener = new DragSortListView.DropListener()
  {
    public void drop(int from, int to)
    {
      EditFragment.this.onDrop(from, to);
    }
  };
  
  private final AdapterView.OnItemClickListener mLocalItemClickListener = new AdapterView.OnItemClickListener() {
	    public void onItemClick(AdapterView parent, View view, int position, long id) {
	      // Removes the header rows so that position matches the cursor row and the keys of
	      // mCheckStates. For example, with one header, list position 3 becomes row 2.
	      position -= mLocalListView.getHeaderViewsCount();
	      if (mLocalAdapter == null) {
	      return;
	      }
	        if (mLocalAdapter.getCount() == 0) {
	          return;
	        }
	        // A missing key reads as false, so the first click on a row checks it and the second
	        // unchecks it.
	        boolean newValue = mCheckStates.get(position, false);
	        if (!newValue) {
	            newValue = true;
	        }
	        else {
	            newValue = false;
	        }
                
	        // An unchecked row is deleted rather than stored as false, which keeps size() equal to
	        // the checked count.
	        if (newValue)
	          mCheckStates.put(position, newValue);
	        else
	          mCheckStates.delete(position);

	        // Sets the tapped row's check mark directly, without a notifyDataSetChanged call.
	        CheckedTextView checkedView = (CheckedTextView) view.findViewById(R.id.edit_item_choice);
	        setCheckedView(checkedView, newValue);
                setSelectCountText(mCheckStates.size());
	        int dataSize = mLocalAdapter.getCount();
	        // Syncs the text and box of the select-all header with the new selection.
	        if (position < dataSize + mLocalListView.getHeaderViewsCount())
	          checkSelect();
          }
  };
  
  /**
   * A handler for the DragListView interface with an empty body; drops are handled through
   * onDropListener.
   */
  private DragListView.DropListener mDropListener = new DragListView.DropListener()
  {
    public void drop(int from, int to)
    {
    }
  };
  
  /**
   * Kept so that onDestroy can cancel a delete or remove that is still running.
   */
  AsyncTask mDeleteTask = null;
  AsyncTask mRemoveTask = null;

  /**
   * Checks or clears rows 0 to count-1 through setItemChecked. It then updates the counted labels
   * and redraws every row so each check mark follows mCheckStates. It does nothing when there is
   * no adapter or the adapter is empty.
   */
  private void allSelect(boolean isSelect)
  {
    if ((this.mLocalAdapter == null) || (this.mLocalAdapter.getCount() == 0))
      return;
    int count = this.mLocalAdapter.getCount();
    for (int j=0;j<count;j++) {
    	setItemChecked(j, isSelect);
    }
            
    setSelectCountText(mCheckStates.size());
    this.mLocalAdapter.notifyDataSetChanged();
  }

  /**
   * "mounted", "removed" and "bad_removal" are the Environment storage-state strings. When the
   * card is not mounted, the delete dialog is dismissed so a deletion cannot be confirmed against
   * missing storage.
   */
  private void checkSDcardStatus()
  {
    String status = Environment.getExternalStorageState();
    LogUtil.d("EditFragment", "+++showErrorInfo,status:" + status);
    // When the card is mounted, a new LocalController reports whether a local scan is still
    // running; if so, the syncing message replaces the list.
    if (status.equals("mounted"))
    {
      LocalController localController = new LocalController(this.mContext);
      if (localController.isLoadingData())
        showLoadingView(true);
    }
    else
    {
      // Removed and bad removal share one message. Any other unmounted state gets a second
      // message, and both hide the list.
      if ((status.equals("removed")) || (status.equals("bad_removal")))
      {
        this.mEmptyView.setText("很抱歉，SDCARD已移除");
        this.mEditContainer.setVisibility(View.GONE);
        this.mEmptyView.setVisibility(View.VISIBLE);
        this.mEmptyContainer.setVisibility(View.VISIBLE);
      }
      else
      {
        mEmptyView.setText("很抱歉，SDCARD不可用");
        mEditContainer.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
        mEmptyContainer.setVisibility(View.VISIBLE); 
      }

      if (this.mDeleteDialog != null)
        this.mDeleteDialog.dismiss();
    }

  }

  private void clearSelect()
  {
    // Clears only the ListView's own choice state, which is separate from mCheckStates.
    this.mLocalListView.clearChoices();
    this.mLocalAdapter.notifyDataSetChanged();
  }

  void confirmAdd()
  {
    // Needs a cursor with at least one row and at least one checked row. With nothing checked, it
    // shows a hint toast instead.
    if ((this.mLocalCursor == null) || (this.mLocalCursor.getCount() == 0))
      return;
    if ((this.mCheckStates == null) || (this.mCheckStates.size() == 0))
    {
      MusicUtils.showToast(this.mContext, R.string.tips_choose_add_items);
      return;
    }

    final long[] selectedIds = getSelectedIds();
    
    // The listener is set before the add starts, so the activity closes once the controller
    // reports success.
    this.mLocalPlaylistController.setSuccessListener(new LocalPlaylistController.SuccessListener()
    {
      public void success()
      {
        EditFragment.this.finish();
      }
    });
    // In edit mode it passes the current mPlaylistName; otherwise it passes an empty name.
    if (this.mEditMode)
    {
      this.mLocalPlaylistController.addSongIdToPlaylist(this.mContext, selectedIds, this.mPlaylistName);
      return;
    }
    this.mLocalPlaylistController.addSongIdToPlaylist(this.mContext, selectedIds, "");
  }

  void confirmDelete()
  {
    // With nothing checked, it shows a hint and never opens the dialog.
    if ((mCheckStates == null) || (mCheckStates.size() == 0)) {
    	MusicUtils.showToast(mContext, R.string.tips_choose_delete_items);
    	return;
    }
    
    // The confirmation message contains the number of checked rows, so it is rebuilt on every
    // call.
    StringBuilder sb = new StringBuilder();
    sb.append("确定删除这");
    sb.append(mCheckStates.size());
    sb.append("首歌曲吗？");

    // The dialog and its two listeners are created only once. Later calls only replace the message
    // text before showing it again.
    if (mDeleteDialog == null) {
    	mDeleteDialog = DialogUtils.getDeleteMessageDialog(mContext, "删除", sb.toString(), new View.OnClickListener() {
          public void onClick(View view) {
        	if (mDeleteDialog != null)
        		mDeleteDialog.dismiss();
            
        	// The loading dialog is shown before the task starts, and DeleteTask.onPostExecute
        	// dismisses it.
        	showDialogLoading();
	        mDeleteTask = new DeleteTask();
	        mDeleteTask.execute();
          }
        }
	    , new View.OnClickListener() {
	          public void onClick(View view) {
	            if (mDeleteDialog != null)
	              mDeleteDialog.dismiss();
	          }
        });
    }
    else
        
    	DialogUtils.setDialogMessage(mDeleteDialog, sb.toString());
    mDeleteDialog.show();
  }
  
  /**
   * Uses the same preconditions as confirmAdd but asks for no confirmation. It starts a RemoveTask
   * behind the loading dialog.
   */
  void confirmRemove()
  {
    if ((this.mLocalCursor == null) || (this.mLocalCursor.getCount() == 0))
      return;
    if ((this.mCheckStates == null) || (this.mCheckStates.size() == 0))
    {
      MusicUtils.showToast(this.mContext, R.string.tips_choose_remove_items);
      return;
    }

    showDialogLoading();
    this.mRemoveTask = new RemoveTask();
    this.mRemoveTask.execute(new Object[0]);
  }
  
  /**
   * Starts a query through the given handler and returns the result. onCreateView discards that
   * return value, so the list is filled only when init receives a cursor. The filter argument
   * reaches only the fallback query.
   */
  public Cursor getTracksCursor(AsyncQueryHandler queryHandler, String filter) {
	    // Each projection is created once and reused for later queries.
	    if (mCursorCols == null)
	        mCursorCols = new String[] { "_id", "title", "title_key", "duration", "artist", "album", "_size", "data_from", "is_played" };
	    
	    if (mCursorCols2 == null)
	        mCursorCols2 = new String[] { "_id", "title", "title_key", "duration", "artist", "album", "_size", "data_from", "is_played", "play_order", "music_id" };
	    
	    // Maps mFromType to its query: playlist (the only one with play_order and music_id),
	    // album, artist, folder, downloads (no search key), favourites, and anything else all
	    // tracks with filter.
	    return mFromType == LocalController.EDIT_FROM_TYPE_PLAYLIST 
	    		? mLocalPlaylistController.getPlaylistTracksCursor(queryHandler, mCursorCols2, mPlaylistId)
	    		: mFromType == LocalController.EDIT_FROM_TYPE_ALBUM 
	    				? mLocalController.getAlbumSongsCursor(queryHandler, mCursorCols, null, mSearchKey)
	    				: mFromType == LocalController.EDIT_FROM_TYPE_ARTIST 
	    						? mLocalController.getArtistSongsCursor(queryHandler, mCursorCols, null, mSearchKey)
	    						: mFromType == LocalController.EDTI_FROM_TYPE_FILELIST 
	    								? mLocalController.getFolderSongsCursor(queryHandler, mCursorCols, null, mSearchKey)
	    								: mFromType == LocalController.EDIT_FROM_TYPE_DOWNLOAD 
	    								   ? mLocalController.getDownloadSongsCursor(queryHandler, mCursorCols, null)
	    								   : mFromType == LocalController.EDIT_FROM_TYPE_FAV 
	    								         ? mLocalController.getFavSongsCursor(queryHandler, mCursorCols, null, mSearchKey)
	    								         : mLocalController.getTracksCursor(queryHandler, mCursorCols, filter);
  }
  
  /**
   * Maps each checked row to an id: music_id in edit mode, where rows are playlist members, and
   * _id otherwise. Returns null when nothing is checked or the cursor lacks the column.
   * SparseBooleanArray keys come out in ascending order, so if rows 4 and 1 are checked, the ids
   * come back in the order row 1 then row 4.
   */
  public long[] getSelectedIds() {
      SparseBooleanArray booleanArray = this.mCheckStates;
      int i = booleanArray.size();
      long[] selectedIds = new long[i]; 
      
      ArrayList<Long> arrayList = new ArrayList<Long>();
      
      if (i == 0) 
          return null;
      
      int columnIndex;
      try {
      	if (this.mEditMode)
      		columnIndex = this.mLocalCursor.getColumnIndexOrThrow("music_id");
      	else
      		columnIndex = this.mLocalCursor.getColumnIndexOrThrow("_id");
          
      }
      catch (IllegalArgumentException ex) { return null; }

      for (int j = 0; j < i; j++){
          int index = booleanArray.keyAt(j);  
          // Moves the shared mLocalCursor and leaves it at the last checked row.
          mLocalCursor.moveToPosition(index);
          selectedIds[j] = mLocalCursor.getLong(columnIndex);            
      }
      
      if (selectedIds.length == 0) 
          selectedIds = null;
      
      return selectedIds;		
  }
  
  /**
   * Counts by looking up each index from 0 to listView.getCount()-1 in mCheckStates. That count
   * includes any header rows, rather than using size().
   */
  private int getSelectedCount(ListView listView)
  {
    int count = 0;
    if (listView != null) {
    	int size = listView.getCount();
    	for (int i = 0; i < size; i++) {
    		if (isItemChecked(i))
    	        count++;
    	}
    }
    return count;
  }

  /**
   * Puts the queried cursor into the adapter and then picks between the list and the empty
   * message.
   */
  public void init(Cursor cursor)
  {
    LogUtil.d("EditFragment", "+++onQueryComplete,cursor count:" + (cursor != null ? cursor.getCount() : 0));

    if (this.mLocalAdapter != null)
    {
      this.mLocalAdapter.changeCursor(cursor);
    
      if (this.mLocalCursor != null) {
        // A null cursor or one with zero rows shows the empty-state message and hides the edit
        // container.
        if (cursor != null && cursor.getCount() != 0) {
          this.mEmptyContainer.setVisibility(View.GONE);
          this.mEditContainer.setVisibility(View.VISIBLE);
          this.mEditContainer.setVisibility(View.VISIBLE);

        }
        else
        {
          this.mEmptyContainer.setVisibility(View.VISIBLE);
          this.mEmptyView.setVisibility(View.VISIBLE);
          this.mEditContainer.setVisibility(View.GONE);

          this.mEmptyView.setText("咦，您的本地还没有歌曲呢\n去在线资源逛逛吧，把喜欢的歌下载下来");
        }

        // Runs after the choice between list and empty message, so a missing card or a running
        // scan overrides that choice.
        checkSDcardStatus();
      }
    }
  }
  
  /**
   * True only when the adapter has rows and every one of them is checked; an empty list never
   * counts as all selected.
   */
  private boolean isAllSelected() {
	    if ((this.mLocalAdapter != null) && (this.mLocalAdapter.getCount() != 0) && (this.mLocalListView != null))
	      if (getSelectedCount(this.mLocalListView) == this.mLocalAdapter.getCount())
	        return true;
	      
	    return false;
    }
  
  /**
   * A position that is absent reads as false. Before onCreate creates mCheckStates, every position
   * is unchecked.
   */
  public boolean isItemChecked(int position) {
  if (mCheckStates != null) {
      return mCheckStates.get(position);
  }
   return false;
  } 
  
  /**
   * The caller's page value goes into the fragment arguments.
   */
  public static EditFragment newInstance(int initPage) {
	    EditFragment fragment = new EditFragment();
	    
	    Bundle extras = new Bundle();
	    extras.putInt("com.baidu.music.extra.EDITFRAGMENT", initPage);
	    fragment.setArguments(extras);
	    return fragment;
  }

  /**
   * Turns list positions into cursor rows, clamping negative values to 0. It reads the play_order
   * of both rows and moves the check states along with the item. Then it asks the playlist member
   * table to move the entry from the first order value to the second. Dropping an item where it
   * started does nothing.
   */
  private void onDrop(int from, int to)
  {
    LogUtil.d("EditFragment", "+++mDropListener,drop from:" + from + ",to:" + to);

    if (from == to)
      return;
    
    int headerCount = this.mLocalListView.getHeaderViewsCount();
    from -= headerCount;
    to -= headerCount;
    
    if (to < 0)
      to = 0;
    
    if (from < 0)
      from = 0;

    int colIdx;
    try {
    	// Only playlist cursors have play_order. For any other cursor this lookup throws, and the
    	// drop is ignored.
    	colIdx = this.mLocalCursor.getColumnIndexOrThrow("play_order");
    } catch (IllegalArgumentException ex) {
    	return;
    }

    if (this.mLocalCursor == null)
      return;
    
    // The order values are read before the move. For example, dragging row 1 (order 5) to row 3
    // (order 9) passes 5 and 9 to moveItem.
    this.mLocalCursor.moveToPosition(from);
    long fromOrder = this.mLocalCursor.getLong(colIdx);
    this.mLocalCursor.moveToPosition(to);
    long toOrder = this.mLocalCursor.getLong(colIdx);
    
    // Shift the check states along with the moved item
    if ((this.mCheckStates != null) && (this.mCheckStates.size() != 0))
    {
      boolean isChecked = this.mCheckStates.get(from);
      // When moving down, rows from to to-1 take the state of the row below them; when moving up,
      // rows to+1 up to from take the state of the row above. For example, going from 1 to 3 with
      // only row 1 checked, rows 1 and 2 copy rows 2 and 3, which are unchecked, and row 3 then
      // gets the saved true.
      if (from < to)
        for (int i = from;  i< to; i++)
          setItemChecked(i, this.mCheckStates.get(i + 1));
      else
        for (int j = from; j > to; j--)
          setItemChecked(j, this.mCheckStates.get(j - 1));
      
      setItemChecked(to, isChecked);
    }

    LogUtil.d("EditFragment", "+++mDropListener,drop fromOrder:" + fromOrder + ",toOrder:" + toOrder);
    TingMp3DB.PlaylistMemberColumns.moveItem(this.mContext.getContentResolver(), Long.valueOf(this.mPlaylistId), fromOrder, toOrder);
  }

  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
  }

  /**
   * The header click toggles between selecting every row and clearing them all, based on whether
   * every row is currently checked.
   */
  public void onClick(View view)
  {
    if (view == this.mAddToListBtn)
    {
      confirmAdd();
      return;
    }
    if (view == this.mDeleteBtn)
    {
      confirmDelete();
      return;
    }
    if (view == this.mRemoveBtn)
    {
      confirmRemove();
      return;
    }
    if (view == this.mRightButton)
    {
      finish();
      return;
    }

    if (view == this.mHeaderView) {
      LogUtil.d("EditFragment", "++onClick count,isAllSelected:" + isAllSelected());
      if (!isAllSelected()) {
        allSelect(true);
        checkSelect();
        // allSelect and checkSelect have already set the header, so these lines leave it in the
        // same state.
        this.mSelectAllText.setText(this.mRes.getString(R.string.clear_all));
        this.mSelectAllCheckBox.setChecked(true);
      } else {
        allSelect(false); 
        checkSelect();
        this.mSelectAllText.setText(this.mRes.getString(R.string.select_all));
        this.mSelectAllCheckBox.setChecked(false);
      }
    }
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.mBundle = getArguments();
    this.mContext = getActivity();
    // Saved state takes precedence over the arguments, so a recreated fragment keeps its source,
    // and both branches read the same keys.
    if (savedInstanceState != null)
    {
      this.mArtist = savedInstanceState.getString("artist");
      this.mAlbum = savedInstanceState.getString("album");
      this.mPlaylistId = savedInstanceState.getLong("playlist");
      this.mPlaylistName = savedInstanceState.getString("playlist_name");
      this.mFromType = savedInstanceState.getInt("edit_from");
      this.mSearchKey = savedInstanceState.getString("search_key");
    }
    else
    {
      // A missing playlist id or source type defaults to 0.
      this.mArtist = this.mBundle.getString("artist");
      this.mAlbum = this.mBundle.getString("album");
      this.mPlaylistId = this.mBundle.getLong("playlist", 0L);
      this.mPlaylistName = this.mBundle.getString("playlist_name");
      this.mFromType = this.mBundle.getInt("edit_from", 0);
      this.mSearchKey = this.mBundle.getString("search_key");
    }

    // Created only when absent, so an instance that is reused keeps its selection.
    if (this.mCheckStates == null) {
    	mCheckStates = new SparseBooleanArray();
    }
  }

  /**
   * mTitleView and mBackView must be found before setupTitle, which uses both.
   */
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Inflates without a parent, so the layout parameters of the root come from the layout alone.
    View root = inflater.inflate(R.layout.ui_layout_local_edit, null);
    this.mRes = getResources();
    this.mFinishStr = this.mRes.getString(R.string.edit_finish);
    
    this.mTitleBar = root.findViewById(R.id.main_local_music_title);
    this.mTitleView = ((TextView)root.findViewById(R.id.title_bar_title));
    this.mBackView = root.findViewById(R.id.title_return_layout);

    setupTitle(root);
    setupViews(root);

    this.mLocalListView = ((DragSortListView)root.findViewById(R.id.local_edit_list));
    // The choice mode is multiple, yet the check marks and counts come from mCheckStates rather
    // than from the ListView's choices.
    this.mLocalListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    this.mLocalListView.setCacheColorHint(0);
    this.mLocalListView.setTextFilterEnabled(false);
    this.mLocalListView.setOnItemClickListener(this.mLocalItemClickListener);

    // Edit mode is set only after setupViews has already chosen the visible buttons from
    // mFromType.
    if (this.mFromType == LocalController.EDIT_FROM_TYPE_PLAYLIST)
      this.mEditMode = true;
    
    if (this.mEditMode) {
      this.mLocalListView.setDropListener(this.onDropListener);
      this.mLocalListView.setCacheColorHint(0);
    }
    else {
    	this.mLocalListView.setTextFilterEnabled(true);
    }

    this.mInflater = LayoutInflater.from(this.mContext);
    this.mHeaderView = root.findViewById(R.id.layout_local_edit_header_id);
    this.mHeaderView.setOnClickListener(this);
    this.mSelectAllText = ((TextView)this.mHeaderView.findViewById(R.id.text_select_all));
    this.mSelectAllCheckBox = ((CheckedTextView)this.mHeaderView.findViewById(R.id.checkbox_select_all));

    this.mEmptyView = ((TextView)root.findViewById(R.id.local_edit_empty));
    this.mEmptyContainer = ((LinearLayout)root.findViewById(R.id.local_edit_empty_wrapper));
    this.mEditContainer = ((LinearLayout)root.findViewById(R.id.edit_container));
    this.mLocalController = new LocalController(this.mContext);
    this.mLocalPlaylistController = new LocalPlaylistController(this.mContext);

    // The first creation builds an adapter with no cursor and starts the query. A reused adapter
    // is reattached and then either shows its existing cursor through init or queries again if
    // that cursor is null.
    if (this.mLocalAdapter == null) {
    	this.mLocalAdapter = new EdiItemAdapter(this.mContext, this, R.layout.layout_edit_item, this.mLocalCursor, new String[0], new int[0]);
        setListAdapter(this.mLocalAdapter);
        getTracksCursor(this.mLocalAdapter.getQueryHandler(), null);
    }
    else {
    	this.mLocalAdapter.setFragment(this);
        setListAdapter(this.mLocalAdapter);
        this.mLocalCursor = this.mLocalAdapter.getCursor();
        if (this.mLocalCursor == null) {
          getTracksCursor(this.mLocalAdapter.getQueryHandler(), null);
        }
        else
          init(this.mLocalCursor);
    }

    return root;
  }

  /**
   * Detaches the success callback and closes dialogs first. It then cancels both tasks and the
   * pending query with token 0. Last, under the fragment lock, it empties the adapter and closes
   * mLocalCursor.
   */
  public void onDestroy()
  {
    super.onDestroy();
    if (this.mLocalPlaylistController != null)
    {
      this.mLocalPlaylistController.setSuccessListener(null);
      this.mLocalPlaylistController.dismissDialogs();
    }

    if (this.mDeleteDialog != null)
    {
      this.mDeleteDialog.dismiss();
      this.mDeleteDialog = null;
    }
    
    unShowDialogLoading();
    if (this.mDeleteTask != null)
    {
      this.mDeleteTask.cancel(true);
      this.mDeleteTask = null;
    }
    
    if (this.mRemoveTask != null)
    {
      this.mRemoveTask.cancel(true);
      this.mRemoveTask = null;
    }
    if (this.mLocalAdapter != null)
    {
      AsyncQueryHandler queryHandler = this.mLocalAdapter.getQueryHandler();
      if (queryHandler != null)
        queryHandler.cancelOperation(0);
    }
    // DeleteTask takes the same lock while it reads mLocalCursor, so the cursor cannot be closed
    // in the middle of that read.
    synchronized (this)
    {
      if (this.mLocalAdapter != null)
        this.mLocalAdapter.changeCursor(null);
      setListAdapter(null);

      if (this.mLocalCursor != null)
      {
        this.mLocalCursor.close();
        this.mLocalCursor = null;
      }
    }

  }

  public void onPause()
  {
    super.onPause();
    // Pairs with the registration in onResume, so the receiver is registered only while the
    // fragment is resumed.
    unRegistMediaUnmountReceiver();
  }

  public void onResume()
  {
    super.onResume();
    LogUtil.i("EditFragment", "on resume!");
    refreshLocalList();
    registMediaUnmountReceiver();
  }

  /**
   * Ignores both arguments and checks the current storage state again.
   */
  public void onStorageChange(boolean mounted, Bundle data)
  {
    checkSDcardStatus();
  }

  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
  }

  private void refreshLocalList()
  {
    // Redraws the visible rows so their check marks follow mCheckStates. It does nothing before a
    // cursor or a list exists.
    if ((this.mLocalCursor == null) || (this.mLocalListView == null))
      return;
    this.mLocalListView.invalidateViews();
  }

  public void registMediaUnmountReceiver()
  {
    if (this.mUnmountReceiver == null)
      this.mUnmountReceiver = new BroadcastReceiver()
      {
        // An unmount, removal or eject of storage closes the activity. The action is checked again
        // even though the filter already limits it to these three.
        public void onReceive(Context context, Intent intent)
        {
          String action = intent.getAction();
          LogUtil.d("EditFragment", "++++ onReceive mount action " + action);
          if ((action.equals("android.intent.action.MEDIA_UNMOUNTED")) || (action.equals("android.intent.action.MEDIA_REMOVED")) || (action.equals("android.intent.action.MEDIA_EJECT")))
            EditFragment.this.finish();
        }
      };
    IntentFilter filter = new IntentFilter();
    filter.addAction("android.intent.action.MEDIA_UNMOUNTED");
    filter.addAction("android.intent.action.MEDIA_REMOVED");
    filter.addAction("android.intent.action.MEDIA_EJECT");
    // Media broadcasts carry a file data URI, so without this scheme the filter would not match
    // them.
    filter.addDataScheme("file");
    this.mContext.registerReceiver(this.mUnmountReceiver, filter);
  }

  public void setCheckedView(CheckedTextView view, boolean value)
  {
    view.setChecked(value);
  }


  /**
   * Keeps the rule that mCheckStates holds only true entries: unchecking deletes the key.
   */
  public void setItemChecked(int position, boolean value) {
    if (value) {
    	mCheckStates.put(position, value);
    }
    else {
    	mCheckStates.delete(position);
    }
  } 

  /**
   * Also caches the adapter in mLocalAdapter, so passing null clears both. Any adapter that is not
   * an EdiItemAdapter fails the cast.
   */
  private void setListAdapter(ListAdapter adapter)
  {
    synchronized (this)
    {
      this.mLocalAdapter = ((EdiItemAdapter)adapter);
      this.mLocalListView.setAdapter(adapter);
    }
  }

  /**
   * With a count of 3, each label becomes its string followed by "(3)". With 0, the plain labels
   * come back.
   */
  private void setSelectCountText(int count)
  {
    if (count > 0)
    {
      this.mRemoveFromPlaylistText.setText(getString(R.string.remove_from_playlist) + "(" + count + ")");
      this.mAddToListText.setText(getString(R.string.add_to_playlist) + "(" + count + ")");
      this.mDeleteText.setText(getString(R.string.delete) + "(" + count + ")");
      return;
    }

    this.mRemoveFromPlaylistText.setText(getString(R.string.remove_from_playlist));
    this.mAddToListText.setText(getString(R.string.add_to_playlist));
    this.mDeleteText.setText(getString(R.string.delete));
  }

  /**
   * mTitleView and mBackView must already be found, and both the back view and the right text
   * finish the activity.
   */
  private void setupTitle(View view) {
	      this.mTitleView.setText("编辑模式");
	      this.mBackButton = ((ImageButton)view.findViewById(R.id.title_bar_left));
	      this.mBackView.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View view) {
	        	  finish();
	          }
	      });
	      
	      this.mRightButton = ((TextView)view.findViewById(R.id.title_bar_right_text));
	      this.mRightButton.setOnClickListener(this);    
      }

  /**
   * Each action TextView is both the clickable button and its own label, so each pair of Btn and
   * Text fields points to one view. The playlist source shows remove instead of delete, and every
   * source shows add to playlist.
   */
  public void setupViews(View root) {
	    LogUtil.d("EditFragment", "+++setupViews,mFromType:" + this.mFromType);
	
	    this.mNoItemsWrapper = ((LinearLayout)root.findViewById(R.id.local_edit_empty_wrapper));
	    this.mAddToListBtn = ((TextView)root.findViewById(R.id.local_edit_add_to_playlist));
	    this.mAddToListText = ((TextView)root.findViewById(R.id.local_edit_add_to_playlist));
	    this.mAddToListBtn.setOnClickListener(this);
	    
	    this.mDeleteBtn = ((TextView)root.findViewById(R.id.local_edit_delete));
	    this.mDeleteText = ((TextView)root.findViewById(R.id.local_edit_delete));
	    this.mDeleteBtn.setOnClickListener(this);
	    
	    this.mRemoveBtn = ((TextView)root.findViewById(R.id.local_edit_remove_from_playlist));
	    this.mRemoveFromPlaylistText = ((TextView)root.findViewById(R.id.local_edit_remove_from_playlist));
	    this.mRemoveBtn.setOnClickListener(this);
    
      	if (this.mFromType == LocalController.EDIT_FROM_TYPE_PLAYLIST) {
      		this.mDeleteBtn.setVisibility(View.GONE);
      		this.mRemoveBtn.setVisibility(View.VISIBLE);
      	}
      	else {
      		this.mDeleteBtn.setVisibility(View.VISIBLE);
      		this.mRemoveBtn.setVisibility(View.GONE);
      	}
  }

  /**
   * Returning true for the back key's down event keeps the back key from dismissing the dialog
   * while a task runs.
   */
  public void showDialogLoading()
  {
    // The loading dialog is created once and reused; the key listener is set again each time it is
    // shown.
    if (this.mLoadingDialog == null) {
    	this.mLoadingDialog = new LoadingDialog(this.mContext, "正在处理...");
    }
    this.mLoadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
    {
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
      {
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN;
      }
    });
    this.mLoadingDialog.show();
  }

  /**
   * When show is true, the syncing message replaces the list. When false, the list comes back and
   * the message is cleared.
   */
  public void showLoadingView(boolean show)
  {
    if (show)
    {
      this.mEmptyView.setText("请稍等,正在同步本地数据");
      this.mEditContainer.setVisibility(View.GONE);
      this.mEmptyView.setVisibility(View.VISIBLE);
      return;
    }

    this.mEmptyView.setText("");
    this.mEditContainer.setVisibility(View.VISIBLE);
    this.mEmptyView.setVisibility(View.GONE);
  }

  /**
   * A dialog that is showing is dismissed but kept for reuse. One that is not showing is dropped,
   * so the next showDialogLoading builds a new one.
   */
  public void unShowDialogLoading()
  {
    if (this.mLoadingDialog != null)
    {
      if (this.mLoadingDialog.isShowing())
        this.mLoadingDialog.dismiss();
      else
        this.mLoadingDialog = null;
    }
  }

  /**
   * Closes the host activity, which ends this screen and triggers onDestroy.
   */
  public void finish()
  {
    getActivity().finish();
  }

  private void unRegistMediaUnmountReceiver()
  {
    if (this.mUnmountReceiver != null)
    {
      this.mContext.unregisterReceiver(this.mUnmountReceiver);
      this.mUnmountReceiver = null;
    }
  }

  /**
   * Sets the select-all header to checked with the clear-all label only when every row is checked;
   * otherwise it sets the select-all label and unchecks the box.
   */
  private void checkSelect()
  {
    if (this.mLocalAdapter != null)
    {
      int count = getSelectedCount(this.mLocalListView);
      LogUtil.d("EditFragment", "++check count,select count:" + count + ", count:" + this.mLocalAdapter.getCount());
      if (count == this.mLocalAdapter.getCount()) {
        this.mSelectAllText.setText(this.mRes.getString(R.string.clear_all));
        this.mSelectAllCheckBox.setChecked(true);
      }
      else {
        this.mSelectAllText.setText(this.mRes.getString(R.string.select_all));
        this.mSelectAllCheckBox.setChecked(false);
      }
    }
  }

  /**
   * Collects the _id of each checked row while holding the fragment lock, then deletes those rows
   * one by one outside the lock.
   */
  private class DeleteTask extends AsyncTask<Object, Void, Boolean>
  {
    protected Boolean doInBackground(Object[] params)
    {
      long[] selectedIds;
      synchronized (EditFragment.this) {
    	// Returns false when there is no cursor, the cursor is empty, the _id column is missing or
    	// nothing is checked.
    	if ((EditFragment.this.mLocalCursor == null) || (EditFragment.this.mLocalCursor.getCount() == 0)) 
    		return Boolean.valueOf(false);
            
        SparseBooleanArray booleanArray = EditFragment.this.mCheckStates;
        int i = booleanArray.size();
        selectedIds = new long[i];
        
        int columnIndex;
        
        try {
        	columnIndex = EditFragment.this.mLocalCursor.getColumnIndexOrThrow("_id");
        }
        catch (IllegalArgumentException ex) { return Boolean.valueOf(false); }
            
        if (i == 0) {
            return Boolean.valueOf(false);
        }        
                
        for (int j = 0; j < i; j++){
            int index = booleanArray.keyAt(j);  
            EditFragment.this.mLocalCursor.moveToPosition(index);
            selectedIds[j] = EditFragment.this.mLocalCursor.getLong(columnIndex);            
        }
      
      }
        if (selectedIds.length == 0) {
            return Boolean.valueOf(false); 		
        }
        else {
            boolean ok;
            int count = selectedIds.length;
            for (int k = 0; k < count; k++){
                ok = EditFragment.this.mLocalController.delete(selectedIds[k]);
                // A failed delete is still accepted when storage is writable. On storage that
                // cannot be written, the first failure stops the loop.
                if (ok || EnvironmentUtilities.isSdcardWritable()) {
                  LogUtil.v("@@@position: "+k+"  "+EditFragment.this.mCheckStates.get(k));
                  // Each pass removes the lowest remaining key, so after k passes the first k
                  // checked rows are cleared.
                  EditFragment.this.mCheckStates.delete(EditFragment.this.mCheckStates.keyAt(0));                    		
                }
                else
              	  break;
            }     
            // Returns true whether the loop finished or stopped early.
            return Boolean.valueOf(true);
        }
    }

    protected void onPostExecute(Boolean result)
    {
          if (result.booleanValue())
        	  MusicUtils.showToast(EditFragment.this.mContext, R.string.delete_sucess);
        
          else
        	  MusicUtils.showToast(EditFragment.this.mContext, R.string.delete_fail);
        
         // Closes the activity first and only then dismisses the loading dialog.
         EditFragment.this.finish();
         EditFragment.this.unShowDialogLoading();
    }
  }

  /**
   * Removes each selected member from mPlaylistId. It checks for cancellation after every item, so
   * the cancel in onDestroy stops it between deletions.
   */
  private class RemoveTask extends AsyncTask<Object, Void, Boolean>
  {
    protected Boolean doInBackground(Object[] params) {
      LogUtil.d("EditFragment", "+++doInBackground11111");
      // getSelectedIds reads music_id here because RemoveTask is started only from the remove
      // button, which shows for playlists; null means nothing is checked or the column is missing.
      long[] selectedIds = EditFragment.this.getSelectedIds();

      if (isCancelled())
        return Boolean.valueOf(false);
      
      if (selectedIds == null)
        return Boolean.valueOf(false);
      
      LogUtil.d("EditFragment", "+++doInBackground222222");        
      int count = selectedIds.length;
      
      for (int i = 0; i < count; i++) {
        // Each member is removed from the current mPlaylistId by its own call, so a cancel takes
        // effect only after the current item finishes.
        EditFragment.this.mLocalPlaylistController.deleteItemFromPlaylist(selectedIds[i], EditFragment.this.mPlaylistId);
        if (isCancelled()) {
          return Boolean.valueOf(false);
        }
      }      
      return Boolean.valueOf(true);
    }
    
    protected void onPostExecute(Boolean result) {
        if (result.booleanValue()) {
            MusicUtils.showToast(EditFragment.this.mContext, R.string.remove_sucess);
        }
        else {
            MusicUtils.showToast(EditFragment.this.mContext, R.string.remove_cancel);
        }
            
        // Both outcomes close the screen. The loading dialog is dismissed by the
        // unShowDialogLoading call in onDestroy.
        EditFragment.this.finish();
    }
  }
}
