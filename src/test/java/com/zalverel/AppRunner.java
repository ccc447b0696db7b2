/*
 * A JUnit rule that drives the app's activities through its own back stack of Robolectric
 * controllers. push builds and sets up an activity; follow picks up each start the app made and
 * each activity it finished, routing intents of other apps to the external list and results back
 * to the caller recorded in callers; settle repeats idling and follow until nothing moves. Every
 * screen action here (launch, tap, back, drawerItem) ends with settle, so tests read a steady
 * screen. The site server is one static instance shared across tests, while the stack, callers and
 * external lists belong to each rule instance. The remaining helpers read view trees, menus and
 * screenshots of the top activity.
 */
package com.zalverel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalverel.activity.SplashScreenActivity;
import com.zalverel.push.OneSignalNotificationOpenedHandler;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.utils.Utils;
import com.vrfitness.android.R;
import com.google.gson.JsonParser;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import site.SiteServer;

/**
 * Runs the app as Android would, inside Robolectric: starts the site stand-in, starts the launcher
 * activity, and follows each activity that the app starts or finishes until the app settles.
 * As a rule, it ends the activities, stops the site and resets the app's static state after each
 * test, as a new process would have it.
 */
public class AppRunner implements TestRule {
    public static final int PORT = 8443;
    /**
     * Resolved against the working directory; siteWith copies it rather than editing it, so every
     * test starts from the same data.
     */
    public static final File SITE_DATA = new File("stubs/site");
    /**
     * Static so one server at a time holds the port; startSite stops any earlier one first.
     */
    private static SiteServer site;

    /**
     * Ordered from the first activity started to the one on top, like the app's back stack.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Maps a started activity to its caller activity and request code, kept only for starts that
     * asked for a result.
     */
    private final Map<Activity, Object[]> callers = new HashMap<>();
    /** Intents that no activity of the app handles (browser, share, mail, store...). */
    public final List<Intent> external = new ArrayList<>();

