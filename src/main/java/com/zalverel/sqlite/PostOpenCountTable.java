/*
 * Records each time a post is opened as a timestamped row and reports how many opens fall in the
 * last day, the last 7 days and the last 30 days. open must run before insertItem or getOpenCount,
 * since both use the database handle it stores, and close hands the database back to ZalverelDB.
 * getOpenCount creates the table itself when its query fails.
 */
package com.zalverel.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PostOpenCountTable
{
	static final String TABLE_POST_OPEN = "TB_Post_Open";

	static final String COL_ID = "id";
	static final String COL_ID_POST = "id_post";
	static final String COL_DATETIME = "timestamp";

	private SQLiteDatabase SQLiteDB;

	/**
	 * Holds the three window counts. Each count stays 0 unless getOpenCount reads a row, so
	 * callers get zeros rather than null when nothing could be read.
	 */
	public class PostCount {
		private int day, week, month=0;

		void setDay(int day)
		{
			this.day = day;
		}

		public int getDay()
		{
			return day;
		}

		void setWeek(int week)
		{
			this.week = week;
		}

		public int getWeek()
		{
			return week;
		}

		void setMonth(int month)
		{
			this.month = month;
		}

		public int getMonth()
		{
			return month;
		}
	}

	public void open(){

		SQLiteDB = ZalverelDB.getInstance().openDatabase();
	}

	public void close(){

		ZalverelDB.getInstance().closeDatabase();
	}

	/**
	 * Each call adds a new row, so opening the same post twice counts twice in every window.
	 */
	public void insertItem(int post_id){

		Date date = new Date();

		// stored in the same UTC format as SQLite's DATETIME() so the range queries compare correctly
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));

		ContentValues values = new ContentValues();
		values.put(COL_ID_POST, post_id);
        values.put(COL_DATETIME, format.format(date) );
		SQLiteDB.insert(TABLE_POST_OPEN, null, values);
	}

    public PostCount getOpenCount(){
        Cursor c = null;

        // Each subquery counts rows newer than its own cut-off, so one result row carries all
        // three counts and the windows nest: an open stored 3 days ago counts toward week and
        // month but not day. The comparison is between text values, which follows time order
        // because both sides use the yyyy-MM-dd HH:mm:ss layout.
        final String sql = "SELECT\n" +
                "(SELECT COUNT(*) FROM TB_Post_Open WHERE timestamp > DATETIME('now', '-1 day')) day,\n" +
                "(SELECT COUNT(*) FROM TB_Post_Open WHERE timestamp > DATETIME('now', '-7 day')) week,\n" +
                "(SELECT COUNT(*) FROM TB_Post_Open WHERE timestamp > DATETIME('now', '-30 day')) month;";
        try{
            c = SQLiteDB.rawQuery(sql, null);
        }catch (Exception e){
            // A failing query is taken to mean the table does not exist yet. It is created and the
            // whole query is run again; if the table cannot be created (it exists, or the database
            // is closed), all counts are 0.
            e.printStackTrace();
            final String createTable = "CREATE TABLE "
                    + TABLE_POST_OPEN + " ("
                    + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_ID_POST + " INTEGER, "
                    + COL_DATETIME + " TEXT"
                    + ");";
            if (!ZalverelDB.safeExec( SQLiteDB, createTable )) return new PostCount();
            return getOpenCount();
        }

        if(c != null) {
            // This query yields a single row. If it yields none, or moveToFirst fails, the caller
            // gets a PostCount with every count at 0.
            if (c.getCount() > 0) {
                PostCount pc = new PostCount();
                try {
                    if (c.moveToFirst()) {
                        pc.setDay(c.getInt(c.getColumnIndex("day")));
                        pc.setWeek(c.getInt(c.getColumnIndex("week")));
                        pc.setMonth(c.getInt(c.getColumnIndex("month")));
                    }
                }catch (CursorIndexOutOfBoundsException e){
                    e.printStackTrace();
                }

                c.close();

                return pc;
            } else {
                c.close();
            }
        }

        return new PostCount();
    }
}
