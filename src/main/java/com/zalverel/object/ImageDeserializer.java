package com.zalverel.object;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalverel.utils.SettingsUtils;

import java.lang.reflect.Type;

/**
 * Reads one image size, either {"url", "width", "height"} (numbers or numeric strings) or a bare
 * URL. Relative URLs are made absolute; a size without URL reads as null.
 */
public class ImageDeserializer implements JsonDeserializer<Image.ImageStructure> {

    @Override
    public Image.ImageStructure deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json.isJsonPrimitive()) {
            return structure(json.getAsString(), 0, 0);
        }
        if (!json.isJsonObject()) {
            return null;
        }
        JsonObject object = json.getAsJsonObject();
        JsonElement url = object.get("url");
        return structure(url != null && url.isJsonPrimitive() ? url.getAsString() : null,
                number(object, "width"), number(object, "height"));
    }

    /**
     * Prefixes a site-relative URL ("/images/..") with SettingsUtils.getRootUrl().
     */
    public static String absoluteUrl(String url) {
        return url != null && url.startsWith("/") ? SettingsUtils.getRootUrl() + url : url;
    }

    private static Image.ImageStructure structure(String url, int width, int height) {
        return url == null || url.isEmpty() ? null : new Image.ImageStructure(absoluteUrl(url), width, height);
    }

    private static int number(JsonObject object, String key) {
        try {
            return object.get(key).getAsInt();
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
