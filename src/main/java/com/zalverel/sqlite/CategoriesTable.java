/*
 * Stores category rows in TB_Category, keyed by id_category and grouped by the list_type column.
 * Each instance works on the shared ZalverelDB connection, so open must be called before any query
 * and matched by close. insertItem skips ids that are already stored, the list getters turn
 * cursors into Category objects through cursorToObjects, and the single-item getters fall back to
 * an empty Category.
 */
package com.zalverel.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;
import com.zalverel.object.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Category rows keyed by id_category. Reads and writes go through the connection shared by
 * ZalverelDB.
 */
public class CategoriesTable {
    public static final String TABLE_CATEGORIES = "TB_Category";
    public static final String COL_ID = "id";
    /**
     * The NUM_COL_* positions follow the column order of CREATE_TABLE_CATEGORIES in ZalverelDB.
     * Reordering columns there shifts every index-based read.
     */
    public static final int NUM_COL_ID = 0;

    public static final String COL_ID_CATEGORY = "id_category";
    public static final int NUM_COL_ID_CATEGORY = 1;

    public static final String COL_NAME = "name";
    public static final int NUM_COL_NAME = 2;

    public static final String COL_SLUG = "slug";
    public static final int NUM_COL_SLUG = 3;

    public static final String COL_IMAGE_URL = "image_url";
    public static final int NUM_COL_IMAGE_URL = 4;

    public static final String COL_LIST_TYPE = "list_type";
    public static final int NUM_COL_LIST_TYPE = 5;

    private SQLiteDatabase sqlite_db;
    private Context context;

    /**
     * The context is only stored; none of the queries here use it.
     */
    public CategoriesTable(Context pContext) {
        context = pContext;
    }

    public void open() {
        sqlite_db = ZalverelDB.getInstance().openDatabase();
    }

    public void close() {
        ZalverelDB.getInstance().closeDatabase();
    }

    /**
     * The duplicate check looks only at id_category, so a category already stored under one
     * list_type is not added again under another.
     */
    public void insertItem(Category category) {

        if (!checkIfInTable(category)) {
            ContentValues value = new ContentValues();
            value.put(COL_ID_CATEGORY, category.getId());
            value.put(COL_NAME, category.getName());
            value.put(COL_SLUG, category.getSlug());
            value.put(COL_IMAGE_URL, category.getImage_url());
            value.put(COL_LIST_TYPE, category.getList_type());

            sqlite_db.insert(TABLE_CATEGORIES, null, value);
        }

    }

    /**
     * Returns false when the query throws, when the cursor is null, or when reading the count
     * throws, so a failed lookup counts as absent and insertItem goes on to insert.
     */
    public boolean checkIfInTable(Category category) {
        Cursor c_cache = null;
        try {
            c_cache = sqlite_db.rawQuery("SELECT * FROM " + TABLE_CATEGORIES + " WHERE " + COL_ID_CATEGORY + " = ?;", new String[]{String.valueOf(category.getId())});
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        try {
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
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return false;
        }


    }

    /**
     * Returns null, not an empty list, when no row has this list_type, so callers must check for
     * null.
     */
    public List<Category> getWithType(final String pType) {
        Cursor c = sqlite_db.rawQuery("SELECT * FROM " + TABLE_CATEGORIES + " WHERE " + COL_LIST_TYPE + " = ?;", new String[]{pType});
        return cursorToObjects(c);
    }

    /**
     * Same null-on-empty rule as getWithType.
     */
    public List<Category> getAll() {
        Cursor c = sqlite_db.rawQuery("SELECT * FROM " + TABLE_CATEGORIES + ";", null);
        return cursorToObjects(c);
    }

    public Category getCategoryBySlug(String pSlug) {
        // LIKE makes this match case-insensitive for ASCII letters, and any % or _ in the slug
        // acts as a wildcard; only the first matching row is used.
        Cursor c = sqlite_db.rawQuery("SELECT * FROM " + TABLE_CATEGORIES + " WHERE " + COL_SLUG + " like ?;", new String[]{pSlug});
        // Returned unchanged when the cursor is null or no row matches.
        Category category = new Category();

        if (c != null) {
            if (c.moveToFirst()) {
                category = new Category(c);
            }
            c.close();
        }

        return category;

    }

    /**
     * When nothing matches, an empty Category is returned, as getCategoryBySlug does.
     */
    public Category getCategoryById(int id) {
        Cursor c = sqlite_db.rawQuery("SELECT * FROM " + TABLE_CATEGORIES + " WHERE " + COL_ID_CATEGORY + " = ?;", new String[]{String.valueOf(id)});
        Category category = c.moveToFirst() ? new Category(c) : new Category();
        c.close();
        return category;

    }

    /**
     * Takes ownership of the cursor and closes it on both paths. Rows are read in query order, and
     * an empty result gives null.
     */
    private List<Category> cursorToObjects(Cursor cursor) {
        List<Category> list;

        if (cursor.getCount() == 0) {
            list = null;
            cursor.close();
        } else {
            cursor.moveToFirst();
            list = new ArrayList<>();
            while (!cursor.isAfterLast()) {

                list.add(new Category(cursor));
                cursor.moveToNext();
            }

            cursor.close();
        }

        return list;
    }

    /**
     * Returns the count of rows with this list_type, not a boolean; 0 means none are stored.
     * COUNT(*) always yields one row, so moveToFirst succeeds.
     */
    public int checkIfHasData(final String pType) {
        Cursor mCount = sqlite_db.rawQuery("SELECT COUNT(*) FROM " + TABLE_CATEGORIES + " WHERE " + COL_LIST_TYPE + " = ?;", new String[]{pType});
        mCount.moveToFirst();
        int count = mCount.getInt(0);
        mCount.close();

        return count;

    }

    /**
     * Deletes all rows but keeps the table and its schema.
     */
    public void clearTable() {
        sqlite_db.delete(TABLE_CATEGORIES, null, null);
    }

}
