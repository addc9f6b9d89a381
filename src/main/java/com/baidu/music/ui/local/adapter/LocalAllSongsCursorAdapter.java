/*
 * Binds the rows of a song cursor into list items showing a title, an artist, a playing marker
 * and, when the sort type is 0, an alphabetical header wherever a row's title_letter label differs
 * from the previous row's. getView records the row position, and bindView uses it to step the
 * cursor back one row and then return it. updateSections walks the whole cursor and builds
 * parallel lists of section labels and their first row indexes, which the SectionIndexer methods
 * read. A row click goes to OnItemClickListener. An arrow click or long click opens a popup menu
 * whose PopupWindowCallBack sends the chosen action to the favorite listener or to
 * OnMenuClickListener.
 */
package com.baidu.music.ui.local.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.baidu.music.common.utils.WindowUtils;
import com.baidu.music.common.widget.popup.PopupMenuController;
import com.baidu.music.logic.favorites.FavoriteController;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.ui.local.popupwindow.LocalPopwindowListener;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocalAllSongsCursorAdapter extends CursorAdapter implements AbsListView.OnScrollListener, SectionIndexer {
	
	private static final String TAG = "LocalSongsCursorAdapter";
	private Context mContext;
	private LayoutInflater mInflater;

	private int mPosition;
	/**
	 * Row index from which headers are considered. Nothing in this class assigns it, so it stays 0
	 * and the first row always gets a header.
	 */
	private int mSectionStartPos;
	private String mCurrentHeader = "";

	private long mShowMenuId = -1;
	/**
	 * Sort type 0 turns section headers on. Any other value hides them in bindView.
	 */
	private int mSortType = 0;
	
	/**
	 * Unlike the boolean constructor, this one leaves mFavListener null, so the favorite menu item
	 * is skipped by its null check.
	 */
	public LocalAllSongsCursorAdapter(Context context, Cursor c, int flags) {
		
		super(context, c, flags);
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public LocalAllSongsCursorAdapter(Context context, Cursor c, boolean autoRequery) {
		
		super(context, c, autoRequery);
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFavListener = new LocalPopwindowListener(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// bindView receives no position, so it reads this field. CursorAdapter.getView moves the
		// cursor to this position and calls bindView from within super.getView, so the value
		// matches the row being bound.
		mPosition = position;
		return super.getView(position, convertView, parent);
	}

	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
		
		final ViewHolder vh = (ViewHolder) view.getTag();
		
		vh.icon.setPadding(0, 0, 1, 0);
		// An empty title_letter makes charAt(0) throw; this catch absorbs it and the item is still
		// bound with its header hidden.
		try {			
			// Both labels are read with the cursor on neighbouring rows. The previous row is used
			// only when this is not the start row, so at the start row lastSection equals section.
			if (mPosition >= mSectionStartPos) {
				String section = cursor.getString(cursor
						.getColumnIndexOrThrow("title_letter"));
				
				section = section.toUpperCase();
				// 处理中文符号
				section = getSectionTxt(section);
				
				
				if (mPosition != mSectionStartPos) {
					cursor.moveToPrevious();
				}
				
				String lastSection = cursor.getString(cursor
						.getColumnIndexOrThrow("title_letter"));
				
				lastSection = lastSection.toUpperCase();
				
				// 处理中文符号
				lastSection = getSectionTxt(lastSection);
				
				// This restores the cursor to the bound row. The title, artist, _id and the
				// callback's captured position below all depend on it.
				cursor.moveToPosition(mPosition);
				if (mSortType == 0) {
					// The start row always shows its header. A later row shows one only when its
					// label differs from the previous row's, ignoring case. For example, letters
					// a, a, b give headers at rows 0 and 2.
					if (mPosition == mSectionStartPos) {
						// 最开始显示第一个section
						vh.mSectionContainer.setVisibility(View.VISIBLE);
						vh.mTitleHeader.setVisibility(View.VISIBLE);
						setSection(vh.mTitleHeader, section);
						
						mCurrentHeader = section;
					} else if (!lastSection.equalsIgnoreCase(section)) {
						vh.mTitleHeader.setVisibility(View.VISIBLE);
						vh.mSectionContainer.setVisibility(View.VISIBLE);
						setSection(vh.mTitleHeader, section);
						mCurrentHeader = section;
					} else {
						vh.mTitleHeader.setVisibility(View.GONE);
						vh.mSectionContainer.setVisibility(View.GONE);
					}	
				}  else {
					vh.mTitleHeader.setVisibility(View.GONE);
					vh.mSectionContainer.setVisibility(View.GONE);
				} 
			}			
		} catch (Exception e) {
			
			e.printStackTrace();
			// The exception may have come after moveToPrevious, so the cursor is put back on the
			// bound row before the remaining fields are read.
			cursor.moveToPosition(mPosition);
			vh.mTitleHeader.setVisibility(View.GONE);
			vh.mSectionContainer.setVisibility(View.GONE);
		} 
		
		String name = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		final String displayname;

		// A null, empty or "<unknown>" title is shown as a fixed placeholder. The artist below
		// gets the same treatment.
		if (name == null || name.length() == 0 || "<unknown>".equals(name)) {
			displayname = "未知歌曲";
		} else {
			displayname = name;
		}
		vh.line1.setText(displayname);
		
		// for play icon
		final long audioId = MusicPlayServiceController.getPlayingSongDbId();
		final long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));					
		
		ColorStateList txtColor1 = null;
		ColorStateList txtColor2 = null;			
		final ImageView iv = vh.play_indicator;						
		// The marker and the play-status colour apply only when the playing id is positive and
		// equals this row's _id. Other rows get the normal title and tip colours, and their marker
		// is INVISIBLE so it keeps its space.
		if (audioId > 0 && audioId == id) {		
			iv.setVisibility(View.VISIBLE);
			
			txtColor2 = txtColor1 = mContext.getResources()
					.getColorStateList(R.color.music_play_status_text);
		} else {
			txtColor1 = mContext.getResources()
					.getColorStateList(R.color.list_item_title_color);
			txtColor2 = mContext.getResources()
					.getColorStateList(R.color.list_item_tip_color);
			
			iv.setVisibility(View.INVISIBLE);
		}
		
		vh.line1.setTextColor(txtColor1);
		vh.line2.setTextColor(txtColor2);
		
		vh.icon.setVisibility(View.GONE);
		
		String artist = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
		final String artistName;
		if (artist == null || artist.length() == 0 || artist.equals("<unknown>")) {
			artistName = "未知歌手";
		} else {
			artistName = artist;
		}
		vh.line2.setText(artistName);

		// The callback captures the row index and _id now, because the menu item is chosen later,
		// after the cursor may have moved or changed.
		final PopupWindowCallBack callback = new PopupWindowCallBack(cursor.getPosition());
		callback.mId = id;
		vh.mArrowContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					showPopupWindow(vh.itemContainer, callback, id);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			
		});		

		// Returning true consumes the long press, so the click listener below does not also fire.
		vh.itemContainer.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				try {
					showPopupWindow(vh.itemContainer, callback, id);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				
				return true;
			}
			
		});
	
		// A plain click only reports the song _id. Nothing happens when no listener is set.
		vh.itemContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {					
					if (mOnItemClickListener != null) {
						mOnItemClickListener.onItemClicked(id);
					}
					
				}  catch (Throwable e) {
					e.printStackTrace();
				}
				
			}
			
		});
	}
	
	private void showPopupWindow(View view, PopupWindowCallBack callback, long dbid) {
		AllSongListPopupWindow.showAddToSetRingDeletePopupMenu(mContext, callback, view, dbid);
	}
	
	private OnMenuClickListener mOnMenuClickListener;
	
	public void setOnMenuClickListener(OnMenuClickListener listener) {
		
		mOnMenuClickListener = listener;
	}
	
	private OnItemClickListener mOnItemClickListener;
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		
		mOnItemClickListener = listener;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Each inflated view gets one ViewHolder as its tag. bindView casts the tag back, so any
		// view given to bindView must come from here.
		View v = mInflater.inflate(R.layout.local_list_item, null);
		ViewHolder vh = new ViewHolder();

		vh.line1 = (TextView) v.findViewById(R.id.local_line1);
		vh.line1.setMaxWidth(WindowUtils.dip2px(mContext, 180));
		vh.line2 = (TextView) v.findViewById(R.id.local_line2);
		vh.mTitleHeader = (TextView) v.findViewById(R.id.section_title);
		vh.mSectionContainer = (ViewGroup) v.findViewById(R.id.section_container);
		vh.mArrowContainer = (RelativeLayout) v.findViewById(R.id.local_list_item_arrow_container);
		vh.itemContainer = (RelativeLayout) v.findViewById(R.id.local_list_item_name_container);
		
		vh.hint = (ImageView) v.findViewById(R.id.local_list_item_5_arrow);
		vh.play_indicator = (ImageView) v.findViewById(R.id.local_play_indicator);
		vh.icon = (ImageView) v.findViewById(R.id.local_icon);
		
		v.setTag(vh);

		return v;
	}

	/**
	 * Header text is the label itself, except that "|" is shown as "#".
	 */
	private void setSection(TextView tv, String section) {
		
		if (section.equalsIgnoreCase("|")) {
			tv.setText("#");
		} else {
			tv.setText(section);
		}
	}
	
	/**
	 * Only the first character is tested. A string starting with an ASCII letter is returned
	 * whole, so "AB" stays "AB", while "中" or "3" both become "#". An empty string throws here.
	 */
	private String getSectionTxt(String section) {
		
		char c = section.charAt(0);
		
		if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))) {
			
			return "#".toUpperCase();
		}
		return section;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	class ViewHolder {
		TextView line1;
		TextView line2;
		TextView duration;

		RelativeLayout itemContainer;
		RelativeLayout mArrowContainer;
		
		ViewGroup mSectionContainer;
		ImageView hint;
		ImageView play_indicator;
		ImageView icon;
		TextView mTitleHeader;		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any state other than idle clears the remembered menu row.
		if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			mShowMenuId = -1;
		}
	}

	/**
	 * Parallel lists: mSections.get(i) is a label and mPositions.get(i) is the cursor index of its
	 * first row. Indexes are ascending, as the binary search below requires.
	 */
	private List<String> mSections = new ArrayList<String>();
	private List<Integer> mPositions = new ArrayList<Integer>();

	/**
	 * Labels follow getSectionTxt's rule, so they match bindView's headers. Only consecutive
	 * repeats are merged. For example, letters a, a, b, 中, c give sections [A, B, #, C] and
	 * positions [0, 2, 3, 4]. A null or empty title_letter throws out of this method and leaves
	 * the lists partly filled.
	 */
	public void updateSections(Cursor cursor) {
		
		if (cursor != null) {					
			String previousSection = null;			
			mSections.clear();
			mPositions.clear();
			
			int position = 0;
			cursor.getCount();
			// The caller's cursor position is saved and restored on both exits, so the walk does
			// not disturb the adapter. An empty cursor leaves both lists empty.
			int savedPosition = cursor.getPosition();
			if (!cursor.moveToFirst()) {
				cursor.moveToPosition(savedPosition);
				return;
			}

			do {
				String section = cursor.getString(cursor.getColumnIndexOrThrow("title_letter"));
				char c = section.charAt(0);					
				
				if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
					section = section.toUpperCase();
				} else {
					section = "#";
				}
				
				// previousSection starts as null, so the first row always opens a section at index
				// 0.
				if (!isTheSame(previousSection, section)) {					
					mSections.add(section);					
					mPositions.add(Integer.valueOf(position));
					previousSection = section;
				}
				
				position ++;			
			} while(cursor.moveToNext());

			cursor.moveToPosition(savedPosition);
		}
	}
	
	private boolean isTheSame(String previousSection, String section) {
		return (previousSection == null) ? section == null : previousSection.equals(section);
	}
	
	/**
	 * This is an exact, case-sensitive linear search that returns the first matching index, or -1.
	 */
	public int getSectionNumber(String tag) {
		for (int i = 0; i < mSections.size(); i++) {
			String section = mSections.get(i);
			
			if (section.equals(tag)) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Out-of-range section numbers, including any number when the lists are empty, give -1.
	 */
	public int getPositionForSection(int section) {

		if ((section >= 0) && (section < mSections.size())) {
			return mPositions.get(section);
		}

		return -1;
	}

	public int getSectionForPosition(int position) {

		if (0 > position) {
			return -1;
		} else {
			// On a miss, binarySearch returns -(insertion point)-1, so -index-2 picks the section
			// starting before the position. With positions [0, 2, 3, 4], position 1 gives -2,
			// which becomes section 0. Position 10 gives -5, which becomes section 3. An empty
			// list gives -1.
			int index = Arrays.binarySearch(mPositions.toArray(), position);
			return index >= 0 ? index : -index - 2;
		}
	}

	public Object[] getSections() {
		// toArray returns a new array, so callers get a snapshot.
		return mSections.toArray();
	}
	
	public List<String> getSectionList() {
		// This returns the live list, which updateSections clears and refills in place.
		return mSections;
	}
	
	/**
	 * An index outside mSections throws IndexOutOfBoundsException.
	 */
	public String getSectionText(int pos) {		
		return mSections.get(pos);
	}
	
	class PopupWindowCallBack implements PopupMenuController.Callback {
		
		private int mPosition;
		private long mId = -1;
		
		public PopupWindowCallBack(int position) {
			mPosition = position;
		}
				
        public void onPopupMenuItemSelected(PopupMenuController popupController, int position,
                int menuId) {
        	// The row is found again by the position captured at bind time; if the cursor has
        	// changed since, the row holding the song id captured then is read instead.
        	Cursor c = getCursor();        	
            if (!LocalSongListAdapter.moveToSong(c, mPosition, mId)) {
                return;
            }
            final long songid = mId;            
            // The switch matches the ids added in addAddToSetRingDeletePopupMenuItems. Any other
            // id does nothing.
            switch (menuId) {

            case AllSongListPopupWindow.MENU_ID_LIST_FAV:
            	// favorite
        		if(mFavListener != null) {
        			mFavListener.itemFavClicked(mContext, songid, null);        			
        		}
                break;
   
            case AllSongListPopupWindow.MENU_ID_LIST_ADDTO:
            	if(mOnMenuClickListener != null) {
            		mOnMenuClickListener.onAddtoClicked(songid);
            	}            	
              break;
            case AllSongListPopupWindow.MENU_ID_LIST_SETRING:
            	if(mOnMenuClickListener != null) {
            		mOnMenuClickListener.onSetRingtoneClicked(songid);
            	}
              break;
            // Title and artist are read from the row moveToSong left the cursor on, with the same
            // placeholders bindView uses.
            case AllSongListPopupWindow.MENU_ID_LIST_DELETE:
            	if(mOnMenuClickListener != null) {            		
            		String displayname = c.getString(c.getColumnIndexOrThrow("title"));

            		if (displayname == null || displayname.length() == 0 || "<unknown>".equals(displayname)) {
            			displayname = "未知歌曲";
            		}
            		String artist = c
                    .getString(c.getColumnIndexOrThrow("artist"));
					final String artistName;
					if (artist == null || artist.length() == 0
							|| artist.equals("<unknown>")) {
						artistName = "未知歌手";
					} else {
						artistName = artist;
					}
                    mOnMenuClickListener.onDeleteClicked(songid, displayname, artistName);
            	}                
              break;  
                
            }
        }
	}
	


	private LocalPopwindowListener mFavListener;

	static class AllSongListPopupWindow {
	    /** menu id **/
	    public static final int MENU_ID_LIST_FAV = 107;
	    public static final int MENU_ID_LIST_ADDTO = 113;
	    public static final int MENU_ID_LIST_SETRING = 114;
	    public static final int MENU_ID_LIST_DELETE = 115;

	    /**
	     * The favorite item's text and icon depend on the lookup. The song counts as favored only
	     * when a file is found for songid and FavoriteController.isFaved reports it for file.mId_1
	     * and songid.
	     */
	    public static void showAddToSetRingDeletePopupMenu(Context context, PopupMenuController.Callback callback, View anchor, long songid) {
	    	LocalController localController = new LocalController(context);
	    	
	    	BaiduMp3MusicFile file = localController.getBaiduMp3FileByMusicInfoId(songid);    	
	        PopupMenuController pm = new PopupMenuController(context, callback);
	        boolean isFavored = file != null && FavoriteController.isFaved(context, file.mId_1, songid);
	        addAddToSetRingDeletePopupMenuItems(pm, isFavored);
	        pm.showPopup(anchor);
	    }

	    /* menu control */
	    private static void addAddToSetRingDeletePopupMenuItems(PopupMenuController pm, boolean isFav) {
	        // Items are always added in this order: favorite, add to, set ringtone, delete.
	        if (null != pm) {
	        	if (isFav) {
	        		pm.addMenuItem(MENU_ID_LIST_FAV, R.string.popup_item_favorite_already, R.drawable.ic_list_popup_fav_on);
	        	} else {
	        		pm.addMenuItem(MENU_ID_LIST_FAV, R.string.popup_item_favorite_add, R.drawable.ic_list_popup_fav);
	        	}
	            pm.addMenuItem(MENU_ID_LIST_ADDTO, R.string.popup_item_add_to, R.drawable.ic_list_dropdown_plus_press);
	            pm.addMenuItem(MENU_ID_LIST_SETRING, R.string.popup_item_set_ringtone, R.drawable.ic_list_dropdown_bell_press);	                      
	            pm.addMenuItem(MENU_ID_LIST_DELETE, R.string.popup_item_delete, R.drawable.ic_list_dropdown_delete_press);
	        }
	    }
	}
	
	/**
	 * Each method receives the row's _id. onDeleteClicked also gets the display title and artist,
	 * placeholders included.
	 */
	public interface OnMenuClickListener {
		public abstract void onAddtoClicked(long songid);
		public abstract void onSetRingtoneClicked(long songid);
		public abstract void onDeleteClicked(long songid, String title, String artist);
	}
	
	public interface OnItemLongClickListener {
		public abstract void onItemLongClicked();
	}
	
	/**
	 * The song id is the clicked row's _id column.
	 */
	public interface OnItemClickListener {
		public abstract void onItemClicked(long songid);
	}
	
	/**
	 * This only stores the value, so rows already bound keep their headers until they are bound
	 * again.
	 */
	public void setSortType(int sort_type) {
		mSortType = sort_type;
	}
}
