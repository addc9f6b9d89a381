/*
 * Binds the favourite lists of the My Music page to rows showing a cover, a title with an optional
 * new marker, song and cache counts, a cache progress bar and a right-hand action icon. List type
 * drives behaviour: type 1 uses a fixed liked-songs icon and opens directly, type 2 needs a
 * network connection to delete, and types 2 and 3 open only outside edit mode. Tapping a row hands
 * a FavFragment carrying the list's arguments to MusicHomeController, long-pressing asks
 * MyMusicView to enter edit mode, and in edit mode the icon opens a delete confirmation activity.
 * New-list ids are kept in a static list shared by every instance.
 */
package com.baidu.music.ui.home.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.music.common.bitmapfun.ImageFetcher;
import com.baidu.music.common.bitmapfun.ImageParam;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.ui.UIEventCallback;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.favorites.FavFragment;
import com.baidu.music.ui.favorites.FavoritesList;
import com.baidu.music.ui.home.DeleteConfirmDialog;
import com.baidu.music.ui.home.MusicHomeController;
import com.baidu.music.ui.home.view.MyMusicView;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的音乐中收藏列表适配器
 */
public class MyMusicFavListAdapter extends ArrayAdapter<FavoritesList>  {
	/** 列表类型播放key */
	public static final String PLAY_LIST_TYPE = "type";
	/** 列表id播放key */
	public static final String PLAY_LIST_ID = "id";
	/** 列表歌曲数 */
	public static final String PLAY_LIST_COUNT = "count";
	/** 列表缓存歌曲数 */
	public static final String PLAY_LIST_CACHE = "cache";
	/** 列表标题 */
	public static final String PLAY_LIST_TITLE = "title";
	
	private Context mContext;
	private List<FavoritesList> mFavListData;
	private ListView mListView;
	
	//图片加载功能
	private ImageFetcher mImageFetcher;
	private MyMusicView myMusic = null;
	private boolean mFavEdit = false;
	
	/**
	 * Static, so ids added through any instance persist for the whole process and are seen by all
	 * instances.
	 */
	private static List<Integer> mNewSongList = new ArrayList<Integer>();
	private int mLikeHashCode = 0; 
	
	private LayoutInflater inflater;
	
	class ViewHolder {
		public ImageView mPlayListIcon;
		public View mContent;
		public TextView mTitle;
		public TextView mSongsCount;
		public ImageView mDelete;
		public ProgressBar mProgress;
		public ImageView mCloudIcon;
	}
	
