package com.zalverel.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalverel.object.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu pages keyed by id_page. Each page is stored with its children (as JSON in "children"), and
 * each child also gets a row of its own, so getById finds child pages too.
 */
public class PagesTable {
	static final String TABLE_PAGES = "TB_Page";

	private SQLiteDatabase sqlite_db;

	public PagesTable(Context pContext) {
	}

	public void open() {
		sqlite_db = ZalverelDB.getInstance().openDatabase();
	}

	public void close() {
		ZalverelDB.getInstance().closeDatabase();
	}

	/**
	 * Replaces the stored rows of the page and of each of its descendants.
	 */
	public void insertItem(Page page) {
		sqlite_db.delete(TABLE_PAGES, "id_page = ?", new String[]{String.valueOf(page.id)});
		ContentValues values = new ContentValues();
		values.put("id_page", page.id);
		values.put("link", page.getLink());
		values.put("ml_link", page.getMl_link());
		values.put("title", page.getTitle() != null ? page.getTitle() : "");
		values.put("ml_image_url", page.getImage_url());
		values.put("children", page.getChildren());
		values.put("list_type", page.getList_type());
		sqlite_db.insert(TABLE_PAGES, null, values);

		for (Page child : page.list_children) {
			insertItem(child);
		}
	}

	/**
	 * Returns null when no page has that id.
	 */
	public Page getById(int id_page) {
		Cursor c = sqlite_db.rawQuery("SELECT * FROM " + TABLE_PAGES + " WHERE id_page = ?;", new String[]{String.valueOf(id_page)});
		Page page = c.moveToFirst() ? new Page(c) : null;
		c.close();
		return page;
	}

	/**
	 * Every stored page, children included; empty, never null, when there are none.
	 */
	public List<Page> getAll() {
		Cursor c = sqlite_db.rawQuery("SELECT * FROM " + TABLE_PAGES + ";", null);
		List<Page> list = new ArrayList<>();
		while (c.moveToNext()) {
			list.add(new Page(c));
		}
		c.close();
		return list;
	}
}
