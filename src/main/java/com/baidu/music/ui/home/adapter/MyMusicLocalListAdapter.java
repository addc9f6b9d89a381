/*
 * Binds a list of FavoritesList entries to ListView rows, filling each row's title, song count,
 * artwork and rename/delete buttons. getView reuses inflated rows through a ViewHolder kept in the
 * view tag. initContent then fills the row in a fixed order: title, image, count and edit state.
 * One flag, mCreateEdit, set from outside through setCreateListEdit, decides whether rows show
 * rename and delete actions or a plain detail icon. Tapping a row opens the playlist only while
 * that flag is off, and a long press hands control to MyMusicView.onCreateEdit.
 */
package com.baidu.music.ui.home.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.music.logic.loader.image.MusicImageCallback;
import com.baidu.music.logic.loader.image.MusicImageLoader;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.ui.UIEventCallback;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.favorites.FavoritesList;
import com.baidu.music.ui.home.DeleteConfirmDialog;
import com.baidu.music.ui.home.MusicHomeController;
import com.baidu.music.ui.home.MusicHomeLocalListHelper;
import com.baidu.music.ui.home.view.MyMusicView;
import com.ixderex.mp3.oemc.android.R;

import java.util.List;

public class MyMusicLocalListAdapter extends ArrayAdapter<FavoritesList> {
	private MyMusicView myMusic = null;
	private Context mContext;
	private ListView mListView;
	private List<FavoritesList> mFavListData;
	private LayoutInflater inflater;
	public static final int TYPE_SELF_CREATE_PLAYLIST = 101;
	/**
	 * Edit-mode flag, read on each bind and again inside the rename and delete click handlers.
	 * Changing it does not redraw anything by itself; rows pick up the new value the next time
	 * getView runs for them.
	 */
	private boolean mCreateEdit = false;

