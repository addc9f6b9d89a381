package com.baidu.music.common.share;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of the bound share sites: table website, one row per site name with the user
 * name (column userid), the access token and the secret.
 */
public class WebsiteOpenHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "website.db";
	private static final int DATABASE_VERSION = 1;

	public WebsiteOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS website (name TEXT, userid TEXT, token TEXT, secret TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS website");
		onCreate(db);
	}

}
