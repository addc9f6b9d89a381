/*
 * Handles download broadcasts from the notification area. Two actions cancel the notification
 * whose id comes in the "notify_id" extra. A third marks a finished download row as hidden in the
 * download table, and any other action is ignored.
 */
package com.baidu.music.logic.download;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.database.TingMp3DB;

/**
 * （通知栏操作的）下载相关的广播接收类
 */
public class DownloadReceiver extends BroadcastReceiver {

	/**
	 * 接收广播
	 *
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		LogUtil.d("DownloadReceiver", "+++onReceive,action:" + action);

		if (action.equals("com.baidu.mp3.android.provider.download.DOWNLOAD_LIST")) {
			// 下载列表action，收起消息
			NotificationManager notMgr = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notMgr != null) {
				// With no extra, the default -1 is passed to cancel.
				notMgr.cancel(intent.getIntExtra("notify_id", -1));
			}
		} else if (action.equals("com.baidu.mp3.android.provider.download.DOWNLOAD_OPEN")) {
			// 下载完成后点击消息，收起消息
			NotificationManager notMgr = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notMgr != null) {
				notMgr.cancel(intent.getIntExtra("notify_id", -1));
			}
		} else if (action.equals("com.baidu.mp3.android.provider.download.DOWNLOAD_HIDE")) {
			// 下载完成消息消失，变成隐藏的
			long id = intent.getIntExtra("notify_id", -1);

			LogUtil.d("DownloadReceiver", "+++hide action,id:");

			if (id >= 0) {
				final String[] projection = new String[] {
						"_id",
						"visibility",
						"status" };

				StringBuilder mCurrentWhere = new StringBuilder();
				mCurrentWhere.append("_id")
						.append(" = ").append(id);
				// Selects the row whose _id equals the extra; the update below reuses the same
				// where clause.
				Cursor cursor = context.getContentResolver().query(
						TingMp3DB.DownloadItemColumns.getContentUri(), projection,
						mCurrentWhere.toString(), null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int status = cursor.getInt(cursor
								.getColumnIndexOrThrow("status"));
						int vis = cursor.getInt(cursor
								.getColumnIndexOrThrow("visibility"));
						// Only a row in a completed status that is still visible (1) is changed,
						// to visibility 0; other rows are left as they are.
						if (DownloadHelper.isStatusCompleted(status)
								&& vis == 1) {
							// 如果是下载完成状态，修改“可见性”为隐藏

							// 修改可见性
							ContentValues values = new ContentValues();
							values.put(
									"visibility",
									Integer.valueOf(0));
							context.getContentResolver().update(
									TingMp3DB.DownloadItemColumns.getContentUri(), values,
									mCurrentWhere.toString(), null);
						}
					}

					// Closed whether or not a row was found.
					cursor.close();
				}
			}
		}
	}
}
