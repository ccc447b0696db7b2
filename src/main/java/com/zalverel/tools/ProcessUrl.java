/*
 * Resolves a link off the main thread. It checks the URL's content type, wraps PDFs in the Google
 * Docs viewer, drops other application types, and otherwise asks ZalverelAPI whether the URL is a
 * permalink on the site. onPostExecute passes the result to the OnProcessUrlFinished callback, and
 * mUrlStart keeps the original URL so the callback can tell whether it changed.
 */
package com.zalverel.tools;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.zalverel.activity.CategoryActivity;
import com.zalverel.network.ZalverelAPI;
import com.zalverel.utils.SettingsUtils;

public class ProcessUrl extends AsyncTask<String, String, String> {
    private ZalverelAPI api = new ZalverelAPI();
    private Context mContext;
    private OnProcessUrlFinished onProcessUrlFinished;
    private String mUrlStart;

    public ProcessUrl(Context context, OnProcessUrlFinished onProcessUrlFinished) {
        mContext = context;
        this.onProcessUrlFinished = onProcessUrlFinished;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            String url = params[0];
            mUrlStart = url;
            String contentType = api.getContentType(url);
            // Only application types are rewritten: application/pdf becomes a viewer URL and any
            // other application type yields null, so text/html or a null type passes through
            // unchanged.
            if (contentType != null && contentType.startsWith("application")) {
                if (contentType.startsWith("application/pdf")) {
                    url = "http://docs.google.com/gview?embedded=true&url=" + url;
                } else {
                    url = null;
                }
            }

            // try connect to API by this url
            if (url != null && url.equals(mUrlStart)) {
                ZalverelAPI.permalinkResponse permalink = api.getPostFromUrlRetrofit(url, true, 0);
                // not found
                if (permalink == null) return mUrlStart;

                String contentUrl = SettingsUtils.getRootUrl().replace("http://", "").replace("https://", "").replace("www.", "").replace("//", "");
                String returnedUrl = "";
                if (permalink.type != null && permalink.type.equals("page")) {
                    returnedUrl = contentUrl + "/?page_id=" + permalink.ID;
                } else if (permalink.posts != null && permalink.posts.size() > 1) {
                    // More than one post opens a listing: the JSON goes through a static field,
                    // CategoryActivity starts, and null reaches onPostExecute.
                    CategoryActivity.EXTRA_CONTENT_VALUE = permalink.result.toString();
                    Intent intent = new Intent(mContext, CategoryActivity.class);
                    intent.putExtra(CategoryActivity.EXTRA_CONTENT, true);
                    mContext.startActivity(intent);
                    return null;
                } else {
                    if (permalink.ID > 0) {
                        returnedUrl = contentUrl + "/?p=" + permalink.ID;
                    }
                }

                // A post with no positive ID leaves returnedUrl empty, so the original URL is
                // returned.
                if (!returnedUrl.isEmpty()) {
                    url = returnedUrl;
                }
            }
            return url;
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String url) {
        if (url != null && onProcessUrlFinished != null) {
            // isNotParsed is true when the URL came back unchanged; a PDF or resolved permalink
            // gives false.
            onProcessUrlFinished.onProcessUrlFinish(url.equals(mUrlStart), url, true);
        } else if (onProcessUrlFinished != null) {
            // Reached after the category launch, a non-PDF application type or a caught exception.
            onProcessUrlFinished.onProcessUrlFinish(false, url, false);
        }
    }

    public interface OnProcessUrlFinished {
        void onProcessUrlFinish(boolean isNotParsed, String url, boolean isOpened);

    }

}
