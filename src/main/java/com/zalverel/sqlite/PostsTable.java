/*
 * Stores posts in a local table and reads them back as Post or PostListItem objects, and also
 * serves as the cursor converter for PostsCategoriesTable. open must run first, because it borrows
 * the shared database from ZalverelDB and reads the list_format preference. insertPostWithCheck is
 * the write path: it deletes any row with the same post id, then insertPost records the category
 * link through a separate PostsCategoriesTable and inserts the row. Dates are written as
 * yyyy-MM-dd HH:mm:ss text, and the date ordering in the list queries depends on that.
 */
package com.zalverel.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.Image;
import com.zalverel.object.Post;
import com.zalverel.object.PostListItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PostsTable {

	public static final String TABLE_POSTS = "TB_post";
	public static final String COL_ID = "id";
	public static final String COL_ID_POST = "id_post";
	public static final String COL_TITLE = "title";
	public static final String COL_CONTENT = "content";
	public static final String COL_AUTHOR = "author";
	public static final String COL_DATE = "date";
	public static final String COL_PERMALINK = "permalink";
	public static final String COL_IMAGES = "images";
	public static final String COL_IMAGES_WIDTH = "imagesWidth";
	public static final String COL_IMAGES_HEIGHT = "imagesHeight";
	public static final String COL_VIDEOS = "videos";
	public static final String COL_CATEGORIES = "categories";
	public static final String COL_POST_DESCRIPTION = "post_description";
	public static final String COL_COMMENTS_COUNT = "comments_count";
	public static final String COL_CUSTOM1 = "custom1";
	public static final String COL_LAZY = "lazy";
	public static final String COL_EXCERPT = "excerpt";
	public static final String COL_STICKY = "sticky";
    public static final String COL_POST_TYPE = "post_type";

	/**
	 * These positions put permalink at 5 before date at 6, and sticky at 10, unlike the order of
	 * the name constants above.
	 */
	public static final int NUM_COL_ID = 0;
	public static final int NUM_COL_ID_POST = 1;
	public static final int NUM_COL_TITLE = 2;
	public static final int NUM_COL_CONTENT = 3;
	public static final int NUM_COL_AUTHOR = 4;
	public static final int NUM_COL_PERMALINK = 5;
	public static final int NUM_COL_DATE = 6;
	public static final int NUM_COL_IMAGES = 7;
	public static final int NUM_COL_IMAGES_WIDTH = 8;
	public static final int NUM_COL_IMAGES_HEIGHT = 9;
	public static final int NUM_COL_STICKY = 10;
	public static final int NUM_COL_VIDEOS = 11;
	public static final int NUM_COL_POST_DESCRIPTION = 12;
	public static final int NUM_COL_CATEGORIES = 13;
	public static final int NUM_COL_COMMENTS_COUNT = 14;
	public static final int NUM_COL_LAZY = 15;
	public static final int NUM_COL_CUSTOM1 = 16;
	public static final int NUM_COL_EXCERPT = 17;
    public static final int NUM_COL_TYPE = 18;

	private Context context;

	private ZalverelDB zalverelDB;

	// DB
	private SQLiteDatabase sqlite_db;

	/**
	 * Set by open from the list_format preference. It is true only when the value is "extended",
	 * which is also the default when the key is absent.
	 */
	private boolean showExtended = false;

	public PostsTable(Context context) {
		this.context = context;
	}

	public void open(){
		
		ZalverelDB.getInstance();
		sqlite_db = ZalverelDB.openDatabase();
		
		//Check the Preference to display image
		SharedPreferences settings = BaseApplication.getContext().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);

		String appSetting = settings.getString("list_format", "extended");
		showExtended = appSetting.equals("extended");
	}

	public void close(){
		ZalverelDB.getInstance();
		ZalverelDB.closeDatabase();
	}

	public SQLiteDatabase getDB(){
		return sqlite_db;
	}

	/**
	 * A stored post is replaced rather than updated in place. Every row with its id is deleted,
	 * then the post is written again with its current values, and its category link is added if it
	 * is new.
	 */
	public synchronized void insertPostWithCheck(Post post, String category_slug) {

		// always update
		if(checkIfInTable(post)) {

			removePost(post.getId());
		}

		insertPost(post, category_slug);
	}

	/**
	 * The row converters share one pattern. Zero rows give null rather than an empty list, each
	 * row from the first to the last becomes one object, and the cursor is closed before
	 * returning.
	 */
	List<PostListItem> createPostListItem(Cursor cursor){
		if(cursor.getCount() == 0){
			cursor.close();
			return null;
		}

		cursor.moveToFirst();

		List<PostListItem> list = new ArrayList<PostListItem>();

		while(!cursor.isAfterLast()){

			PostListItem object = new PostListItem(cursor);
			list.add(object);
			cursor.moveToNext();
		}

		cursor.close();

		return list;
	}

	/**
	 * Reads only column 0, so the query must select the id first.
	 */
	List<Integer> cursorToInts(Cursor cursor){
		if(cursor.getCount() == 0){
			cursor.close();
			return null;
		}

		cursor.moveToFirst();

		List<Integer> list = new ArrayList<Integer>();

		while(!cursor.isAfterLast()){

			Integer id = cursor.getInt(0);
			list.add(id);
			cursor.moveToNext();
		}

		cursor.close();

		return list;
	}

	List<Post> cursorToObjets(Cursor cursor, Context context){
		if(cursor.getCount() == 0){
			cursor.close();
			return null;
		}

		cursor.moveToFirst();

		List<Post> list = new ArrayList<Post>();

		while(!cursor.isAfterLast()){

			Post object = new Post(cursor, context);
			list.add(object);
			cursor.moveToNext();
		}

		cursor.close();

		return list;
	}

	/**
	 * Builds the IN list from the ids' printed form, so [3, 7, 12] becomes 3, 7, 12. GROUP BY
	 * id_post keeps one row per post, and the newest date comes first. Returns null when none are
	 * stored or on error.
	 */
	public List<PostListItem> getFavoritePosts(List<Integer> ids) {
		String sql = "SELECT id_post, title, comments_count,  custom1, excerpt, date, images, imagesWidth, imagesHeight, sticky";
		sql       +=  " FROM " + PostsTable.TABLE_POSTS;
		sql       +=  " WHERE id_post IN (" + removeBrackets(ids.toString()) + ")";
		sql       +=  " GROUP BY id_post ORDER BY " + PostsTable.COL_DATE + " DESC;";

		Cursor c = null;

		try {
			c = sqlite_db.rawQuery(sql, null);
			return createPostListItem(c);

		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		} finally {

			if (c != null)
				c.close();

		}

		return null;
	}

	/**
	 * Takes the first row stored for the id. Any exception, including one thrown while building
	 * the Post, is logged and null is returned.
	 */
	public Post getPostsById(int id_post){
		Cursor c = null;
		try {
			String sql = "SELECT * FROM " + TABLE_POSTS + " WHERE " + COL_ID_POST + " = ?;";
			c = sqlite_db.rawQuery(sql, new String[]{String.valueOf(id_post)});

			c.moveToFirst();
			Post object = new Post(c, context);

			c.close();

			return object;

		}catch (Exception e){
			Crashlytics.logException(e);
			e.printStackTrace();
			if (c != null)
				c.close();
		}

		return null;
	}

	/**
	 *  clears TB_post table
	 */
	public void clearTable(){
        try {
            sqlite_db.delete(TABLE_POSTS, null, null);
        }catch (IllegalStateException e){
			Crashlytics.logException(e);
			e.printStackTrace();
		}
    }

	/**
	 * Deletes every post whose id is not in the list; for [4, 9], only the rows for posts 4 and 9
	 * remain.
	 */
	public void clearExceptFavorites(List<Integer> list) {
		String listString = removeBrackets(list.toString());
		sqlite_db.delete(PostsTable.TABLE_POSTS, PostsTable.COL_ID_POST +  " NOT IN ("+listString+") ", null);
	}

	public void updateImageSize(int postId, int width, int height) {
		ContentValues cv=new ContentValues();

		cv.put(PostsTable.COL_IMAGES_HEIGHT, height);
		cv.put(PostsTable.COL_IMAGES_WIDTH, width);

		// Changes every row with that post id, or none when the post is not stored.
		sqlite_db.update(PostsTable.TABLE_POSTS,cv,  PostsTable.COL_ID_POST + "=?",new String[] {Integer.toString(postId)});
	}

	/**
	 * Returns true when at least one row has the post's id, and false when the query fails.
	 */
	public boolean checkIfInTable(Post post) {
		Cursor c = null;

		try {
			String sql = "SELECT * FROM " + TABLE_POSTS + " WHERE " + COL_ID_POST + " = ?;";
			c = sqlite_db.rawQuery(sql, new String[] { String.valueOf(post.getId()) });
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}

		if (c != null && c.getCount() > 0) {
			c.close();
			return true;
		}

		try {
			c.close();
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}

		return false;
	}

	private void insertPost(Post post, String category_slug) {
		ContentValues values = new ContentValues();
		values.put(COL_ID_POST, post.getId());
		values.put(COL_TITLE, post.getTitle());
		values.put(COL_CONTENT, post.getContent());
		values.put(COL_AUTHOR, post.getAuthor().toString());
		values.put(COL_PERMALINK, post.getURL());
		values.put(COL_VIDEOS, "");
		values.put(COL_CATEGORIES, "");
		values.put(COL_COMMENTS_COUNT, post.getComments_count());
		values.put(COL_CUSTOM1, post.getCustom1());
		values.put(COL_EXCERPT, post.getExcerpt());
		values.put(COL_STICKY, post.sticky);
        values.put(COL_POST_TYPE, post.type);
		// images handling
		List<Image> list = post.getList_images();
		if (list != null && !list.isEmpty()) {
			Image image = list.get(0);
			if (image != null) {
				Image.ImageStructure bestImage = null;
				if(showExtended) {
					bestImage = image.getMediumLarge();
				} else {
					bestImage = image.getMediumLarge();
				}
				// if no image use large thumbs as a last try
				if(bestImage == null) {
					bestImage = image.getLargestThumb();
				}
				if (bestImage != null) {
					values.put(COL_IMAGES, bestImage.url);
					values.put(COL_IMAGES_HEIGHT, bestImage.height);
					values.put(COL_IMAGES_WIDTH, bestImage.width);
				}
			}
		}

		Date post_date = post.getDate();
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// A post without a date gets an empty string, which sorts before any date text, so it
		// comes last in the date-descending lists.
		values.put(COL_DATE, post_date != null ? df.format(post_date) : "");

		// The category link is inserted before the post row, through its own open and close pair.
		// A null slug stores the post with no link.
		if (category_slug != null) {
			PostsCategoriesTable postsCategoriesTable = new PostsCategoriesTable(context);
			postsCategoriesTable.open();
			postsCategoriesTable.insertItem(category_slug, post.getId());
			postsCategoriesTable.close();
		}

		try {
			sqlite_db.insert(TABLE_POSTS, null, values);
		}catch (Exception e){
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Returns the number of rows deleted, or 0 when delete throws. The id is an int, so building
	 * the clause from it keeps the clause well formed.
	 */
	public int removePost(int postid) {
		try {
			return sqlite_db.delete(TABLE_POSTS, COL_ID_POST + " = " + postid, null);
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Drops the first and last characters, turning a List's printed [1, 2] into 1, 2.
	 */
	private String removeBrackets(String string) {
		return string.substring(1, string.length() - 1);
	}

}
