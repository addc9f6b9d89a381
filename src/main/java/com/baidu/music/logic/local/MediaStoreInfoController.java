/*
 * Maps an audio file path to its MediaStore row by querying the DATA column, and turns the row id
 * into a content Uri. getMediaStoreId queries only the external audio table and returns -1 when
 * nothing matches. getUri(String, Context) tries the external table first, only when storage is
 * mounted, and falls back to the internal table. It returns null if neither table holds the path,
 * and every cursor it opens is closed before the method returns.
 */
package com.baidu.music.logic.local;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.baidu.music.common.utils.LogUtil;
import com.ixderex.mp3.oemc.android.TingApplication;

public class MediaStoreInfoController {
	public static long getMediaStoreId(String filepath) {
		// -1 is the result for no match, a null cursor, or a missing _ID column, whose
		// IllegalArgumentException is caught below.
		long mediaId = -1;
		String[] cols = new String[] {
				MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA
		};
		ContentResolver cr = TingApplication.getAppContext().getContentResolver();
		Cursor c = null;
		try {
			String where = MediaStore.Audio.Media.DATA + "=?";
			String[] selectArgs = new String[] { filepath };
			c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					cols, where, selectArgs, MediaStore.Audio.Media.TITLE_KEY);
			if (c != null && c.getCount() != 0) {
				c.moveToFirst();
				int id = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
				mediaId = c.getLong(id);
			} else {
				// Returning from inside try still runs the finally block, so the cursor is closed.
				return mediaId;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			LogUtil.v("getMediaStoreId:" + e.toString());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		LogUtil.v("filepath:" + filepath + " mediaId " + mediaId);
		return mediaId;
	}
	
	/**
	 * Builds the external content Uri by appending /mediaId, so id 42 gives the external audio Uri
	 * followed by /42; the id is not checked, so -1 gives a path ending in /-1.
	 */
	public static Uri getUri (String filepath, long mediaId) {
		StringBuilder builder = new StringBuilder(1024);
		builder.append(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		builder.append('/');
		builder.append(mediaId);
		return Uri.parse(builder.toString());
	}
	
	public static Uri getUri( String filepath, Context mContext ) {
		Uri resultUri = null;

		// 先在 MediaStore.Audio.Media.EXTERNAL_CONTENT_URI 中查找
		Cursor cursor = getMediaRingtones(filepath, mContext );

		// getMediaRingtones returns null when external storage is not mounted, which sends the
		// lookup straight to the internal table.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			StringBuilder builder = new StringBuilder(1024);
			builder.append(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
			builder.append('/');
			builder.append(cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media._ID)));
			// Closed here when a row was found; an empty cursor from either query is closed below.
			cursor.close();

			resultUri = Uri.parse(builder.toString());

		} else {
			if (cursor != null) {
				cursor.close();
			}
			// 在 MediaStore.Audio.Media.INTERNAL_CONTENT_URI 中查找
			cursor = getInternalRingtones(filepath,mContext );
			// The internal Uri is built the same way, but on the INTERNAL_CONTENT_URI base.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				StringBuilder builder = new StringBuilder(1024);
				builder.append(MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
				builder.append('/');
				builder.append(cursor.getString(cursor
						.getColumnIndex(MediaStore.Audio.Media._ID)));
				cursor.close();

				resultUri = Uri.parse(builder.toString());
			} else if (cursor != null) {
				cursor.close();
			}
		}

		return resultUri;
	}

	private static Cursor getInternalRingtones(String filepath,Context mContext) {
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(
					MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
					new String[] {
							MediaStore.Audio.Media._ID,
							MediaStore.Audio.Media.DATA,
							MediaStore.Audio.Media.TITLE_KEY },
					MediaStore.Audio.Media.DATA + "=?",
					new String[] { filepath },
					MediaStore.Audio.Media.TITLE_KEY);
		} catch (Exception e) {
			// Query failures are printed and turned into a null cursor, which getUri treats as no
			// match.
			e.printStackTrace();
		}
		return cursor;
	}

	private static Cursor getMediaRingtones(String filepath,Context mContext) {
		Cursor cursor = null;
		String extStatus = Environment.getExternalStorageState();
		try {
			// Read-only mounted storage is still queried, since the lookup only reads.
			if (extStatus.equals(Environment.MEDIA_MOUNTED)
					|| extStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				cursor = mContext.getContentResolver().query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						new String[] {
								MediaStore.Audio.Media._ID,
								MediaStore.Audio.Media.DATA,
								MediaStore.Audio.Media.TITLE_KEY },
						MediaStore.Audio.Media.DATA + "=?",
						new String[] { filepath },
						MediaStore.Audio.Media.TITLE_KEY);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cursor;
	}
}
