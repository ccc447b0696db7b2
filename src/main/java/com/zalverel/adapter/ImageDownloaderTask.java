/*
 * Works out the real image size for list posts that have none recorded and saves it to PostsTable.
 * doInBackground walks the dataset and, for each post whose width and height are both 0 and whose
 * image URL is non-empty, makes a relative URL absolute and asks Glide for the bitmap at its
 * original size. When a bitmap arrives, the listener writes its width and height to the database
 * row for that post id.
 */
package com.zalverel.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zalverel.object.PostListItem;
import com.zalverel.sqlite.PostsTable;
import com.zalverel.utils.SettingsUtils;

import java.util.List;

class ImageDownloaderTask extends AsyncTask <Void, Void, Void> {
    private List<PostListItem> mDataset;
    private RequestManager mGlide;
    private Context context;
    public ImageDownloaderTask(Context context, List<PostListItem> dataset, RequestManager glide) {
        this.mDataset = dataset;
        this.context = context;
        this.mGlide = glide;
    }
    @Override
    protected Void doInBackground(Void... args) {

        for (int i = 0; i<mDataset.size(); i++) {
            final PostListItem post = mDataset.get(i);
            if (post != null) {
                // Only posts with both dimensions 0 are fetched; a post with just one dimension
                // set is skipped.
                if ((post.image_height == 0)&&(post.image_width == 0)) {
                    if (!TextUtils.isEmpty(post.image_url)) {
                        if (post.image_url.startsWith("/")) {
                            // Changes the shared item itself, so a path like "/img/a.jpg" becomes
                            // the root URL followed by "/img/a.jpg" for every later user of the
                            // list.
                            post.image_url = SettingsUtils.getRootUrl() + post.image_url;
                        }
                        mGlide.load(post.image_url)
                                .asBitmap()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .listener(new RequestListener<String, Bitmap>() {
                                    @Override
                                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                        // Returning false lets Glide handle the failure as usual;
                                        // the post keeps its zero size.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        if (resource != null) {
                                            PostsTable postsTable = new PostsTable(context);
                                            postsTable.open();
                                            // Only the database row is updated; the in-memory post
                                            // keeps width and height 0.
                                            postsTable.updateImageSize(post.id, resource.getWidth(), resource.getHeight());
                                            postsTable.close();
                                        }
                                        return false;
                                    }
                                }).into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                    }
                }
            }

            // Cancellation is checked after each post, so requests already made still complete and
            // may write sizes.
            if (isCancelled()) {
                break;
            }
        }
        return null;
    }
}
