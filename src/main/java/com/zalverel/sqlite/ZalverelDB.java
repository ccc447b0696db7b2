/*
 * Owns the SQLite file behind the table classes and hands out one shared writable connection. Each
 * table class calls getInstance().openDatabase() and later closeDatabase(). A counter means the
 * first open creates the connection and the last close closes it, with every caller in between
 * getting the same object. onCreate builds all nine tables, clearDB drops and rebuilds them, and
 * onUpgrade adds the post_type column to databases older than version 14.
 */
package com.zalverel.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.crashlytics.android.Crashlytics;
import com.zalverel.application.BaseApplication;

import java.util.concurrent.atomic.AtomicInteger;

public class ZalverelDB extends SQLiteOpenHelper {

    private static volatile ZalverelDB sInstance;
    private static SQLiteDatabase mDatabase;

    /**
     * Raising this makes the helper call onUpgrade with the stored older version on the next open.
     */
    private static final int DB_VERSION = 14;
    private static final String DB_NAME = "zalverel.db";

    private static final String CREATE_TABLE_FAVORITES = "CREATE TABLE " + FavoritesTable.TABLE_FAVORITES + " ("
            + FavoritesTable.COL_ID_FAV + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + FavoritesTable.COL_ID_POST + " INTEGER NOT NULL);";

    static final String CREATE_TABLE_POST_OPEN = "CREATE TABLE TB_Post_Open ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "id_post INTEGER, "
            + "timestamp TEXT);";

    /**
     * The post_type column comes from colPostTypeSQL, so fresh installs get the same definition
     * that upgradeVersion14 adds to older databases.
     */
    private static final String CREATE_TABLE_POSTS = "CREATE TABLE TB_post ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "id_post INTEGER, "
            + "title TEXT NOT NULL, "
            + "content TEXT NOT NULL, "
            + "author TEXT, "
            + "permalink TEXT, "
            + "date TEXT, "
            + "images TEXT, "
            + "imagesWidth INTEGER, "
            + "imagesHeight INTEGER, "
            + "sticky INTEGER, "
            + "videos TEXT, "
            + "post_description TEXT, "
            + "categories TEXT, "
            + "comments_count INTEGER, "
            + "lazy TEXT, "
            + "custom1 TEXT, "
            + "excerpt TEXT, "
            + colPostTypeSQL()
            + ");";

    private static final String CREATE_TABLE_CATEGORIES = "CREATE TABLE " + CategoriesTable.TABLE_CATEGORIES + " ("
            + CategoriesTable.COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + CategoriesTable.COL_ID_CATEGORY + " INTEGER, "
            + CategoriesTable.COL_NAME + " TEXT NOT NULL, "
            + CategoriesTable.COL_SLUG + " TEXT, "
            + CategoriesTable.COL_IMAGE_URL + " TEXT, "
            + CategoriesTable.COL_LIST_TYPE + " TEXT);";

    private static final String CREATE_TABLE_PAGES = "CREATE TABLE TB_Page ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "id_page INTEGER, "
            + "link TEXT, "
            + "ml_link TEXT, "
            + "title TEXT NOT NULL, "
            + "ml_image_url TEXT,"
            + "children TEXT,"
            + "list_type TEXT); ";

    static final String CREATE_TABLE_URL_CACHE = "CREATE TABLE TB_UrlCache ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "url TEXT, "
            + "content INTEGER, "
            + "timestamp TEXT);";

    private static final String CREATE_TABLE_CACHE = "CREATE TABLE " + CacheTable.TABLE_CACHE + " ("
            + CacheTable.COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + CacheTable.COL_ID_CACHE + " INTEGER, "
            + CacheTable.COL_CONTENT + " TEXT, "
            + CacheTable.COL_TYPE + " INTEGER );";

    private static final String CREATE_TABLE_URLS = "CREATE TABLE TB_Url ("
            + "url TEXT PRIMARY KEY, "
            + "title TEXT);";

    private static final String CREATE_TABLE_POST_CATEGORIES = "CREATE TABLE TB_Post_Category ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "category_slug TEXT, "
            + "post_id INTEGER); ";

    /**
     * Counts the openDatabase calls not yet matched by closeDatabase, across all table instances.
     */
    private static AtomicInteger mOpenCounter = new AtomicInteger();

