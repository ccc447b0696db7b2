/*
 * Gson adapter that turns the API's date strings into Date values.
 */
package com.zalverel.object;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads the API's "yyyy-MM-dd HH:mm:ss" dates, which are in the site's zone; null when unreadable.
 */
public class DateDeserializer implements JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // A new format is made on each call because SimpleDateFormat is not thread-safe. The site
        // zone is also read on each call, so a changed timezone setting applies to later posts.
        SimpleDateFormat format = new SimpleDateFormat(WordpressDate.DB_FORMAT);
        format.setTimeZone(WordpressDate.getSiteTimeZone());
        try {
            return format.parse(json.getAsString());
        } catch (ParseException | RuntimeException e) {
            return null;
        }
    }
}
