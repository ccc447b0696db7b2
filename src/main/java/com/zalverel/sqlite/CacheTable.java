/*
 * Caches one string of content per (type, cacheID) pair in TB_Cache, using the connection shared
 * through ZalverelDB. open must be called before any read or write and matched by close.
 * insertItemWithCheck deletes any matching row before inserting, so writes through it keep at most
 * one row per pair. getContent reads the content column of the first matching row.
 */
package com.zalverel.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;

public class CacheTable {

    static final String TABLE_CACHE = "TB_Cache";
    static final String COL_ID = "id";
    static final String COL_ID_CACHE = "id_cache";
    static final String COL_CONTENT = "content";
    static final String COL_TYPE = "type";

    /**
     * Stored in the type column; together with id_cache it forms the lookup key for every query in
     * this class.
     */
    public static final int HomepageType = 0;
    public static final int PageType = 1;
    public static final int PostType = 2;
    public static final int CategoryType = 4;
    public static final int CustomLinkType = 5;
    public static final int FavoritesType = 6;
    public static final int SectionsType = 7;

    private SQLiteDatabase sqlite_db;

    /**
     * Each open must be matched by one close, because ZalverelDB reference-counts the shared
     * connection.
     */
    public void open() {
        //we get the instance of the database
        sqlite_db = ZalverelDB.getInstance().openDatabase();
    }

    public void close() {
        ZalverelDB.getInstance().closeDatabase();
    }

    /**
     * Returns null when the query fails, when no row matches, or when reading the column throws;
     * otherwise it returns the first match.
     */
    public String getContent(int type, final int cacheID) {

        String content = null;

        Cursor c_cache = null;
        try {
            // Both values are passed as bound arguments in the same type-then-id order as the
            // placeholders.
            c_cache = sqlite_db.rawQuery("SELECT * FROM " + TABLE_CACHE + " WHERE " + COL_TYPE + " = ? AND " + COL_ID_CACHE + " = ?;", new String[]{String.valueOf(type), String.valueOf(cacheID)});
        }catch(Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        if (c_cache != null) {
            try {
                if (c_cache.moveToFirst()) {

                    content = c_cache.getString(c_cache.getColumnIndex(COL_CONTENT));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            c_cache.close();
        }
        return content;
    }

    /**
     * Delete-then-insert keeps a single row per (type, cacheID); calling insertItem alone would
     * add a duplicate that getContent would never reach past the first match.
     */
    public void insertItemWithCheck(int type, final int cacheID, String content) {

        if (checkIfInTable(type, cacheID))
            removeItem(type, cacheID);

        insertItem(type, cacheID, content);
    }

    private void insertItem(int type, final int cacheID, String content) {
        ContentValues values = new ContentValues();
        values.put(COL_ID_CACHE, cacheID);
        values.put(COL_CONTENT, content);
        values.put(COL_TYPE, type);

        sqlite_db.insert(TABLE_CACHE, null, values);
    }

    private void removeItem(int type, final int cacheID) {
        sqlite_db.delete(TABLE_CACHE, COL_TYPE + " = ? AND " + COL_ID_CACHE + " = ?", new String[]{String.valueOf(type), String.valueOf(cacheID)});
    }

    /**
     * Returns true if one or more rows match the pair.
     */
    private boolean checkIfInTable(int type, final int cacheID) {
        Cursor c_cache = null;
        try {
            c_cache = sqlite_db.rawQuery("SELECT * FROM " + TABLE_CACHE + " WHERE " + COL_TYPE + " = ? AND " + COL_ID_CACHE + " = ?;", new String[]{String.valueOf(type), String.valueOf(cacheID)});
        } catch(Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
        }
            try{
                // When the query threw, c_cache is still null here; the resulting
                // NullPointerException is caught below and treated as not present.
                if (c_cache.getCount() > 0) {
                    c_cache.close();
                    return true;
                } else {
                    c_cache.close();
                    return false;
                }
            }catch(NullPointerException e){
                e.printStackTrace();
                return false;
            }


    }
}