    private ZalverelDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Builds the helper lazily from the application context; openDatabase reads sInstance
     * directly, so this has to have run first.
     */
    public static synchronized ZalverelDB getInstance() {
        if (sInstance == null) {
            sInstance = new ZalverelDB(BaseApplication.getContext());
        }
        return sInstance;
    }

    /**
     * Example: two opens raise the counter to 1 and then 2, and only the first one calls
     * getWritableDatabase; both get the same connection. A close brings it back to 1 and leaves it
     * open.
     */
    public synchronized static SQLiteDatabase openDatabase() {
        if (mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            mDatabase = sInstance.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized static void closeDatabase() {
        // Only the close that takes the counter to 0 closes the connection; another open after
        // that reopens it.
        if (mOpenCounter.decrementAndGet() == 0) {
            // Closing database
            mDatabase.close();

        }
    }

    @Override
    public void onCreate(SQLiteDatabase pDatabase) {

        safeExec(pDatabase, CREATE_TABLE_FAVORITES);
        safeExec(pDatabase, CREATE_TABLE_POSTS);
        safeExec(pDatabase, CREATE_TABLE_CATEGORIES);
        safeExec(pDatabase, CREATE_TABLE_PAGES);
        safeExec(pDatabase, CREATE_TABLE_CACHE);
        safeExec(pDatabase, CREATE_TABLE_URL_CACHE);
        safeExec(pDatabase, CREATE_TABLE_POST_OPEN);
        safeExec(pDatabase, CREATE_TABLE_URLS);
        safeExec(pDatabase, CREATE_TABLE_POST_CATEGORIES);

    }

    public void removeTable(SQLiteDatabase pDatabase, String pTable) {
        // IF EXISTS means dropping a table that is not there does not raise an error.
        String sql = "DROP TABLE  IF EXISTS " + pTable + ";";

        safeExec(pDatabase, sql);
    }

    /**
     * Logs the error to Crashlytics and continues instead of throwing; returns whether the
     * statement ran.
     */
    public static boolean safeExec(SQLiteDatabase pDatabase, String sql) {
        try {
            pDatabase.execSQL(sql);
            return true;
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase pDatabase, int oldVersion, int newVersion) {
        // Any database below version 14 gets the column; future version steps would need their own
        // checks here.
        if (oldVersion < 14) {
            upgradeVersion14(pDatabase);
        }
    }

    /**
     * Takes its own counted reference and releases it at the end, so the connection is closed
     * afterwards unless another holder is still open. Drops all nine tables and recreates them
     * with the same statements as onCreate, leaving them empty.
     */
    public void clearDB() {
        SQLiteDatabase db = openDatabase();

        removeTable(db, FavoritesTable.TABLE_FAVORITES);
        removeTable(db, "TB_post");
        removeTable(db, CategoriesTable.TABLE_CATEGORIES);
        removeTable(db, "TB_Page");
        removeTable(db, CacheTable.TABLE_CACHE);
        removeTable(db, "TB_UrlCache");
        removeTable(db, "TB_Post_Open");
        removeTable(db, "TB_Url");
        removeTable(db, "TB_Post_Category");

        safeExec(db, CREATE_TABLE_FAVORITES);
        safeExec(db, CREATE_TABLE_POSTS);
        safeExec(db, CREATE_TABLE_CATEGORIES);
        safeExec(db, CREATE_TABLE_PAGES);
        safeExec(db, CREATE_TABLE_CACHE);
        safeExec(db, CREATE_TABLE_URL_CACHE);
        safeExec(db, CREATE_TABLE_POST_OPEN);
        safeExec(db, CREATE_TABLE_URLS);
        safeExec(db, CREATE_TABLE_POST_CATEGORIES);
        closeDatabase();
    }

    private static String colPostTypeSQL() {
        return "post_type TEXT ";
    }

    private void upgradeVersion14(SQLiteDatabase db) {
        String newColumn = colPostTypeSQL();

        // Uses execSQL directly rather than safeExec, so a failure here is thrown out of onUpgrade
        // instead of being logged.
        db.execSQL("ALTER TABLE TB_post ADD COLUMN " + newColumn);
    }
}
