/*
 * Manages local playlists: it shows a dialog of playlists to add chosen songs to, a dialog that
 * creates a playlist under a free numbered default name, and the inserts that append songs to a
 * playlist's member table. addSongIdToPlaylist stores the song ids in mSelectIds and opens the
 * list dialog. Picking a playlist row calls addToPlaylist, while picking the "new" row opens the
 * create dialog. Saving that dialog inserts the playlist row and then either adds the pending
 * mSelectedSongIds or opens EditActivity for the empty playlist. Inserts reuse one ContentValues
 * array per chunk, so makeInsertItems must run just before each bulkInsert.
 */
package com.baidu.music.logic.local;

import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.ItemData;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.ui.local.EditActivity;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;

public class LocalPlaylistController extends LocalBaseController {
    final static String TAG = LocalPlaylistController.class.getSimpleName();
    
    public interface SuccessListener {
    	public void success ();
    }
    /**
     * Called after songs are bulk-inserted into a playlist; it is not called when every song was
     * already present or when the add fails early.
     */
    private SuccessListener mSuccessCb;
    
	/**
	 * Chooses where getLocalPlaylist puts the "new playlist" entry and which icon playlist rows
	 * get: NORMAL puts it last, DIALOG puts it first.
	 */
	public static final int PLAYLIST_TYPE_NORMAL = 0;
	public static final int PLAYLIST_TYPE_DIALOG = 1;
	
	public static final int LIST_NAME_MAX_LENGTH = 40;
	
	//-------new playlist
    long[] mSelectedSongIds = null;
    EditText mPlaylistName;
    Dialog mCreateDialog;
    TextView mConfirmBtn;
    /**
     * Holds the CREATE_PLAY_LIST_* value passed to onMainPlaylistCreate(int).
     */
    int mCreateListType;
    public static final int CREATE_PLAY_LIST_A = 1;
    public static final int CREATE_PLAY_LIST_B = 2;   
  
    //-----add to playlist
    Dialog mPlaylistDialog;
    /**
     * Backs the add-to-playlist dialog, so a clicked position indexes straight into this list.
     */
    ArrayList<ItemData> mPlaylistDatas = new ArrayList<ItemData>();
    long[] mSelectIds = null;
    
    //-----add type
    private final static int ADD_TYPE_SINGLE = 0;
    private final static int ADD_TYPE_MUT = 1;
    /**
     * Picks the toast addToPlaylist shows when every chosen song is already in the target
     * playlist: SINGLE reports that the song exists, MUT reports success.
     */
    int mAddType = ADD_TYPE_SINGLE;
    
    private String mPlayListName = "";
    