	public MyMusicFavListAdapter(Context context, 
			List<FavoritesList> playlistItem,
			ListView listView,
			MyMusicView mv) {
		// Resource ids are 0 because getView inflates its own layout.
		super(context, 0, 0, playlistItem);
		mContext = context;
		mFavListData = playlistItem;
		mListView = listView;
		myMusic = mv;
		inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public boolean isFavListEdit() {
		return mFavEdit;
	}

	/**
	 * Does not refresh rows; notifyDataSetChanged must follow so that icons and listeners match
	 * the new mode.
	 */
	public void setFavListEdit(boolean edit) {
		mFavEdit = edit;
	}
	
	/**
	 * Must be set before any row with a cover URL binds, because setAlbumImage calls the fetcher
	 * without a null check.
	 */
	public void setImageFetcher(ImageFetcher imageFetcher) {
		mImageFetcher = imageFetcher;
	}
	
	@Override
	public View getView(final int position, View cv, ViewGroup parent) {
		final ViewHolder vh;
		if (cv == null) {
			cv = inflater.inflate(R.layout.ui_main_my_music_favlist_item, null);
			vh = new ViewHolder();
			vh.mContent = cv.findViewById(R.id.mm_item_content);
			vh.mPlayListIcon = (ImageView) cv.findViewById(R.id.mm_item_icon);
			vh.mCloudIcon = (ImageView) cv.findViewById(R.id.mm_cloud_icon);
			vh.mTitle = (TextView) cv.findViewById(R.id.mm_item_title);
			vh.mSongsCount = (TextView) cv.findViewById(R.id.mm_item_count);
			vh.mDelete = (ImageView) cv.findViewById(R.id.mm_item_delete);
			vh.mProgress = (ProgressBar) cv.findViewById(R.id.mm_item_progress);
			cv.setTag(vh);
		} else {
			vh = (ViewHolder) cv.getTag();
		}
		
		// Listeners are replaced on every call so they capture the current position rather than
		// the one a recycled view last showed.
		vh.mContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(position >= 0) {
					FavoritesList item = mFavListData.get(position);
					// Type 1 opens even in edit mode, types 2 and 3 go through onFavListClick, and
					// any other type does nothing.
					switch(item.type) {
					case 1:
						onFavSongsClick(item);
						break;
					case 2:
					case 3:
						onFavListClick(item);
						item.newList = false;
						// Casting to Integer selects remove(Object), which deletes the id value
						// rather than the element at index listid; only one occurrence goes per
						// click.
						mNewSongList.remove((Integer)item.listid);
						notifyDataSetChanged();
						break;
					}
				}
			}
		});
		vh.mContent.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				myMusic.onFavEdit();
				// Returning false leaves the event unconsumed, so a normal click can still follow
				// on release.
				return false;
			}
		});
		initContent(position, vh);
		return cv;
	}
	
	/**
	 * Order matters: setProgressBarState runs after setSongCount, so while a list is caching it
	 * can strip the cache icon that setSongCount just placed.
	 */
	private void initContent(int position, ViewHolder vh) {
		FavoritesList item = mFavListData.get(position);
		//设置图片
		setImage(position, item, vh);
		//设置标题
		setItemTitle(position, item, vh);
		//歌曲数目设置，cache数目，需要图标
		setSongCount(vh.mSongsCount, item.songCount, item.cacheCount, item.type);
		//设置列表状态和delete图标状态
		setItemState(position, item, vh);
		//设置进度条
		setProgressBarState(position, item, vh);
	}
	
	private void setImage(int pos, FavoritesList item, ViewHolder vh) {
		//设置播放列表相关图片
		setAlbumImage(item, vh);
		setCloudIcon(pos, item, vh);
	}
	
	private void setAlbumImage(FavoritesList item, ViewHolder vh) {
		if (item.type == 1) {
			vh.mPlayListIcon.setImageResource(R.drawable.ic_mymusic_like);
		} else if(item.ImageUrl != null  && item.ImageUrl.length() != 0) {
			ImageParam param = new ImageParam(item.ImageUrl, 0);
			param.setDefaultResDrawableId(R.drawable.default_playlist_list);
			// Measured sizes are 0 for a row that has not been laid out yet.
			param.setHeight(vh.mPlayListIcon.getMeasuredHeight());
			param.setWidth(vh.mPlayListIcon.getMeasuredWidth());
			mImageFetcher.loadImage(param, vh.mPlayListIcon);
		} else {
			vh.mPlayListIcon.setImageResource(R.drawable.default_playlist_list);
		}
	}
	
	private void setCloudIcon(int pos, FavoritesList item, ViewHolder vh) {
		// Always hidden; pos and item are not consulted.
		vh.mCloudIcon.setVisibility(View.GONE);
	}
	
	private void setItemTitle(int pos, FavoritesList item, ViewHolder vh) {
		// A null title is shown as the text null.
		vh.mTitle.setText(String.valueOf(item.title));
		//添加新歌提示
		if (item.newList) {
			vh.mTitle.setCompoundDrawablePadding(5);
			vh.mTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_new, 0);
		} else {
			vh.mTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}
	
	private void setSongCount(TextView tvCount, int total, int cache, int type) {
		
		// Examples: a total of 0 shows the total-only string with no icon; 10 of 10 cached shows
		// the cache string with the finished icon; 10 with 4 cached shows both numbers with the
		// unfinished icon; 10 with 0 cached falls to the last branch and shows both numbers with
		// no icon.
		if (total == 0) {
			tvCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			tvCount.setText(String.format(ID2String(R.string.my_fav_total), total));
		} else if (total == cache) {
			tvCount.setText(String.format(ID2String(R.string.my_fav_cache), total));
			tvCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cache_finish, 0, 0, 0);
		} else if (total != cache && cache != 0) {
			tvCount.setText(String.format(ID2String(R.string.my_fav_total_cache), total, cache));
			tvCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cache_unfinished, 0, 0, 0);
		} else {
			tvCount.setText(String.format(ID2String(R.string.my_fav_total_cache), total, cache));
			tvCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		
	}
	
	private void setProgressBarState(int pos, FavoritesList item, ViewHolder vh) {
		if (item.caching) {
			vh.mProgress.setVisibility(View.VISIBLE); 
			// Float division gives a percentage, for example 3 of 12 cached gives 25; with
			// songCount and cacheCount both 0 the result is NaN, which casts to 0.
			vh.mProgress.setProgress( (int)((float)item.cacheCount/item.songCount * 100) );
			vh.mSongsCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else {
			vh.mProgress.setVisibility(View.GONE);
		}
	}
	
	private void setItemState(int pos, FavoritesList item, ViewHolder vh) {
		//点击状态区分
		if (pos == 0) {
			if (mFavEdit) {
				vh.mDelete.setVisibility(View.GONE);
			} else {
				vh.mDelete.setVisibility(View.VISIBLE);
				vh.mDelete.setImageResource(R.drawable.btn_ic_songlist_detail);
			}
			return;
		}
		if (mFavEdit) {
			setEditState(vh.mDelete, item);
		} else {
			setNormalState(vh.mDelete, item.type);
		}
	}
	
	private void setEditState(ImageView delete, final FavoritesList item) {
		delete.setVisibility(View.VISIBLE);
		delete.setImageResource(R.drawable.bt_mymusic_delete_list_bg);
		delete.setOnClickListener(new View.OnClickListener() {
			long t = 0;
			@Override
			public void onClick(View v) {
				// mFavEdit is checked again at click time, because edit mode can be switched off
				// without this row being rebound.
				if (mFavEdit) {
					if (item.type == 2 
							&& !NetworkHelpers.isNetworkAvailable(mContext)) {
						Toast.makeText(mContext, "网络未连接，无法删除", Toast.LENGTH_SHORT).show();
					} else if (System.currentTimeMillis() - t >= 1000) {
						t = System.currentTimeMillis();
						Intent intent = new Intent(UIMain.getUIMain(), DeleteConfirmDialog.class);
						intent.putExtra("list_type", item.type);
						intent.putExtra("list_id", item.listid);
						mContext.startActivity(intent);
					}
				}
			}
		});
	}
	
	private void setNormalState(ImageView delete, int type) {
		delete.setVisibility(View.VISIBLE);
		// Clearing the listener stops a row recycled from edit mode from still opening the delete
		// dialog.
		delete.setOnClickListener(null);
		delete.setImageResource(R.drawable.btn_ic_songlist_detail);
	}
	
	private String ID2String(int res_id) {
		return mContext.getString(res_id);
	}
	
	private boolean isOnlineList(int type){
		return 2 == type;
	}
	
	private boolean isLocalList(int type){
		return 3 == type;
	}
	
	
	/**
	 * Duplicates are kept, and a row click removes only one occurrence each time.
	 */
	public void addNewList(int posId) {
		mNewSongList.add( posId );
	}
	
	
	public boolean isNewSongList(int posId) {
		boolean ret = false;
		for (int i = 0; i < mNewSongList.size(); i++) {
			// Each Integer is unboxed for the comparison, so ids match by value.
			if (posId == mNewSongList.get(i)) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	private void onFavListClick(FavoritesList item) {
		//编辑状态不进入详情
		if (isFavListEdit()==false) {
			onFavSongsClick(item);
		}
	}
	
	private void onFavSongsClick(FavoritesList item) {
		Bundle bundle = new Bundle();
		bundle.putInt(PLAY_LIST_ID, item.listid);
		bundle.putInt(PLAY_LIST_TYPE, item.type);
		bundle.putInt(PLAY_LIST_COUNT, item.songCount);
		bundle.putInt(PLAY_LIST_CACHE, item.cacheCount);
		bundle.putString(PLAY_LIST_TITLE, item.title);
		
		FavFragment f = new FavFragment();
		f.setArguments(bundle);
		// mContext must implement UIEventCallback, or this cast throws ClassCastException.
		MusicHomeController.onFavPlayListItemClick((UIEventCallback)mContext, f);
	}
}
