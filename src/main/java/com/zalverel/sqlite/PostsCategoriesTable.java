/*
 * Links posts to category slugs in a join table and reads posts, post ids or list items back by
 * slug, joining against the posts table that PostsTable writes. open must run before any other
 * method, since each one uses the database handle it stores. The list readers build SQL text, run
 * it on that handle and pass the cursor to a PostsTable row converter. They return null rather
 * than an empty list when nothing matches, and they log exceptions to Crashlytics instead of
 * throwing, returning null there too. insertItem adds a link only when checkIfInTable finds none.
 */
package com.zalverel.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;
import com.zalverel.object.Post;
import com.zalverel.object.PostCategory;
import com.zalverel.object.PostListItem;

import java.util.ArrayList;
import java.util.List;

public class PostsCategoriesTable{
	public static final String TABLE_POSTS_CATEGORIES = "TB_Post_Category";
    public static final String TABLE_CATEGORy = "TB_Category";

	/**
	 * The NUM_ constants give each column's position: id first, slug second, post id third.
	 */
	public static final String COL_ID = "_id";
	public static final int NUM_ID = 0;
	public static final String COL_CATEGORY_SLUG = "category_slug";
	public static final int NUM_CATEGORY_SLUG = 1;
	public static final String COL_POST_ID = "post_id";
	public static final int NUM_POST_ID = 2;

	/**
	 * Passed to each PostsTable created here so its converters can build Post objects.
	 */
	private Context context;

	// DB
	private SQLiteDatabase sqlite_db;

	public PostsCategoriesTable(Context context) {
		this.context = context;
	}

	/**
	 * Borrows the shared database from ZalverelDB. Each open here is paired with close, as
	 * insertPost does.
	 */
	public void open(){
		sqlite_db = ZalverelDB.getInstance().openDatabase();
	}

	public void close(){
		ZalverelDB.getInstance().closeDatabase();
	}

	/**
	 * A pair that is already stored is skipped. If the check's query fails it reports false, so
	 * the insert is still tried, and an insert failure is logged rather than thrown.
	 */
	public void insertItem(String category_slug, int post_id){

		if(!checkIfInTable(category_slug, post_id)) {

			ContentValues values = new ContentValues();
			values.put(COL_CATEGORY_SLUG, category_slug);
			values.put(COL_POST_ID, post_id);
            try {
                sqlite_db.insert(TABLE_POSTS_CATEGORIES, null, values);
            }catch (Exception e){
                Crashlytics.logException(e);
                e.printStackTrace();
            }
		}
	}

