/*
 * Confirmation dialog for deleting a playlist. It reads the list type and id from the extra bundle
 * and shows the delete-cached-songs checkbox row only for lists whose type is not 101. Commit
 * deletes a type-101 list through the content resolver, or any other list through
 * FavoriteController, then closes at once.
 */
package com.baidu.music.ui.home;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.widget.MusicActivityDialog;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.favorites.FavoriteController;
import com.ixderex.mp3.oemc.android.R;

public class DeleteConfirmDialog extends MusicActivityDialog {

	public static final String LIST_TYPE = "list_type";
	public static final String LIST_ID = "list_id";
	public static final int TYPE_NO_LIST = -1;
	/**
	 * Both stay TYPE_NO_LIST when no bundle arrives. A bundle without the keys yields 0 from
	 * getInt.
	 */
	public int mListID = TYPE_NO_LIST;
	public int mListType = TYPE_NO_LIST;
	private FavoriteController mFavController;

	@Override
	protected void handleExtraBundle(Bundle bundle) {
		if (bundle != null) {
			mListType = bundle.getInt(LIST_TYPE);
			mListID = bundle.getInt(LIST_ID);
		}
	}

	@Override
	protected void setViewText() {
		mTitleTextView.setText("删除歌单");
		mContentTextView.setText("确定要删除此歌单么");
		mCommitTextView.setText("确定");
		mCancelTextView.setText("取消");
		mDeletetext.setText("同时删除已缓存歌曲");
		// 101: 本地歌单
		if (mListType != 101) {
			deletefilecheckLayout.setVisibility(View.VISIBLE);
		} else {
			deletefilecheckLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void setClickListener() {

		// 删除缓存音乐多选框点击操作
		deletefilecheckLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCheckBoxView.setChecked(!mCheckBoxView.isChecked());

			}
		});

		// 确定删除按钮点击操作
		mCommitTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mListType == 101) {
					onDeleteLocalList();
				} else {
					onDeleteOnlineList();
				}
				// finish runs right after the deletion is started, without waiting for the online
				// listener's result.
				finish();
			}
		});

		// 取消按钮点击操作
		mCancelTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	/**
	 * Deletes the playlist row whose _id equals mListID. A thrown exception leaves count at 0, so
	 * neither an error nor zero matched rows shows a toast.
	 */
	private void onDeleteLocalList() {
		Uri uri = TingMp3DB.PlaylistColumns.getContentUri();
		String where_str = "_id =? ";
		String[] where = new String[] { String.valueOf(mListID) };

		int count = 0;
		try {
			count = mContext.getContentResolver().delete(uri, where_str, where);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (count > 0) {
			MusicUtils.showToast(mContext, R.string.delete_sucess);
		}
	}

	private void onDeleteOnlineList() {
		mFavController = new FavoriteController(this);

		// The checkbox state decides whether cached songs are removed along with the online list.
		boolean delete_cache = mCheckBoxView.isChecked();
		mFavController.deleteList(mListType, mListID, delete_cache, new FavoriteController.OnDeleteFavoritesListListener() {
			@Override
			public void onDeleteSuccess(int type, int listid) {
				// Listener callbacks are posted with runOnUiThread before a toast is shown.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(DeleteConfirmDialog.this, "删除成功", Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void onError(final int errorCode) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Error code 10002 gets its own message, and every other code shows the
						// generic failure text.
						if (errorCode == 10002) {
							Toast.makeText(DeleteConfirmDialog.this, "网络错误", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(DeleteConfirmDialog.this, "删除失败", Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
	}

}
