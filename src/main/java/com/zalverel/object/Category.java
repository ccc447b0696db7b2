/*
 * A Category is built from a stored row or from menu JSON. Only the row gives list_type; otherwise
 * it stays null until setList_type is called.
 */
package com.zalverel.object;

import android.database.Cursor;

import com.zalverel.sqlite.CategoriesTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category of the menu ("categories" of the menu endpoint), stored in TB_Category.
 */
public class Category {

    public static class CATEGORY_FIELDS {
        /**
         * list_type of the categories that come from the app menu.
         */
        public static final String LIST_TYPE_MENU = "menu";
    }

    private int id;
    private String name = "";
    private String slug = "";
    private String image_url = "";
    private String list_type;

    public Category() {
    }

    /**
     * Columns are read by CategoriesTable's index constants, so the cursor must carry that table's
     * full column layout.
     */
    public Category(Cursor cursor) {
        id = cursor.getInt(CategoriesTable.NUM_COL_ID_CATEGORY);
        name = cursor.getString(CategoriesTable.NUM_COL_NAME);
        slug = cursor.getString(CategoriesTable.NUM_COL_SLUG);
        image_url = cursor.getString(CategoriesTable.NUM_COL_IMAGE_URL);
        list_type = cursor.getString(CategoriesTable.NUM_COL_LIST_TYPE);
    }

    /**
     * A missing or non-numeric id, or a missing name, throws JSONException. A missing slug or
     * image_url becomes an empty string through optString. An image_url such as "/img/a.png" gets
     * SettingsUtils.getRootUrl() prefixed by absoluteUrl.
     */
    public Category(JSONObject json) throws JSONException {
        id = json.getInt("id");
        name = json.getString("name");
        slug = json.optString("slug");
        image_url = ImageDeserializer.absoluteUrl(json.optString("image_url"));
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getList_type() {
        return list_type;
    }

    public void setList_type(String list_type) {
        this.list_type = list_type;
    }
}
