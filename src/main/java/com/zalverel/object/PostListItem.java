package com.zalverel.object;

import android.database.Cursor;
import android.text.TextUtils;

import java.text.SimpleDateFormat;

/**
 * Row of a post list: the columns id_post, title, comments_count, custom1, excerpt, date, images,
 * imagesWidth, imagesHeight (in that order) or the same values taken from a Post.
 */
public class PostListItem {

    public int id;
    public String title;
    public int comments_count;
    public String custom1;
    public String excerpt;
    /**
     * "yyyy-MM-dd HH:mm:ss" in the device's zone, as PostsTable stores it; null when unknown.
     */
    public String date;
    public String image_url;
    public int image_width;
    public int image_height;

    public PostListItem(Cursor cursor) {
        id = cursor.getInt(0);
        title = cursor.getString(1);
        comments_count = cursor.getInt(2);
        custom1 = cursor.getString(3);
        excerpt = cursor.getString(4);
        date = TextUtils.isEmpty(cursor.getString(5)) ? null : cursor.getString(5);
        image_url = cursor.getString(6);
        image_width = cursor.getInt(7);
        image_height = cursor.getInt(8);
    }

    /**
     * Picks the image the way PostsTable.insertPost does: the first image's medium-large size,
     * else its largest thumbnail.
     */
    public PostListItem(Post post) {
        id = post.getId();
        title = post.getTitle();
        comments_count = post.getComments_count();
        custom1 = post.getCustom1();
        excerpt = post.getExcerpt();
        date = post.getDate() != null ? new SimpleDateFormat(WordpressDate.DB_FORMAT).format(post.getDate()) : null;
        if (post.getList_images() != null && !post.getList_images().isEmpty() && post.getList_images().get(0) != null) {
            Image image = post.getList_images().get(0);
            Image.ImageStructure best = image.getMediumLarge() != null ? image.getMediumLarge() : image.getLargestThumb();
            if (best != null) {
                image_url = best.url;
                image_width = best.width;
                image_height = best.height;
            }
        }
    }
}
