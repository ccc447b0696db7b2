package com.zalverel.object;

import android.text.TextUtils;

import com.zalverel.utils.SettingsUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates of posts as the site sends them and as the "datetime" date type shows them.
 */
public class WordpressDate {

    /**
     * Format of the API's "date" and of TB_post.date.
     */
    public static final String DB_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static WordpressDate instance;

    public static synchronized WordpressDate getInstance() {
        if (instance == null) {
            instance = new WordpressDate();
        }
        return instance;
    }

    /**
     * The site's zone from the "timezone" setting ("UTC", "UTC+2", "Europe/Berlin"), else the
     * device's.
     */
    public static TimeZone getSiteTimeZone() {
        String zone = SettingsUtils.getTimeZone();
        return TextUtils.isEmpty(zone) ? TimeZone.getDefault() : TimeZone.getTimeZone(zone.replace("UTC", "GMT"));
    }

    /**
     * Reads a stored list date (device zone); null when it is empty or does not parse.
     */
    public Date toDate(String date) {
        try {
            return new SimpleDateFormat(DB_FORMAT).parse(date);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Formats a stored list date with the "dateformat" setting (a SimpleDateFormat pattern) in the
     * site's zone; a missing or invalid pattern gives the locale's medium date and short time.
     */
    public String parse(String date) {
        Date parsed = toDate(date);
        if (parsed == null) {
            return date;
        }
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        try {
            if (!TextUtils.isEmpty(SettingsUtils.getDateFormat())) {
                format = new SimpleDateFormat(SettingsUtils.getDateFormat());
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        format.setTimeZone(getSiteTimeZone());
        return format.format(parsed);
    }
}
