package com.zalverel.object;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializer;
import com.google.gson.annotations.SerializedName;
import com.zalverel.sqlite.PostsTable;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A post (or page) of the site: an element of the "posts" array of the plugin API, read by Gson,
 * or a TB_post row.
 */
public class Post {

    public int id;
    public String type;
    public String title;
    public String url;
    public String content;
    public String author;
    public Date date;
    /**
     * Boxed so that ZalverelAPI's lenient adapter reads "" or "2" as well as 2.
     */
    public Integer comments_count = 0;
    public String custom1;
    public String excerpt;
    public boolean sticky;
    @SerializedName("categories")
    public List<PostCategory> list_categories;
    @SerializedName("images")
    public List<Image> list_images;
    @SerializedName("videos")
    public List<Video> list_videos;

    public Post() {
    }

    /**
     * Fills this post from one element of a "posts" array, with the keys and adapters that
     * ZalverelAPI's Gson uses, so both ways of reading give the same post.
     */
    public Post(JSONObject json) {
        new GsonBuilder()
                .registerTypeAdapter(Post.class, (InstanceCreator<Post>) t -> this)
                .registerTypeHierarchyAdapter(Date.class, new DateDeserializer())
                .registerTypeHierarchyAdapter(Image.ImageStructure.class, new ImageDeserializer())
                .registerTypeHierarchyAdapter(Video.class, new VideoDeserializer())
                .registerTypeAdapter(Integer.class, (JsonDeserializer<Integer>) (element, t, context) ->
                        element.getAsString().isEmpty() ? 0 : Integer.valueOf(element.getAsString()))
                .create().fromJson(json.toString(), Post.class);
    }

    /**
     * Reads a TB_post row; the stored list image becomes the post's only image, in every size.
     */
    public Post(Cursor cursor, Context context) {
        id = cursor.getInt(PostsTable.NUM_COL_ID_POST);
        title = cursor.getString(PostsTable.NUM_COL_TITLE);
        content = cursor.getString(PostsTable.NUM_COL_CONTENT);
        author = cursor.getString(PostsTable.NUM_COL_AUTHOR);
        url = cursor.getString(PostsTable.NUM_COL_PERMALINK);
        date = WordpressDate.getInstance().toDate(cursor.getString(PostsTable.NUM_COL_DATE));
        String imageUrl = cursor.getString(PostsTable.NUM_COL_IMAGES);
        if (!TextUtils.isEmpty(imageUrl)) {
            list_images = new ArrayList<>();
            list_images.add(new Image(new Image.ImageStructure(imageUrl,
                    cursor.getInt(PostsTable.NUM_COL_IMAGES_WIDTH), cursor.getInt(PostsTable.NUM_COL_IMAGES_HEIGHT))));
        }
        sticky = cursor.getInt(PostsTable.NUM_COL_STICKY) == 1;
        comments_count = cursor.getInt(PostsTable.NUM_COL_COMMENTS_COUNT);
        custom1 = cursor.getString(PostsTable.NUM_COL_CUSTOM1);
        excerpt = cursor.getString(PostsTable.NUM_COL_EXCERPT);
        type = cursor.getString(PostsTable.NUM_COL_TYPE);
    }

    /**
     * Formats a list date ("yyyy-MM-dd HH:mm:ss") relative to now, e.g. "3 hours ago"; used for
     * every date type other than "datetime".
     */
    public static String setDateString(String date) {
        Date parsed = WordpressDate.getInstance().toDate(date);
        if (parsed == null) {
            return date;
        }
        return DateUtils.getRelativeTimeSpanString(parsed.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title != null ? title : "";
    }

    public String getContent() {
        return content != null ? content : "";
    }

    public String getAuthor() {
        return author != null ? author : "";
    }

    public String getURL() {
        return url;
    }

    public Date getDate() {
        return date;
    }

    public int getComments_count() {
        return comments_count != null ? comments_count : 0;
    }

    public String getCustom1() {
        return custom1;
    }

    public String getExcerpt() {
        return excerpt;
    }

    public List<Image> getList_images() {
        return list_images;
    }

    public boolean isPostType() {
        return "post".equals(type);
    }
}
