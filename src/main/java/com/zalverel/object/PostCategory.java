package com.zalverel.object;

import android.database.Cursor;

import com.google.gson.annotations.SerializedName;
import com.zalverel.sqlite.PostsCategoriesTable;

/**
 * A category of a post: an element of the post's "categories" ({"id", "name", "slug"}) or a
 * TB_Post_Category row, which keeps the slug only.
 */
public class PostCategory {

    @SerializedName("id")
    public int category_id;
    public String name;
    private String slug;

    public PostCategory(String slug) {
        this.slug = slug;
    }

    public PostCategory(Cursor cursor) {
        slug = cursor.getString(PostsCategoriesTable.NUM_CATEGORY_SLUG);
    }

    public String getSlug() {
        return slug;
    }
}
