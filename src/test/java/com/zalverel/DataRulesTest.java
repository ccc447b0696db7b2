/*
 * Checks rules that the data layer keeps, under Robolectric so that app preferences exist. It
 * covers how ZalverelAPI splits a query string and still fetches URLs whose query it cannot split,
 * how its Gson adapters read numbers, and how dates are read in the site's zone and shown by the
 * settings' pattern. The date test writes the timezone and dateformat settings before anything
 * reads a date, since the results depend on both.
 */
package com.zalverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.zalverel.network.ZalverelAPI;
import com.zalverel.object.DateDeserializer;
import com.zalverel.object.Post;
import com.zalverel.object.WordpressDate;
import com.zalverel.utils.SettingsUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/** The rules the data classes and ZalverelAPI carry: query maps, lenient numbers, dates. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
    @Rule
    public final AppRunner app = new AppRunner();

    @Test
    public void queryMapsKeepTheLastValueAndDropTextAfterASecondEquals() {
        // Post_id appears twice and the later 7 replaces 5. In a=1=2 only the text between the
        // first and second '=' is kept, giving 1, and three distinct keys remain.
        Map<String, String> map = ZalverelAPI.getQueryMap("post_id=5&fullcontent=true&post_id=7&a=1=2");
        assertEquals("7", map.get("post_id"));
        assertEquals("true", map.get("fullcontent"));
        assertEquals("1", map.get("a"));
        assertEquals(3, map.size());
        try {
            // A part with no '=' has no value to index, so the split throws instead of storing an
            // empty value.
            ZalverelAPI.getQueryMap("post_id");
            fail("a part without '=' is refused");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void aUrlWhoseQueryHasAPartWithoutEqualsIsFetchedFromItsOwnAddress() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        ZalverelAPI api = new ZalverelAPI();
        // A query such as ?preview would make getQueryMap throw, yet these fetches succeed, so the
        // URL is requested as written; an empty value after lang= is accepted too.
        String version = api.getUrlContent("https://localhost:8443/ml-api/v2/version?preview");
        assertTrue(version, version.contains("\"version\""));
        assertTrue(api.getUrlContent("https://localhost:8443/about/?preview&lang=").contains("We are a small club"));
    }

    @Test
    public void numbersAreReadFromNumbersOrStringsAndAnEmptyStringIsZero() throws Exception {
        ZalverelAPI api = new ZalverelAPI();
        // Both adapters are inner classes, so each needs a ZalverelAPI instance to be created
        // from.
        TypeAdapter<Number> integers = api.new IntegerTypeAdapter();
        TypeAdapter<Double> doubles = api.new DoubleTypeAdapter();
        assertEquals(5, read(integers, "5"));
        assertEquals(5, read(integers, "\"5\""));
        // An empty string reads as zero, while JSON null stays null.
        assertEquals(0, read(integers, "\"\""));
        assertNull(read(integers, "null"));
        assertEquals(2.5, read(doubles, "\"2.5\""), 0);
        assertEquals(0.0, read(doubles, "\"\""), 0);
        // A decimal inside a string is refused by the integer adapter, just as a word is.
        for (String bad : new String[]{"\"5.0\"", "\"five\""}) {
            try {
                read(integers, bad);
                fail(bad);
            } catch (JsonSyntaxException expected) {
                // getPostsResult counts exactly this as an answer without posts
                assertTrue(expected.getCause() instanceof NumberFormatException);
            }
        }
    }

    @Test
    public void datesAreReadInTheSitesZoneAndShownAsTheSettingsSay() throws Exception {
        SettingsUtils.getSettingsPreference(AppRunner.app()).edit()
                .putString("timezone", "UTC+2").putString("dateformat", "d MMM yyyy, HH:mm").commit();
        // The site zone is UTC+2, so 09:30 site time is 07:30 in UTC; a null context is enough for
        // this deserializer.
        Date date = new DateDeserializer().deserialize(new JsonPrimitive("2026-12-01 09:30:00"), Date.class, null);
        SimpleDateFormat utc = new SimpleDateFormat(WordpressDate.DB_FORMAT);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("2026-12-01 07:30:00", utc.format(date));
        // Text that is not in the database format gives null rather than an exception.
        assertNull(new DateDeserializer().deserialize(new JsonPrimitive("yesterday"), Date.class, null));

        // a list date is stored in the device's zone and shown in the site's, by its pattern
        String stored = new SimpleDateFormat(WordpressDate.DB_FORMAT).format(date);
        assertEquals("1 Dec 2026, 09:30", WordpressDate.getInstance().parse(stored));
        // A dateformat that is not a usable pattern still yields a date with the year, and a
        // string that cannot be parsed comes back unchanged.
        SettingsUtils.getSettingsPreference(AppRunner.app()).edit().putString("dateformat", "no pattern here").commit();
        assertTrue(WordpressDate.getInstance().parse(stored).contains("2026"));
        assertEquals("garbled", WordpressDate.getInstance().parse("garbled"));

        // other date types show the time since the post
        String hourAgo = new SimpleDateFormat(WordpressDate.DB_FORMAT).format(new Date(System.currentTimeMillis() - 3600_000));
        assertEquals("1 hour ago", Post.setDateString(hourAgo));
    }

    private static <T> T read(TypeAdapter<T> adapter, String json) throws Exception {
        // Reads a single JSON value from text through the adapter alone, with no Gson instance
        // around it.
        return adapter.read(new JsonReader(new StringReader(json)));
    }
}