	public MyMusicLocalListAdapter(Context context, List<FavoritesList> objects,
			ListView mainView, MyMusicView listView) {
		// Layout and text view ids are 0 because getView is overridden, so ArrayAdapter never
		// inflates rows itself.
		super(context, 0, 0, objects);
		mContext = context;
		mFavListData = objects;
		mListView = mainView;
		myMusic = listView;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public boolean isCreateListEdit() {
		return mCreateEdit;
	}

	public void setCreateListEdit(boolean isEdit) {
		mCreateEdit = isEdit;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vh;			
		// A row is inflated only when no recycled view is offered. A recycled row carries its
		// ViewHolder in its tag, so the findViewById lookups run once per row view.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.ui_main_my_music_locallist_item, null);
			vh = new ViewHolder();
			vh.mContent = convertView.findViewById(R.id.mm_item_content);
			vh.mPlayListIcon = (ImageView) convertView
					.findViewById(R.id.mm_item_icon);
			vh.mTitle = (TextView) convertView.findViewById(R.id.mm_item_title);
			vh.mSongsCount = (TextView) convertView
					.findViewById(R.id.mm_item_count);
			vh.mDelete = (ImageView) convertView
					.findViewById(R.id.mm_item_delete);
			vh.mRename = (ImageView) convertView
					.findViewById(R.id.mm_item_rename);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// Listeners are set on every bind, not only at inflation, because a recycled row may now
		// show another position. Each anonymous listener captures this call's position.
		vh.mContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLocalListClick(position);
			}
		});
		vh.mContent.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				myMusic.onCreateEdit();
				// Returning false reports the long press as not consumed.
				return false;
			}
		});
		
		initContent(position, vh);
		return convertView;
	}
	
	/*
	 * 本地列表
	 */
	private void initContent(int position, final ViewHolder vh) {
		final FavoritesList item = mFavListData.get(position);
		setItemTitle(position, item, vh);
		setImage(position, item, vh);
		setSongCount(vh.mSongsCount, item.songCount, item.cacheCount,
				item.type);
		setItemState(position, item, vh);	
	}
	
	private void setImage(int position, FavoritesList item,final ViewHolder vh) {
		setAlbumImage(item, vh);
	}
	
	private void setAlbumImage(FavoritesList item,final ViewHolder vh) {
		// A null imageuri means no artwork is known, so the default album icon is shown.
		if (item.imageuri == null) {
			vh.mPlayListIcon
			.setImageResource(R.drawable.default_album_list);
		} else {
			// imageuri is split on semicolons into artist, album and track, in that order. For
			// example "A;B;C" gives three parts that serve as the cache key. Fewer than three
			// parts falls back to the default icon.
			final String[] imgpath = item.imageuri.toString().split(";");
			if(imgpath.length >= 3){
				final MusicImageLoader loader = MusicImageLoader.getInstance();
				BaiduMp3MusicFile bmpf = new BaiduMp3MusicFile();
				bmpf.mArtistName = imgpath[0];
				bmpf.mAlbumName = imgpath[1];
				bmpf.mTrackName = imgpath[2];
				// A cached bitmap is shown at once. Otherwise an async load starts, and its
				// callback looks the cache up again with the artist, album and title it reports.
				final Bitmap bitmap = loader.getImageFromCache(imgpath[0],
						imgpath[1], imgpath[2]);
				if (bitmap != null) {
					vh.mPlayListIcon.setImageBitmap(bitmap);
				} else {
					loader.loadImage(bmpf, false, true, false,
							new MusicImageCallback() {
						
						@Override
						public void onImageLoadSuccess(String imgTag,
								String artist, String album, String title,
								String imgPath, Bundle bundle) {
							// On success the bitmap is read back from the cache rather than taken
							// from the callback. A cache miss still falls back to the default
							// icon.
							Bitmap bitmap1 = loader.getImageFromCache(
									artist,album,title);
							if (bitmap1 != null) {
								vh.mPlayListIcon.setImageBitmap(bitmap1);
							} else {
								vh.mPlayListIcon
								.setImageResource(R.drawable.default_album_list);
							}
						}
						
						@Override
						public void onImageLoadFailed(String imgTag,
								String artist, String album, String title,
								String error, Bundle bundle) {
							vh.mPlayListIcon
							.setImageResource(R.drawable.default_album_list);
						}
					});
				}
			} else {
				vh.mPlayListIcon
				.setImageResource(R.drawable.default_album_list);
			}
		}
	}
	
	private void setItemTitle(int position, FavoritesList item, ViewHolder vh) {
		// String.valueOf turns a null title into the text "null" instead of throwing.
		vh.mTitle.setText(String.valueOf(item.title));
	}
	
	private void setSongCount(TextView tv, int countAll, int cdnCount, int type) {
		// Clears any compound drawable left from an earlier bind. Only countAll is used, as the
		// single format argument of the my_fav_total string; cdnCount and type do not change the
		// text.
		tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		tv.setText(String.format(ID2String(R.string.my_fav_total), countAll));
	}

	private void setItemState(int position, FavoritesList item, ViewHolder vh) {
		// Both branches set the visibility and the delete click behaviour, so a recycled row never
		// keeps the state of its previous position.
		if (mCreateEdit) {
			setEditState(vh.mRename, vh.mDelete, item);
		} else {
			setNormalState(vh.mRename, vh.mDelete, item.type);
		}
	}
	
	private void setEditState(ImageView rename, ImageView delete,
			final FavoritesList item) {
		rename.setVisibility(View.VISIBLE);
		delete.setVisibility(View.VISIBLE);
		delete.setImageResource(R.drawable.bt_mymusic_delete_list_bg);

		rename.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is checked again at click time because the listener stays on the row
				// after edit mode ends, until the row is bound again.
				if (mCreateEdit) {
					onRenameAction(item.listid, item.title);
				}
			}
		});
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCreateEdit) {
					onLocalDeleteAction(item.listid, item.title);
				}
			}
		});
	}

	private void setNormalState(ImageView rename, ImageView delete, int type) {
		// In normal mode the rename view is hidden, and the delete view shows a detail icon with
		// its click listener removed.
		rename.setVisibility(View.GONE);
		delete.setVisibility(View.VISIBLE);
		delete.setOnClickListener(null);
		delete.setImageResource(R.drawable.btn_ic_songlist_detail);
	}

	private String ID2String(int res_id) {
		return mContext.getString(res_id);
	}
	
	/**
	 * 本地列表重命名
	 *
	 * @param listId
	 * @param listName
	 */
	private void onRenameAction(int listId, String listName) {
		// The cast requires the adapter's Context to be an Activity; any other Context throws
		// ClassCastException here.
		MusicHomeLocalListHelper helper = new MusicHomeLocalListHelper(
				(Activity) mContext);
		helper.showLocalListRenameDialog(listId, listName, null);
	}
	
	private void onLocalDeleteAction(int listId, String listName) {
		// The confirm screen is an Activity addressed by class. It receives the list type constant
		// and the list id; listName is not passed on.
		Intent intent = new Intent(UIMain.getUIMain(), DeleteConfirmDialog.class);
		intent.putExtra("list_type", TYPE_SELF_CREATE_PLAYLIST);
		intent.putExtra("list_id", listId);
		mContext.startActivity(intent);
	}
	
	 class ViewHolder {
		public View mContent;
		public TextView mTitle;
		public TextView mSongsCount;
		public ImageView mPlayListIcon;
		public ImageView mDelete;
		public ImageView mRename;
	}
	
	/*
	 * 本地列表
	 */
	private boolean isCreateList(int type) {
		return TYPE_SELF_CREATE_PLAYLIST == type;
	}
	
	/**
	 * 播放列表
	 *
	 * @param position
	 *            列表下标
	 */
	private void onLocalListClick(int position) {
		if (!isCreateListEdit()) {
			// Guards against a position captured at bind time when the list has since shrunk.
			if (position < mFavListData.size()) {
				FavoritesList item = mFavListData
						.get(position);
				// The adapter's Context must also implement UIEventCallback for this cast to
				// succeed.
				MusicHomeController.onPlayListItemClick((UIEventCallback) mContext, item.listid,
						item.title);
			}
		}
	}
}
