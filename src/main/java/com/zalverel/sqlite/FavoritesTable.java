/*
 * Keeps the ids of favourite posts in TB_Favorite on the connection shared through ZalverelDB;
 * open must be called first and matched by close. insertFav adds a row without checking for an
 * existing one, so the same post can be stored twice, and removeFav deletes every row with that
 * post id. getAllFav reads all ids in query order, and checkIfFavoriteInTable tests whether any
 * row has the given id.
 */
package com.zalverel.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FavoritesTable {

    static final String TABLE_FAVORITES = "TB_Favorite";
    static final String COL_ID_FAV = "id";
    static final String COL_ID_POST = "id_post";
    /**
     * Position of id_post in CREATE_TABLE_FAVORITES (id, then id_post); changing the column order
     * there changes what this reads.
     */
    private static final int NUM_COL_ID_POST = 1;

    private SQLiteDatabase mSQLiteDB;

    public void open() {
        //we get the instance of the database
        mSQLiteDB = ZalverelDB.getInstance().openDatabase();
    }

    public void close() {
        ZalverelDB.getInstance().closeDatabase();
    }

    public void insertFav(final int postId) {
        ContentValues values = new ContentValues();
        values.put(COL_ID_POST, postId);

        mSQLiteDB.insert(TABLE_FAVORITES, null, values);
    }

    public void removeFav(int postId) {
        mSQLiteDB.delete(TABLE_FAVORITES, COL_ID_POST + " = " + postId, null);
    }

    /**
     * Returns null when the query throws IllegalStateException or the table is empty.
     */
    public List<Integer> getAllFav() {
        Cursor c;
        try {
           c = mSQLiteDB.rawQuery("SELECT * FROM " + TABLE_FAVORITES + ";", null);
        }catch (IllegalStateException e){
            e.printStackTrace();
            return null;
        }

        return cursorToObjects(c);
    }

    private List<Integer> cursorToObjects(Cursor cursor) {
        List<Integer> list;
        // An already closed cursor is handled like an empty one.
        if (cursor.isClosed() || cursor.getCount() == 0) {
            list = null;
            cursor.close();
        } else {
            cursor.moveToFirst();
            list = new ArrayList<>();
            while (!cursor.isAfterLast()) {
                list.add(cursor.getInt(NUM_COL_ID_POST));
                cursor.moveToNext();
            }

            cursor.close();
        }

        return list;
    }

    /**
     * postId must not be null, because toString is called on it.
     */
    public boolean checkIfFavoriteInTable(Integer postId) {
        String query = "SELECT * FROM " + TABLE_FAVORITES + " WHERE " + COL_ID_POST + " = " + postId.toString() + ";";

        Cursor c_cache = null;
        try {
            c_cache = mSQLiteDB.rawQuery(query, null);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        if (c_cache != null) {
            if (c_cache.getCount() > 0) {
                c_cache.close();
                return true;
            } else {
                c_cache.close();
                return false;
            }
        } else {
            return false;
        }

    }

}
