package com.zalverel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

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
 */
public class AppRunner {
    public static final int PORT = 8443;
    public static final File SITE_DATA = new File("stubs/site");
    private static SiteServer site;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, Object[]> callers = new HashMap<>();
    /** Intents that no activity of the app handles (browser, share, mail, store...). */
    public final List<Intent> external = new ArrayList<>();

    /** (Re)starts the site stand-in on the port that R.string.root_url names. */
    public static SiteServer startSite(File dataDir) throws Exception {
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
        try (Stream<Path> files = Files.walk(SITE_DATA.toPath())) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = copy.resolve(SITE_DATA.toPath().relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to);
                else Files.copy(from, to);
            }
        }
        Path settingsFile = copy.resolve("settings.json");
        JsonObject settings = new JsonParser().parse(Files.readString(settingsFile)).getAsJsonObject();
        settingsEdit.accept(settings);
        Files.writeString(settingsFile, settings.toString(), StandardCharsets.UTF_8);
        return copy.toFile();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity with the launcher intent and waits until the app settles. */
    public AppRunner launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return launch(intent);
    }

    public AppRunner launch(Intent intent) {
        push(intent, null, -1);
        settle();
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        Activity top = top();
        if (!type.isInstance(top)) {
            throw new AssertionError("expected " + type.getSimpleName() + " on top, found "
                    + (top == null ? "nothing" : top.getClass().getSimpleName()));
        }
        return (T) top;
    }

    /** Runs the main looper and the app's background work until nothing changes for a while. */
    public AppRunner settle() {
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
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    private boolean follow() {
        boolean changed = false;
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app()).getNextStartedActivityForResult()) != null) {
            Intent intent = next.intent;
            if (intent.getComponent() == null
                    || !intent.getComponent().getPackageName().equals(app().getPackageName())) {
                external.add(intent);
                continue;
            }
            push(intent, top(), next.requestCode);
            changed = true;
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            Activity activity = controller.get();
            if (!activity.isFinishing()) continue;
            boolean wasTop = activity == top();
            stack.remove(controller);
            controller.pause().stop().destroy();
            Object[] caller = callers.remove(activity);
            if (caller != null && stack.stream().anyMatch(c -> c.get() == caller[0])) {
                shadowOf((Activity) caller[0]).callOnActivityResult((Integer) caller[1],
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).resume();
            changed = true;
        }
        return changed;
    }

    private void push(Intent intent, Activity caller, int requestCode) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(controller);
            if (caller != null && requestCode >= 0) callers.put(controller.get(), new Object[]{caller, requestCode});
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts that the top activity's screen shows, in layout order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(top().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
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
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