    /**
     * Caps the name field at LIST_NAME_MAX_LENGTH. Pasting 45 characters shows a toast, cuts the
     * text to 40 and moves the cursor to the end. The setText call fires this callback again with
     * exactly 40 characters, which the length check skips, so it does not recurse.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String mNewTabName = s.toString();
			boolean isBlank = (mNewTabName.trim().length() == 0);
			if (isBlank == false && mNewTabName.length() != LIST_NAME_MAX_LENGTH) {
				if (mNewTabName.length() > LIST_NAME_MAX_LENGTH) {
					MusicUtils.showToast(mContext, "歌单最多输入" + LIST_NAME_MAX_LENGTH + "个字符.");
					String newStr = mNewTabName.substring(0, LIST_NAME_MAX_LENGTH);
					mPlaylistName.setText(newStr);
					Selection.setSelection(mPlaylistName.getText(),
							LIST_NAME_MAX_LENGTH);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
    /**
     * Validates the typed name and rejects blank or already used names. It inserts the playlist
     * row and takes the new id from path segment 1 of the returned URI. With no pending songs it
     * opens the editor on the new playlist; otherwise it adds them at once. Any error is printed
     * and swallowed, so the dialog may stay open.
     */
    private View.OnClickListener mSaveClicked = new View.OnClickListener() {
        public void onClick(View v) {
        try {
				String name = mPlaylistName.getText().toString();
				if (StringUtils.isEmpty(name)) {
					MusicUtils.showToast(mContext, mRes.getString(R.string.playlist_null));
				} else {
					// The keyboard is hidden before the dialog is dismissed, so it does not stay
					// on screen after the window token goes away.
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	                imm.hideSoftInputFromWindow(mPlaylistName.getWindowToken(), 0);
					ContentResolver resolver = mContext.getContentResolver();
					// idForplaylist returns -1 when no playlist matches, so any value of 0 or more
					// means the name is taken.
					int id = idForplaylist(name);
					if (id >= 0) {
    					MusicUtils.showToast(mContext, mRes.getString(R.string.playlist_exist));
					} else {
						LogController controller = LogController.createInstance(mContext);
	                    controller.pvListClicked("pl0");
						 ContentValues values = new ContentValues(1);
						 values.put("name", name);
						 Uri uri = resolver.insert(TingMp3DB.PlaylistColumns.getContentUri(), values);
						 if(mCreateDialog != null){
							 mCreateDialog.dismiss();
						 }
					     // Stays 0 if the URI segment is empty, so the later add or editor launch
					     // would target id 0.
					     long playlist = 0;
					     String segment = uri.getPathSegments().get(1);
					     LogUtil.d("+++insert success ,uri:" + uri.toString());
					     if(!StringUtils.isEmpty(segment)){
					         playlist = Long.parseLong(segment);//get new playlist id
					     }	
	                    if(mSelectedSongIds == null){
	                    	LogUtil.d("+++insert success ,playlist:" + playlist);
	                    	gotoAddToPlaylist(name, playlist);
	                    }else{
							controller.pvListClicked("pl3");
	                        addToPlaylist(mContext, mSelectedSongIds, playlist);
	                        MusicUtils.showToast(mContext, mRes.getString(R.string.add_success));
	                    }
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
    };
	
	 private View.OnClickListener mCancelClicked = new View.OnClickListener() {
	        public void onClick(View v) {
	            if(mCreateDialog != null){
				mCreateDialog.dismiss();
	            }
	        }
	    };
	    
	/**
	 * The dialog is dismissed before acting on the click. A row of type 9 is the "new playlist"
	 * entry and opens the create dialog with the same pending ids. Any other row adds mSelectIds
	 * to that playlist's id, using the add type stored when the dialog was opened.
	 */
	private final AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View v, int position, long id) {
			if(mPlaylistDialog != null){
				mPlaylistDialog.dismiss();
			}
			if(mPlaylistDatas != null && mPlaylistDatas.size() != 0){
				ItemData itemData = mPlaylistDatas.get(position);
				if(itemData.mType == 9){//new 
					onMainPlaylistCreate(mSelectIds);
				}else{
					LogController controller = LogController.createInstance(mContext);
                    controller.pvListClicked("pl3");
					addToPlaylist(mContext, mSelectIds, itemData.mId,mAddType);	
				}
			}
			
		}
	};
    
    private View.OnClickListener mCancelClicked2 = new View.OnClickListener() {
        public void onClick(View v) {
            if(mPlaylistDialog != null){
			    mPlaylistDialog.dismiss();
            }
        }
    };
    
    /**
     * Field initializers run after super(context) returns, so mContext must already be set by the
     * base constructor.
     */
    Resources mRes = mContext.getResources();
    
    public void setSuccessListener ( SuccessListener cb) {
    	mSuccessCb = cb;
    }
    
    /**
     * Nulling both dialogs makes the next onMainPlaylistCreate inflate a fresh create view and
     * rebind its listeners.
     */
    public void dismissDialogs () {
    	if (mCreateDialog != null && mCreateDialog.isShowing() == true) {
    		mCreateDialog.dismiss();
    	}
    	mCreateDialog = null;
    	
    	if (mPlaylistDialog != null && mPlaylistDialog.isShowing() == true) {
    		mPlaylistDialog.dismiss();
    	}
    	mPlaylistDialog = null;
    }

	public LocalPlaylistController(Context context) {
		super(context);
	}
	
	/**
	 * Counts the member rows of one playlist with a count(*) projection. A null context, a null
	 * cursor or any query exception yields 0.
	 */
	public static int getSongNumOfPlaylist(Context context, long id){
		int len = 0;
		if(context == null){
			return len;
		}
		ContentResolver cr = context.getContentResolver();
		String[] cols = new String[] {
				"count(*)"
		};
		Uri uri = TingMp3DB.PlaylistMemberColumns.getContentUri(id);
		Cursor cur = null;
		try {
			cur = cr.query(uri, cols, null, null,null);		
			if(cur == null) {
				return len;
			}
		
			cur.moveToFirst();
			len = cur.getInt(0);
			if(cur != null){
			    cur.close();
			}
		}catch(Exception e){
			if(cur != null){
                cur.close();
			}
			len = 0;
		}
		return len;
	}
	
	/**
	 * Wraps the single id in a one-element array and marks the add as SINGLE, so a duplicate song
	 * reports "already exists". name is the playlist left out of the dialog.
	 */
	public void addSongIdToPlaylist(Context context,long songId,String name){
		long[] tmp = new long[1];
		tmp[0] = songId;
		mSelectIds = tmp;
		mAddType = ADD_TYPE_SINGLE;
		createPlaylistDialog(context,name);
	}
	
	/**
	 * The ids and MUT type are stored even when the array is null or empty, but no dialog is shown
	 * in that case.
	 */
	public void addSongIdToPlaylist(Context context,long[] ids,String name){
		mSelectIds = ids;
		mAddType = ADD_TYPE_MUT;
		if(mSelectIds == null || mSelectIds.length == 0){
			return;
		}else{
	        createPlaylistDialog(context,name);
		}
	}

	public ArrayList<ItemData> getLocalPlaylist(int type) {
		return getLocalPlaylist("",type, false);
	}
	public ArrayList<ItemData> getLocalPlaylist(int type,boolean isNeedNum) {
		return getLocalPlaylist("",type, isNeedNum);
	}

	/**
	 * Lists every playlist except the one named name, with the "new" entry first. The item click
	 * listener later reads mPlaylistDatas and mSelectIds.
	 */
	private void createPlaylistDialog(Context context, String name){
		mPlaylistDatas = getLocalPlaylist(name,PLAYLIST_TYPE_DIALOG, false);
		if(mPlaylistDatas == null || mPlaylistDatas.size() == 0){
			return;
		}
		mPlaylistDialog = DialogUtils.getListDialog(context, "添加到本地歌单", mPlaylistDatas, mListItemClickListener,mCancelClicked2);
		mPlaylistDialog.show();
	}
	
	/**
	 * Queries the playlists sorted by date_added ascending. With an empty exceptName only blank
	 * names are excluded; otherwise that name is excluded too. No rows, a null cursor or a missing
	 * column yields a list holding only the type 9 "new" entry. Otherwise playlist rows get type
	 * 8, and the "new" entry goes first in DIALOG mode and last in NORMAL mode. For playlists A
	 * and B: DIALOG gives [new, A, B] and NORMAL gives [A, B, new].
	 */
	private ArrayList<ItemData> getLocalPlaylist(String exceptName,
			int type, boolean isNeedNum) {
		long start = System.currentTimeMillis();
		ArrayList<ItemData> lists = new ArrayList<ItemData>();

		LocalController mC = new LocalController(mContext);
		StringBuilder where = new StringBuilder();
		String[] whereArgs = null;
		if (StringUtils.isEmpty(exceptName)) {
			where.append("name != ''");
		} else {
			where.append("name != ?");
			whereArgs = new String[] { exceptName };
		}
		String whereclause = where.toString();
		String[] cols = new String[] { "_id",
				"name",
				"date_added" };

		Cursor mCursor = mC.query(TingMp3DB.PlaylistColumns.getContentUri(), cols,
				whereclause, whereArgs, "date_added ASC ", 0);
		if (mCursor == null || mCursor.getCount() == 0) {
			ItemData id = new ItemData();
			id.mType = 9;
			id.mTitle = mRes.getString(R.string.local_playlist_new);
			id.mNumber = -1;
			if (type == PLAYLIST_TYPE_NORMAL) {
				id.mIcon = R.drawable.btn_ic_mymusic_add;
			} else {
				id.mIcon = R.drawable.btn_ic_mymusic_add;
			}
			lists.add(id);
		  
            if(mCursor != null){
            	mCursor.close();
            }
			return lists;
		}

		mCursor.moveToFirst();
		int colidx = -1;
		int nameIdx = -1;
		try {
			colidx = mCursor.getColumnIndexOrThrow("_id");
			nameIdx = mCursor.getColumnIndexOrThrow("name");
		} catch (IllegalArgumentException ex) {
			ItemData id = new ItemData();
			id.mType = 9;
			id.mTitle = mRes.getString(R.string.local_playlist_new);
			if (type == PLAYLIST_TYPE_NORMAL) {
				id.mIcon = R.drawable.btn_ic_mymusic_add;
			} else {
				id.mIcon = R.drawable.btn_ic_mymusic_add;
			}
			id.mNumber = -1;
			lists.add(id);
			if(mCursor != null){
		    	mCursor.close();
		    }
			return lists;
		}

		if (type == PLAYLIST_TYPE_DIALOG) {
			ItemData id = new ItemData();
			id.mType = 9;
			id.mTitle = mRes.getString(R.string.local_playlist_new);
			if (type == PLAYLIST_TYPE_NORMAL) {
				id.mIcon = R.drawable.btn_ic_mymusic_add;
			} else {
				id.mIcon = R.drawable.btn_ic_mymusic_add;
			}
			id.mNumber = -1;
			lists.add(id);
		}
		int len = mCursor.getCount();
		for (int i = 0; i < len; i++) {
			ItemData id = new ItemData();
			id.mType = 8;
			id.mTitle = mCursor.getString(nameIdx);
			id.mId = mCursor.getLong(colidx);
			if (type == PLAYLIST_TYPE_NORMAL) {
				id.mIcon = R.drawable.ic_tab_thelocallist;
			} else {
				id.mIcon = R.drawable.bt_mymusic_localsonglist;
			}
			// A song count costs one extra query per playlist, so it is only fetched on request;
			// -1 marks "not counted".
			if(isNeedNum){
				id.mNumber = getSongNumOfPlaylist(mContext,id.mId);
			}else{
				id.mNumber = -1;
			}
			lists.add(id);
			mCursor.moveToNext();
		}
		
		if (type == PLAYLIST_TYPE_NORMAL) {
			ItemData id = new ItemData();
			id.mType = 9;
			id.mTitle = mRes.getString(R.string.local_playlist_new);
			id.mNumber = -1;
			if (type == PLAYLIST_TYPE_NORMAL) {
				id.mIcon = R.drawable.btn_ic_mymusic_add;
			} else {
				id.mIcon = R.drawable.btn_ic_mymusic_add;
			}
			lists.add(id);
		}
		long end = System.currentTimeMillis();
		LogUtil.d("+++getLocalPlaylist,cost :" + (end - start));
		if(mCursor != null){
	        mCursor.close();
        }
		return lists;
	}
	
	/**
	 * Order matters: the int overload clears mSelectedSongIds, so the ids must be stored after it
	 * returns, or saving would open the editor instead of adding them.
	 */
	public void onMainPlaylistCreate(long[] id){
		onMainPlaylistCreate(CREATE_PLAY_LIST_B);
		mSelectedSongIds = id;
		LogUtil.d("+++onMainPlaylistCreate,songId:" + mSelectedSongIds.toString());
	}
	 
	/**
	 * The dialog view is inflated once and reused until dismissDialogs clears it. Each call
	 * refills the field with a fresh unused name and puts the cursor at its end. Pending song ids
	 * are cleared so a plain "create" opens the editor after saving.
	 */
	public void onMainPlaylistCreate(int type) {
		LogUtil.d("+++onMainPlaylistCreate");
		if(mContext == null || mRes == null){
			return ;
		}
		LayoutInflater inflater = LayoutInflater.from(mContext);
		mCreateListType = type;
		mSelectedSongIds = null;		  
		String currentName = makePlaylistName(mRes);
		if (mCreateDialog == null) {
            // Create the dialog
            View v = inflater.inflate(R.layout.layout_create_playlist, null);
            mPlaylistName = (EditText) v
                .findViewById(R.id.create_playlist);
            mPlaylistName.addTextChangedListener(mTextWatcher);
    				
            mConfirmBtn = (TextView) v.findViewById(R.id.create_playlist_save);
            mConfirmBtn.setOnClickListener(mSaveClicked);
            TextView cancel = (TextView) v.findViewById(R.id.create_playlist_cancel);
            cancel.setOnClickListener(mCancelClicked);
            mCreateDialog = DialogUtils.createDialog(mContext);
            mCreateDialog.setContentView(v);
        }
		mPlaylistName.setText(currentName);
        mPlaylistName.setSelection(currentName.length());
        mCreateDialog.show();
	}
	
	private String makePlaylistName(Resources res) {
		if(res == null){
			return "";
		}
		String template = res.getString(R.string.local_playlist);
		return makeNewPlaylistName(template);
	}

	/**
	 * Starts from template plus 1 and rescans every stored name, comparing case-insensitively.
	 * Each match moves to the next number, and the scan repeats until a full pass finds none. With
	 * template "List" and names "List1" and "list2", the first pass moves to List2 and then List3,
	 * the second pass finds nothing, and the result is List3. On a query error the current
	 * suggestion is returned.
	 */
	public String makeNewPlaylistName(String template) {
        if (StringUtils.isEmpty(template)) {
            return "";
        }
        int num = 1;
        String suggestedname;
        suggestedname = template + num++;

        String[] cols = new String[] { "name" };
        ContentResolver resolver = mContext.getContentResolver();
        String whereclause = "name != ''";
        Cursor cursor = null;
        try {
            cursor = resolver.query(TingMp3DB.PlaylistColumns.getContentUri(),
            		cols,
            		whereclause,
            		null,
            		"name");
            if (cursor == null || cursor.getCount() == 0 ) {
                return suggestedname;
            }
            // A single pass is not enough because the cursor is sorted by name, not by number, so
            // a name that clashes with the new suggestion may already have been passed.
            boolean done = false;
            while (! done) {
                done = true;
                cursor.moveToFirst();
                while (! cursor.isAfterLast()) {
                    String playlistname = cursor.getString(0);
                    if (playlistname.compareToIgnoreCase(suggestedname) == 0) {
                        suggestedname = template + num++;
                        done = false;
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e){
        	e.printStackTrace();
        } finally {
        	if(cursor != null){
        		cursor.close();
        	}
        }
        return suggestedname;
    }
	
	/**
	 * Negative song ids are ignored without a toast.
	 */
	public void addToPlaylist(Context context, long songId, long playlistid) {
		if(songId < 0){
			return;
		}
		long[] selectedIDs = new long[1];
		selectedIDs[0] = songId;
		addToPlaylist(context,selectedIDs,playlistid,ADD_TYPE_SINGLE);
		
    }
	
	/**
	 * 
	 * @param context
	 * @param songId
	 * @param playlistid
	 * @return false if occurring error,true otherwise
	 */
	public boolean addToPlaylist(Context context, long[] songId, long playlistid){
		return addToPlaylist(context,songId,playlistid,ADD_TYPE_MUT);
	}
	
	/**
	 * 添加歌曲到歌单
	 * @param context songId 要添加歌曲的id
	 * @param playlistid 歌单id
	 * @param addType 添加类型
	 * @return false 添加失败
	 */
	private boolean addToPlaylist(Context context, long[] songId, long playlistid,int addType){
        LogController.createInstance(mContext);
	    if (songId == null) {
	        LogUtil.d("+++addToPlaylist,ListSelection null");
	        MusicUtils.showToast(mContext, mRes.getString(R.string.add_error_null));
			return false;
		}
		int len = songId.length;
		ContentResolver resolver = context.getContentResolver();
		String[] cols = new String[] {
				"max(play_order)"
		};
		Uri uri = TingMp3DB.PlaylistMemberColumns.getContentUri(playlistid);
		Cursor cur = null;
		try{
		    cur = resolver.query(uri, cols, null, null,null);
		}catch (Exception e) {
		    e.printStackTrace();
        }
		if(cur == null) {
			MusicUtils.showToast(mContext, mRes.getString(R.string.add_error));
			return false;
		}
		cur.moveToFirst();
		// One past the highest existing play_order is the base for new play_order values, so added
		// songs always sort after the tracks already in the playlist.
		int base = cur.isNull(0) ? 0 : cur.getInt(0) + 1;
		if(cur != null){
		    cur.close();
		}

		String[] cursorCols = new String[] {
				"_id","play_order","music_id"
		};
		// Only member rows with a non-blank title are returned, so only those count as already
		// present.
		Cursor cursor = getPlaylistTracksCursor(null,cursorCols,playlistid);
		if(cursor == null){
			MusicUtils.showToast(mContext, mRes.getString(R.string.add_error));
			return false;
		}
		ArrayList<Long> mAddList = new ArrayList<Long>();
		long[] mPlaylistSongIds = null;
		if(cursor.getCount() != 0){
			mPlaylistSongIds = getSongListForCursor(cursor);
		}
		if(mPlaylistSongIds != null && mPlaylistSongIds.length != 0 ){
			boolean isExist = false;
			int exizt = mPlaylistSongIds.length;
			// Each selected id is checked against every existing id, so the cost is selected ×
			// existing comparisons.
			for(int i = 0; i < len; i++){
				isExist = false;
				for (int j = 0; j < exizt; j++) {
					if(songId[i] == mPlaylistSongIds[j]){
						isExist = true;
						break;
					}
				}
				if(!isExist){
					mAddList.add(songId[i]);
				}
			}
			
			if(mAddList.size() == 0){
				int sNum = 0, eNum = 0;
				LogUtil.d("+++addToPlaylist" + ",addType:" + addType);
				if(addType == ADD_TYPE_SINGLE){
					MusicUtils.showToast(mContext, mRes.getString(R.string.add_error_exist));
				}else{
					sNum = 0;
					eNum = songId.length;
					LogUtil.d("+++addToPlaylist," + "sNum:" + sNum + ",eNum:" + eNum);
					MusicUtils.showToast(mContext, mRes.getString(R.string.add_success));
				}
				cursor.close();
				return true;
			}
			
			int size = 0;
			int addCount = mAddList.size();
			// Each makeInsertItems call refills sContentValuesCache just before the bulkInsert
			// that reads it.
			for (int i = 0; i < addCount; i += 1000) {
				makeInsertItems(mAddList, i, 1000, base);
				size += resolver.bulkInsert(uri, sContentValuesCache);
			}
			if (mSuccessCb != null) {
				mSuccessCb.success();
			}
			//发送广播通知
    		Intent intent = new Intent("add.song.to.locallist");
    		mContext.sendBroadcast(intent);
			int sNum = 0, eNum = 0;
			sNum = size;
			eNum = songId.length - size;
			LogUtil.d("+++addToPlaylist" + ",addType:" + addType + ",sNum:" + sNum + ",eNum:" + eNum);
			MusicUtils.showToast(mContext, mRes.getString(R.string.add_success));
		}else {
			// An empty playlist, or a cursor without a music_id column, skips the duplicate check
			// and inserts every given id.
			int size = 0;
			for (int i = 0; i < len; i += 1000) {
				makeInsertItems(songId, i, 1000, base);
				size += resolver.bulkInsert(uri, sContentValuesCache);
			}
			if (mSuccessCb != null) {
				mSuccessCb.success();
			}
			//发送广播通知
    		Intent intent = new Intent("add.song.to.locallist");
    		mContext.sendBroadcast(intent);
			int sNum = 0, eNum = 0;
			sNum = size;
			eNum = songId.length - size;
			LogUtil.d("+++addToPlaylist" + ",addType:" + addType + ",sNum:" + sNum + ",eNum:" + eNum);
			MusicUtils.showToast(mContext, mRes.getString(R.string.add_success));
		}
		if(cursor != null){
		    cursor.close();
		}
		return true;
	}
	
	private static final long[] sEmptyList = new long[0];
	/**
	 * Returns the music_id of each row in cursor order. It returns the shared empty array when
	 * there are no rows, and null when the column is missing, which the caller treats as an empty
	 * playlist.
	 */
	private long[] getSongListForCursor(Cursor cursor) {
		long[] list = null;
		if(cursor != null && cursor.getCount() != 0){
			int len = cursor.getCount();
			list = new long[len];
			int colidx = -1;
			try {
				colidx = cursor.getColumnIndexOrThrow("music_id");
			} catch (IllegalArgumentException ex) {
				return null;
			}
			
			for (int i = 0; i < len; i++) {
				cursor.moveToPosition(i);
				list[i] = cursor.getLong(colidx);
			}
		}else{
			list = sEmptyList;
		}
		return list;
	}
	
	/**
	 * Sorts members by play_order descending and keeps only rows with a non-blank title. When an
	 * AsyncQueryHandler is given, the query is started on it with token 0 and this returns null;
	 * the result reaches the handler. Otherwise it queries directly and returns null on any
	 * exception.
	 */
	public Cursor getPlaylistTracksCursor(AsyncQueryHandler async,String[] cols ,long playlistId){
		if (mContext == null) {
			return null;
		}
		StringBuilder where = new StringBuilder();
		String mSortOrder = "play_order DESC ";
		Uri uri = TingMp3DB.PlaylistMemberColumns.getContentUri(playlistId);
                    where.append("title != ''");
		String whereclause = where.toString();
		LogUtil.d(TAG, "++++where:" + whereclause);
		Cursor cursor = null;
		if (async != null) {
			async.startQuery(0, null, uri, cols, whereclause, null, mSortOrder);
		} else {
			try{
				cursor = query(uri, cols, whereclause,null,mSortOrder);
			}catch(Exception e){
				e.printStackTrace();
				cursor = null;
			}
		}
		return cursor;
	}
	
	  /**
	   * Deletes the member URI with songId appended. The row count is only logged, and exceptions
	   * are printed and swallowed.
	   */
	  public void deleteItemFromPlaylist(long songId, long playlistId) {
		    try{ 
        		final Uri uri = TingMp3DB.PlaylistMemberColumns.getContentUri(playlistId);
        		int result = mContext.getContentResolver().delete(
        		        ContentUris.withAppendedId(uri, songId),
        		                                null, null);
        		LogUtil.d("+++deleteItemFromPlaylist,songId:" + songId + ",playlistId:" + playlistId + ",result:" + result);
    		    updatePlaylist(playlistId);
    		}catch (Exception e) {
        		e.printStackTrace();
		    }
	    }
	  
	   /**
	    * Returns false only for a null array. Each id is deleted separately, so a failed delete
	    * does not stop the loop.
	    */
	   public boolean deleteItemFromPlaylist(long[] songId, long playlistId) {
		   if( songId != null ) {
			   for(int i = 0; i < songId.length; i++) {
				   deleteItemFromPlaylist(songId[i], playlistId);
			   }
			   
			   updatePlaylist( playlistId );
			   
			   return true;
		   }
		   return false;
	   }
		  
	    private void updatePlaylist(long playlistId) {
	    }
	    
		 /**
		  * Deletes the playlist row by id and shows the success toast whatever the delete count
		  * is.
		  */
		 public void deletePlaylist(long playlistId) {
		      final Uri uri = ContentUris.withAppendedId(TingMp3DB.PlaylistColumns.getContentUri(), playlistId);
		      mContext.getContentResolver().delete(uri, null, null);
		      MusicUtils.showToast(mContext,R.string.delete_sucess );
		 }
	  
	  /**
	   * Opens EditActivity on the given playlist, passing its name, id and an edit level.
	   */
	  public void gotoAddToPlaylist(String name,long id){
		  Intent intent = new Intent();
		  intent.setClass(mContext, EditActivity.class);
		  intent.putExtra("playlist_name", name);
		  intent.putExtra("playlist_id",id);
		  intent.putExtra("local_edit_level",3);
	      mContext.startActivity(intent);
	  }
	  
	/**
	 * Looks up a playlist by exact name and returns the _id of the first match. It returns -1 when
	 * there is no match or the query throws.
	 */
	public int idForplaylist(String name) {
		Cursor c = null;
		int id = -1;
		try {
			c = query(TingMp3DB.PlaylistColumns.getContentUri(),
					new String[] { "_id" }, "name=?",
					new String[] { name }, "name");
			if (c != null) {
				c.moveToFirst();
				if (!c.isAfterLast()) {
					id = c.getInt(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return id;
	}
	
	/**
	 * Shared by both makeInsertItems overloads and passed to bulkInsert. It is reallocated only
	 * when the chunk length changes, such as a short final chunk.
	 */
	private ContentValues sContentValuesCache[] = null;
	/**
	 * Trims len to the ids left after offset. With 2500 ids and offset 2000, len becomes 500.
	 * Reused ContentValues get both keys put again, so values from an earlier chunk are
	 * overwritten, not carried over.
	 */
	private void makeInsertItems(ArrayList<Long> ids, int offset, int len, int base) {
        if (offset + len > ids.size()) {
            len = ids.size() - offset;
        }

        if (sContentValuesCache == null || sContentValuesCache.length != len) {
            sContentValuesCache = new ContentValues[len];
        }


        for (int i = 0; i < len; i++) {
            if (sContentValuesCache[i] == null) {
                sContentValuesCache[i] = new ContentValues();
            }
            // play_order continues numbering from the base taken before the insert. With
            // base 5 and the second chunk (offset 1000), the first row gets 1005 and the last gets
            // 2004.
            sContentValuesCache[i].put("play_order", base + offset + i);
            sContentValuesCache[i].put("music_id", ids.get(offset + i));
        }
    }
	
    /**
     * Same as the list overload, for a primitive array: it trims len to what remains and fills
     * play_order from base + offset + i.
     */
    private void makeInsertItems(long[] ids, int offset, int len, int base) {
        if (offset + len > ids.length) {
            len = ids.length - offset;
        }

        if (sContentValuesCache == null || sContentValuesCache.length != len) {
            sContentValuesCache = new ContentValues[len];
        }


        for (int i = 0; i < len; i++) {
            if (sContentValuesCache[i] == null) {
                sContentValuesCache[i] = new ContentValues();
            }
            sContentValuesCache[i].put("play_order", base + offset + i);
            sContentValuesCache[i].put("music_id", ids[offset + i]);
        }
    }
}
