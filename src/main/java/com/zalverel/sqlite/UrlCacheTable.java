package com.zalverel.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Caches the content of visited URLs, one row per URL.
 */
public class UrlCacheTable {
	static final String TABLE_URL_CACHE = "TB_UrlCache";

	private SQLiteDatabase sqlite_db;

	public void open() {
		sqlite_db = ZalverelDB.getInstance().openDatabase();
	}

	public void close() {
		ZalverelDB.getInstance().closeDatabase();
	}

	/**
	 * Replaces the row of that url, if any, with the new content and the current time.
	 */
	public void insertItemWithCheck(String url, String content) {
		sqlite_db.delete(TABLE_URL_CACHE, "url = ?", new String[]{url});
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("content", content);
		values.put("timestamp", String.valueOf(System.currentTimeMillis()));
		sqlite_db.insert(TABLE_URL_CACHE, null, values);
	}

	/**
	 * Returns null when nothing is cached for that url.
	 */
	public String getContent(String url) {
		Cursor c = sqlite_db.rawQuery("SELECT content FROM " + TABLE_URL_CACHE + " WHERE url = ?;", new String[]{url});
		String content = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return content;
	}
}
