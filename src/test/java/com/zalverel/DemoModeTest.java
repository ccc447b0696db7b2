/*
 * Exercises demo mode: a shake on the article screen opens an address dialog, and a valid site
 * address makes the app restart on that site. The tests add a fake accelerometer, shake it through
 * Robolectric's sensor shadow, fill in the dialog found by the listener's tag, then read the alert
 * shown or the stored preferences. Extra sites are a SiteServer on edited site data and a bare
 * HTTP server on the loopback address, each stopped in a finally block. launchWithAccelerometer
 * must run before shake, because it sets the sensor that shake sends events from.
 */
package com.zalverel;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.dialog.ShakeSensorDialogFragment;
import com.zalverel.listener.ShakeSensorListener;
import com.zalverel.sqlite.ZalverelDB;
import com.zalverel.utils.Utils;
import com.vrfitness.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import site.SiteServer;

/** Demo mode, a shake and another site's address; and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {
    @Rule
    public final AppRunner app = new AppRunner();

    @Test
    public void aShakeAndAnotherSitesAddressRestartTheAppOnThatSite() throws Exception {
        // The other site's data has category tabs turned off, and every post title gets a Harbour
        // prefix, so its home screen can be told from the first site's.
        File other = AppRunner.siteWith(settings -> settings.addProperty("horizontal_navigation_enabled", false));
        File postsFile = new File(other, "posts.json");
        JsonArray posts = new JsonParser().parse(new String(Files.readAllBytes(postsFile.toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
        for (JsonElement post : posts) {
            JsonObject p = post.getAsJsonObject();
            p.addProperty("title", "Harbour " + p.get("title").getAsString());
        }
        Files.write(postsFile.toPath(), posts.toString().getBytes(StandardCharsets.UTF_8));
        // The second site answers on its own port while the first keeps the default one.
        SiteServer otherSite = SiteServer.start(other, 8444);
        try {
            AppRunner.startSite(AppRunner.SITE_DATA);
            launchWithAccelerometer();
            // Before the shake, the first site's Latest tab and sticky post are on screen.
            assertTrue(app.texts().containsAll(asList("Latest", "Welcome to the training club")));

            readAnArticle();
            enterInShakeDialog("https://localhost:8444");
            // the other site's settings (no category tabs) and posts
            app.waitFor("the other site's posts", () -> app.top() instanceof HomepageActivity
                    && app.texts().contains("Harbour Welcome to the training club"));
            // Neither the first site's tab nor its title may remain.
            assertFalse(app.texts().contains("Latest") || app.texts().contains("Welcome to the training club"));
        } finally {
            // Stopped even when an assertion fails, so the port is released for later tests.
            otherSite.stop();
        }
    }

    @Test
    public void anEmptyAddressOrASiteWithoutThePluginShowTheAlertAndKeepTheSite() throws Exception {
        AppRunner.startSite(AppRunner.SITE_DATA);
        launchWithAccelerometer();
        ArticleActivity article = readAnArticle();

        enterInShakeDialog("");
        // An empty address gives the wrong-url alert.
        assertEquals(article.getString(R.string.demo_mode_wrong_url), alertMessage());
        // the alert's OK brings the address dialog back
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        // An address on the running site's server, under a path where no plugin is found, gives
        // the no-plugin alert instead.
        enterInDialog("https://localhost:8443/blog");
        assertEquals(article.getString(R.string.demo_mode_no_plugin), alertMessage());

        // no restart, nothing stored: the app stays on its site
        assertEquals(article, app.top());
        // root_url and plugin_url are the keys a successful switch writes, as the next test shows,
        // so neither may exist here.
        SharedPreferences settings = article.getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        assertFalse(settings.contains("root_url") || settings.contains("plugin_url"));
        // Back from the article shows the original site's home screen.
        app.back();
        assertTrue(app.texts().contains("Welcome to the training club"));
    }

    @Test
    public void anAddressWithoutSchemeIsTriedOverHttpAndStoredSo() throws Exception {
        List<String> asked = new ArrayList<>();
        // The server records every path it is asked for and answers 200 only under the version
        // path, 404 elsewhere, so the version check is the only request that can succeed.
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8445), 0);
        plain.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            // Every answer has the same version body; only the status code differs.
            byte[] body = "{\"version\":\"2.4\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/ml-api/v2/version") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        plain.start();
        try {
            AppRunner.startSite(AppRunner.SITE_DATA);
            launchWithAccelerometer();
            readAnArticle();
            // No scheme is given. The first path the server saw must be the version check, and
            // since this server speaks plain HTTP, this shows the check was made over http.
            enterInShakeDialog("localhost:8445");
            assertTrue(asked.get(0), asked.get(0).startsWith("/ml-api/v2/version"));
            SharedPreferences settings = AppRunner.app().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
            // Both stored addresses carry the http scheme that worked, and the plugin address is
            // the root with the API path appended.
            assertEquals("http://localhost:8445", settings.getString("root_url", null));
            assertEquals("http://localhost:8445/ml-api/v2", settings.getString("plugin_url", null));
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            plain.stop(0);
        }
    }

    // ------------------------------------------------------------------ helpers

    private Sensor accelerometer;

    /** The device has an accelerometer, as the shake listener expects. */
    private void launchWithAccelerometer() {
        // The sensor is kept in the field for shake to send events from. It is added before
        // launch, so it is already there when the screens start.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors()).addSensor(accelerometer);
        app.launch();
        app.top(HomepageActivity.class);
    }

    /**
     * Opens the first post of the list. The shake is tried there: AppRunner pauses the finished
     * splash screen a second time after the home screen has resumed, which stops the shake listener
     * on the home screen (a device does not pause an activity twice).
     */
    private ArticleActivity readAnArticle() {
        // The first child of the native list is the first post's card, and tapping it opens that
        // article.
        RecyclerView list = app.top().findViewById(R.id.native_list);
        app.tap(list.getChildAt(0));
        return app.top(ArticleActivity.class);
    }

    private static SensorManager sensors() {
        // Robolectric's shadow of this manager is where the sensor is added and where events are
        // sent to listeners.
        return (SensorManager) AppRunner.app().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Shakes the phone: the accelerometer reads rest and sharp jolts in turn, a frame apart. */
    @Test
    public void clearingTheDataOfTheSiteLetsTheLastUserCloseTheDatabase() {
        // After cleanCache, a single open followed by a single close must leave the handle
        // returned by openDatabase closed.
        Utils.cleanCache();
        SQLiteDatabase db = ZalverelDB.openDatabase();
        ZalverelDB.closeDatabase();
        assertFalse(db.isOpen());
    }

    private void shake() {
        // At rest only gravity, 9.81, lies on the z axis. Each jolt adds 24 and 6 on x and y, a
        // magnitude of about 26.6 or 2.7 times gravity, with the sign flipped the second time.
        float[][] readings = {{0f, 0f, 9.81f}, {24f, 6f, 9.81f}, {0f, 0f, 9.81f}, {-24f, -6f, 9.81f}, {0f, 0f, 9.81f}};
        for (float[] values : readings) {
            shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(values).setTimestamp(System.nanoTime()).build());
            // Idling the main looper after each event lets the listener handle it before the next
            // one arrives.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Settling lets the dialog opened by the shake appear.
        app.settle();
    }

    private void enterInShakeDialog(String address) {
        // Only a shake opens the dialog, so enterInDialog fails its assertion when the shake was
        // not recognised.
        shake();
        enterInDialog(address);
    }

    /** Types the address into the shown demo mode dialog and presses OK. */
    private void enterInDialog(String address) {
        // The dialog is a framework DialogFragment, so it is looked up by the listener's tag on
        // the top screen's framework fragment manager, not the support one.
        DialogFragment dialog = (DialogFragment) app.top().getFragmentManager().findFragmentByTag(ShakeSensorListener.SHAKE_SENSOR_DIALOG);
        assertTrue(dialog instanceof ShakeSensorDialogFragment && dialog.getDialog().isShowing());
        // The field is found by walking the dialog window's views rather than by id.
        EditText input = editText(dialog.getDialog().getWindow().getDecorView());
        input.setText(address);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling after OK lets the address check run, together with the alert or restart it
        // leads to.
        app.settle();
    }

    private static String alertMessage() {
        // Reads the message of the most recent alert dialog, such as the wrong-url or no-plugin
        // text.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static EditText editText(View view) {
        // Depth-first: the first EditText met in child order is returned, or null when there is
        // none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