	/**
	 * The post id is an int, so putting it in the text cannot break the statement, and the slug
	 * goes in as a bound argument. Any matching row gives true; a failed query or a cursor error
	 * gives false.
	 */
	public boolean checkIfInTable(String category_slug, int post_id){

		final String sql = "SELECT * FROM " + TABLE_POSTS_CATEGORIES
				+ " WHERE " + COL_POST_ID + " = " + post_id + " AND " + COL_CATEGORY_SLUG + " = ?;";

        Cursor c = null;

        try {
            c = sqlite_db.rawQuery(sql, new String[]{category_slug});
        }catch (Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
        }

		if(c != null) {
            try {
                if (c.getCount() > 0) {
                    c.close();
                    return true;
                } else {
                    c.close();
                }
            }catch (Exception e){
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }

		return false;
	}

    /**
     * Returns one PostCategory per stored link for the post, or null when it has none or the query
     * fails. cursorToObjects closes the cursor itself, and the finally block closes it again on
     * every path.
     */
    public List<PostCategory> getForPostId(int post_id){
        Cursor c = null;

        try {
            String sql = "SELECT * FROM " + TABLE_POSTS_CATEGORIES + " WHERE " + COL_POST_ID + " = ?;";
            c = sqlite_db.rawQuery(sql, new String[]{String.valueOf(post_id)});

            return cursorToObjects(c);

        }catch (Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
        }finally{
            if(c != null)
                c.close();
        }

        return null;
    }

	/**
	 * Pages 15 posts at a time, in the order they were stored under the slug. A null offset means
	 * the first page; for example, offset 30 returns rows 31 to 45. A null or empty category_slug
	 * lists all posts. Returns null for no rows or on error.
	 */
	public List<Post> getPostsForCategoryId(String category_slug, Integer offset){

        // Used only for its cursorToObjets converter. It is never opened here, so it reads nothing
        // from the database.
        PostsTable postsTable = new PostsTable(context);
        Cursor cursor = null;

        try{
            String selectQuery = "";
            String[] selectionArgs = null;
            // A null offset becomes 0, which gives the first page.
            int skip = (offset != null) ? offset : 0;

            if(category_slug != null && !category_slug.isEmpty()){
                selectQuery += "SELECT DISTINCT TB_Post.* FROM " + TABLE_POSTS_CATEGORIES
                        + " INNER JOIN " + PostsTable.TABLE_POSTS
                        + " ON " + PostsTable.TABLE_POSTS + "." + PostsTable.COL_ID_POST + " = " + TABLE_POSTS_CATEGORIES + "." + "post_id"
                        + " WHERE " + TABLE_POSTS_CATEGORIES + "." + COL_CATEGORY_SLUG + " = ?";
                // skip is an int, so concatenating it keeps the statement well formed. The links
                // keep the order the posts were stored under the slug in; TB_post rows get a new id
                // each time a post is stored again.
                selectQuery += " ORDER BY " + TABLE_POSTS_CATEGORIES + "." + COL_ID + " ASC LIMIT 15 OFFSET " + skip;
                selectionArgs = new String[]{category_slug};
            }
            else{
                // Without a slug, DISTINCT * compares whole rows, so it drops only rows identical
                // in every column, and pages follow the local id.
                selectQuery = "SELECT DISTINCT * FROM " + PostsTable.TABLE_POSTS + " ORDER BY " + PostsTable.COL_ID + " ASC LIMIT 15 OFFSET " + skip;
            }
            cursor = sqlite_db.rawQuery(selectQuery, selectionArgs);

            return postsTable.cursorToObjets(cursor, context);
        }catch (Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
        }finally{
            if(cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * With a slug, ids come in the order they were stored under it; without one, by local id
     * descending. Returns null for no rows or on error.
     */
    public List<Integer> getPostIdsForCategorySlug(String category_slug){

        // Used only for cursorToInts, which reads the first column of each row.
        PostsTable postsTable = new PostsTable(context);
        Cursor cursor = null;

        try{
            String selectQuery = "";
            String[] selectionArgs = null;

            if(category_slug != null && !category_slug.isEmpty()){
                selectQuery += "SELECT DISTINCT TB_Post." + PostsTable.COL_ID_POST + " FROM " + TABLE_POSTS_CATEGORIES
                        + " INNER JOIN " + PostsTable.TABLE_POSTS
                        + " ON " +  PostsTable.TABLE_POSTS + "." + PostsTable.COL_ID_POST + " = " + TABLE_POSTS_CATEGORIES + "." + "post_id"
                        + " WHERE " + TABLE_POSTS_CATEGORIES + "." + COL_CATEGORY_SLUG + " = ?";
                selectQuery += " ORDER BY " + TABLE_POSTS_CATEGORIES + "." + COL_ID + " ASC";
                selectionArgs = new String[]{category_slug};
            } else{
                // Here the newest stored rows come first, the reverse of the slug branch.
                selectQuery = "SELECT DISTINCT " + PostsTable.COL_ID_POST + " FROM " + PostsTable.TABLE_POSTS + " ORDER BY " + PostsTable.COL_ID + " DESC";
            }
            cursor = sqlite_db.rawQuery(selectQuery, selectionArgs);

            return postsTable.cursorToInts(cursor);
        }catch (Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
        }finally{
            if(cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Builds the rows for a post list: posts with a higher sticky value come first, then the
     * newest date first within each group. Only the columns PostListItem needs are selected, and
     * without a slug every stored post is listed. Returns null for no rows or on error.
     */
    public List<PostListItem> getPostsForFragmentCategorySlug(String category_slug){
        PostsTable postsTable = new PostsTable(context);
        Cursor cursor = null;

        try{
            String selectQuery = "";
            String[] selectionArgs = null;

            if (category_slug != null && !category_slug.isEmpty()) {
                selectQuery =  "SELECT DISTINCT id_post, title, comments_count,  custom1, excerpt, date, images, imagesWidth, imagesHeight, sticky FROM TB_Post_Category"
                        + " INNER JOIN TB_post"
                        + " ON TB_post.id_post = TB_Post_Category.post_id"
                        + " WHERE TB_Post_Category.category_slug = ?";
                // The date column holds yyyy-MM-dd HH:mm:ss text, so sorting it as text also sorts
                // it by time.
                selectQuery += " ORDER BY sticky DESC, " + PostsTable.TABLE_POSTS + "." + PostsTable.COL_DATE + " DESC";
                selectionArgs = new String[]{category_slug};
            } else{
                selectQuery = " SELECT DISTINCT id_post, title, comments_count,  custom1, excerpt, date, images, imagesWidth, imagesHeight, sticky FROM TB_post ORDER BY sticky DESC, date DESC";
            }
            cursor = sqlite_db.rawQuery(selectQuery, selectionArgs);

            return postsTable.createPostListItem(cursor);
        }catch (Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
        }finally{
            if(cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Turns each row, from the first to the last, into a PostCategory. An empty cursor gives null,
     * not an empty list, and the cursor is closed in both cases.
     */
    private List<PostCategory> cursorToObjects(Cursor cursor){
        if(cursor.getCount() == 0){
            cursor.close();
            return null;
        }

        cursor.moveToFirst();

        List<PostCategory> list = new ArrayList<PostCategory>();

        while(!cursor.isAfterLast()){

            PostCategory object = new PostCategory(cursor);
            list.add(object);
            cursor.moveToNext();
        }

        cursor.close();

        return list;
    }

    /**
     * Deletes every link but leaves the posts table untouched. An exception from delete reaches
     * the caller.
     */
    public void clearTable(){
        sqlite_db.delete(TABLE_POSTS_CATEGORIES, null, null);
    }
}
