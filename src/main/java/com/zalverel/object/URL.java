package com.zalverel.object;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A custom link of the menu ("urls" of the menu endpoint).
 */
public class URL {

    private final String url;
    private final String title;

    public URL(JSONObject json) throws JSONException {
        url = json.getString("url");
        title = json.optString("title");
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
