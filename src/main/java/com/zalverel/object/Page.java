package com.zalverel.object;

import android.database.Cursor;

import com.zalverel.network.ZalverelAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the menu ("pages" of the menu endpoint) with its child pages, stored in TB_Page.
 */
public class Page {

    public static class POST_FIELDS {
        /**
         * list_type of the pages that come from the app menu.
         */
        public static final String LIST_TYPE_MENU = "menu";
    }

    public int id;
    public List<Page> list_children = new ArrayList<>();
    private String title;
    private String link;
    private String ml_link;
    private String image_url;
    /**
     * The "children" array as JSON text, kept so that TB_Page can store the children with the page.
     */
    private String children = "[]";
    private String list_type;

    public Page(JSONObject json) throws JSONException {
        id = json.getInt("id");
        title = json.optString("title");
        link = json.optString("link");
        ml_link = json.optString("ml_link");
        image_url = ImageDeserializer.absoluteUrl(json.optString("image_url"));
        JSONArray array = json.optJSONArray(ZalverelAPI.JSON_FIELDS.CHILDREN);
        if (array != null) {
            setChildren(array);
        }
    }

    /**
     * Reads a TB_Page row: id, id_page, link, ml_link, title, ml_image_url, children, list_type.
     */
    public Page(Cursor cursor) {
        id = cursor.getInt(1);
        link = cursor.getString(2);
        ml_link = cursor.getString(3);
        title = cursor.getString(4);
        image_url = cursor.getString(5);
        list_type = cursor.getString(7);
        try {
            setChildren(new JSONArray(cursor.getString(6)));
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void setChildren(JSONArray array) throws JSONException {
        children = array.toString();
        for (int i = 0; i < array.length(); i++) {
            list_children.add(new Page(array.getJSONObject(i)));
        }
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getMl_link() {
        return ml_link;
    }

    public String getImage_url() {
        return image_url;
    }

    /**
     * The child pages as the JSON text of the menu's "children" array.
     */
    public String getChildren() {
        return children;
    }

    public String getList_type() {
        return list_type;
    }

    public void setList_type(String list_type) {
        this.list_type = list_type;
    }
}
