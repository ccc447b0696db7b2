package com.zalverel.network;

/**
 * Answer of a raw /posts request; the "link" is the JSON body.
 */
public class PermalinkResult {

    private final boolean success;
    private final String link;

    public PermalinkResult(boolean success, String link) {
        this.success = success;
        this.link = link;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getLink() {
        return link;
    }
}
