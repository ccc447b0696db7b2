package com.zalverel.object;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * Reads a video as {"url": ...} or as a bare URL; relative URLs are made absolute.
 */
public class VideoDeserializer implements JsonDeserializer<Video> {

    @Override
    public Video deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonElement url = json.isJsonObject() ? json.getAsJsonObject().get("url") : json;
        if (url == null || !url.isJsonPrimitive() || url.getAsString().isEmpty()) {
            return null;
        }
        return new Video(ImageDeserializer.absoluteUrl(url.getAsString()));
    }
}