    @Override
    public Statement apply(Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // Teardown runs even when the test fails, so a failure cannot leave activities,
                // the site or statics behind for the next test.
                try {
                    base.evaluate();
                } finally {
                    // Ends activities top first, the order in which a process would lose its
                    // screens.
                    for (int i = stack.size() - 1; i >= 0; i--) stack.get(i).pause().stop().destroy();
                    stopSite();
                    resetStatics();
                }
            }
        };
    }

    private static void resetStatics() {
        // First entry of each row is a class name, the rest are static fields of that class to set
        // to null.
        String[][] nulls = {{"com.zalverel.sqlite.ZalverelDB", "sInstance", "mDatabase"},
                {"com.zalverel.object.WordpressDate", "instance"},
                {"com.zalverel.push.NotificationManager", "currentNotificationPlatform"},
                {"com.zalverel.listener.ShakeSensorListener", "gShakeListener"},
                {"com.zalverel.tools.ZalverelDownloadManager", "g_instance"},
                {"com.zalverel.tools.ads.interstitial.InterstitialAdsController", "sInstance"},
                {"com.zalverel.tools.ZalverelWebViewClient", "webview_js", "webview_css"},
                {"com.zalverel.utils.Utils", "menu"},
                {"com.google.ads.consent.ConsentInformation", "instance"},
                {"io.fabric.sdk.android.Fabric", "singleton"},
                {"com.google.firebase.analytics.FirebaseAnalytics", "instance"},
                {"com.google.android.gms.analytics.GoogleAnalytics", "instance"},
                {"com.onesignal.OneSignal", "openedHandler"}};
        for (String[] fields : nulls) {
            for (int i = 1; i < fields.length; i++) ReflectionHelpers.setStaticField(type(fields[0]), fields[i], null);
        }
        // Collections here are emptied in place rather than replaced, so references already held
        // elsewhere see them empty too.
        String[][] lists = {{"com.zalverel.push.OneSignalNotificationOpenedHandler", "listeners"},
                {"com.zalverel.tools.PostNetworkStatusCommunicator", "listeners"},
                {"com.onesignal.OneSignal", "tags"},
                {"com.android.billingclient.api.BillingClient", "heldPurchases"},
                {"com.crashlytics.android.Crashlytics", "exceptions", "logs"},
                {"com.google.android.gms.analytics.Tracker", "hits"},
                {"com.google.firebase.analytics.FirebaseAnalytics", "events"},
                {"com.facebook.appevents.AppEventsLogger", "events"}};
        for (String[] fields : lists) {
            for (int i = 1; i < fields.length; i++) {
                Object value = ReflectionHelpers.getStaticField(type(fields[0]), fields[i]);
                // Maps and collections are both accepted; any other value fails with a
                // ClassCastException.
                if (value instanceof Map) ((Map<?, ?>) value).clear();
                else ((java.util.Collection<?>) value).clear();
            }
        }
        // A fresh counter starts again at zero.
        ReflectionHelpers.setStaticField(type("com.zalverel.sqlite.ZalverelDB"), "mOpenCounter", new java.util.concurrent.atomic.AtomicInteger());
        // A new tracker built through its constructor replaces the one from the previous test.
        ReflectionHelpers.setStaticField(EventsTracker.class, "sharedTracker", ReflectionHelpers.callConstructor(EventsTracker.class));
        ReflectionHelpers.setStaticField(type("com.onesignal.OneSignal"), "subscribed", true);
        ReflectionHelpers.setStaticField(type("com.google.android.gms.ads.InterstitialAd"), "shownCount", 0);
        ReflectionHelpers.setStaticField(type("com.facebook.FacebookSdk"), "initialized", false);
        // Brings the handler's stored post id and post url back to their defaults.
        OneSignalNotificationOpenedHandler.postIdToDefaultValue();
        OneSignalNotificationOpenedHandler.postUrlToDefaultValue();
        Utils.restartedRegistered = false;
        CommonFunctions.downloading = false;
        SplashScreenActivity.nothing_to_display = false;
    }

    private static Class<?> type(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A missing class fails the test as an error rather than a checked exception.
            throw new AssertionError(e);
        }
    }

    /** (Re)starts the site stand-in on the port that R.string.root_url names. */
    public static SiteServer startSite(File dataDir) throws Exception {
        // Stopping first frees the fixed port before the new server binds it.
        stopSite();
        site = SiteServer.start(dataDir, PORT);
        return site;
    }

    public static void stopSite() {
        if (site != null) {
            site.stop();
            site = null;
        }
    }

    /** A copy of the site's data folder with its settings edited. */
    public static File siteWith(Consumer<JsonObject> settingsEdit) throws IOException {
        Path copy = Files.createTempDirectory("site");
        // Files.walk lists each directory before its contents, so target directories always exist
        // before files are copied into them.
        try (Stream<Path> files = Files.walk(SITE_DATA.toPath())) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = copy.resolve(SITE_DATA.toPath().relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to);
                else Files.copy(from, to);
            }
        }
        Path settingsFile = copy.resolve("settings.json");
        // settings.json must hold one JSON object; the edit then works on that object in memory.
        JsonObject settings = new JsonParser().parse(Files.readString(settingsFile)).getAsJsonObject();
        settingsEdit.accept(settings);
        // Rewrites the file as compact JSON with the edits applied.
        Files.writeString(settingsFile, settings.toString(), StandardCharsets.UTF_8);
        return copy.toFile();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity with the launcher intent and waits until the app settles. */
    public AppRunner launch() {
        // The launch intent comes from the package's launcher entry, as a tap on the app icon
        // would send.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return launch(intent);
    }

    public AppRunner launch(Intent intent) {
        // No caller and a negative request code, so no result is ever routed for the first
        // activity.
        push(intent, null, -1);
        settle();
        return this;
    }

    public Activity top() {
        // Null when every activity has finished.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        Activity top = top();
        // Fails with both class names, which tells more than a bare ClassCastException would.
        if (!type.isInstance(top)) {
            throw new AssertionError("expected " + type.getSimpleName() + " on top, found "
                    + (top == null ? "nothing" : top.getClass().getSimpleName()));
        }
        return (T) top;
    }

    /** Runs the main looper and the app's background work until nothing changes for a while. */
    public AppRunner settle() {
        // quiet counts consecutive calm rounds and 8 are needed. Each round moves the main looper
        // 100 ms of simulated time and sleeps 25 ms of real time for background threads; any
        // start, finish or busy pool sets the count back to 0. After 30 real seconds it returns
        // without failing and leaves the checks to the caller.
        int quiet = 0;
        long end = System.currentTimeMillis() + 30000;
        while (quiet < 8 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (follow() || busy()) {
                quiet = 0;
            } else {
                quiet++;
                sleep(25);
            }
        }
        return this;
    }

    /** Settles until the condition holds, failing after 30 seconds. */
    public AppRunner waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        // Unlike settle, this fails on timeout and does not look at the AsyncTask pool; it settles
        // once the condition holds.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
            sleep(25);
        }
        return settle();
    }

    /** Presses back on the top activity. */
    public AppRunner back() {
        top().onBackPressed();
        return settle();
    }

    /** Whether the app's AsyncTasks are still at work. */
    private static boolean busy() {
        // Busy means a task is running or still queued in AsyncTask's shared pool.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    private boolean follow() {
        boolean changed = false;
        ShadowActivity.IntentForResult next;
        // Drains every start recorded since the last call, including those made by activities
        // already finished.
        while ((next = shadowOf(app()).getNextStartedActivityForResult()) != null) {
            Intent intent = next.intent;
            // Implicit intents and intents for other packages are only recorded, never started.
            if (intent.getComponent() == null
                    || !intent.getComponent().getPackageName().equals(app().getPackageName())) {
                external.add(intent);
                continue;
            }
            // The activity on top at this moment is taken as the caller.
            push(intent, top(), next.requestCode);
            changed = true;
        }
        // Iterates a copy because finished controllers are removed from the stack inside the loop.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            Activity activity = controller.get();
            if (!activity.isFinishing()) continue;
            // Only the top activity is resumed, so only it needs a pause before stopping.
            boolean wasTop = activity == top();
            stack.remove(controller);
            (wasTop ? controller.pause() : controller).stop().destroy();
            Object[] caller = callers.remove(activity);
            // The result reaches the caller only if it is still on the stack, with the request
            // code saved at start.
            if (caller != null && stack.stream().anyMatch(c -> c.get() == caller[0])) {
                shadowOf((Activity) caller[0]).callOnActivityResult((Integer) caller[1],
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            // The activity beneath comes back to the resumed state, as it does after a back press.
            if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).resume();
            changed = true;
        }
        return changed;
    }

    private void push(Intent intent, Activity caller, int requestCode) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The current top is paused before the new activity starts, as Android orders it.
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(controller);
            // A negative request code records no caller, so no result is sent later.
            if (caller != null && requestCode >= 0) callers.put(controller.get(), new Object[]{caller, requestCode});
            // setup takes the activity through create, start, post-create, resume and visible.
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the middle of a view on the top activity's screen, as a finger would. */
    public AppRunner tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The middle of the view in window coordinates, which is where the top activity's window
        // routes the touch.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same spot 50 ms apart, which the view system reads as a click.
        top().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        top().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        return settle();
    }

    /** Scrolls the view into sight and taps it. */
    public AppRunner press(View view) {
        // true asks for an immediate scroll, without animation, before settling.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        settle();
        return tap(view);
    }

    /** Opens the drawer of the screen on top and picks its item with this label. */
    public AppRunner drawerItem(String label) {
        Activity top = top();
        ((DrawerLayout) top.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        settle();
        ((View) find(top.getWindow().getDecorView(), TextView.class, label).getParent()).performClick();
        return settle();
    }

    /** The first view of the type below root, with this text when one is given; null if none. */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        // The text must match exactly; null text matches the first view of the type.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The titles of a menu's items, in order. */
    public static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /** The texts that the top activity's screen shows, in layout order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(top().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view and its whole subtree are skipped; empty texts are left out.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Writes a picture of the top activity's screen. */
    public void screenshot(File png) throws IOException {
        View root = top().getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so the screen must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value makes no difference to the picture.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for code further up.
            Thread.currentThread().interrupt();
        }
    }
}
