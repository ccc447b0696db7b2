// Stand-in for Crashlytics (Fabric kit): records the non-fatal exceptions and log lines it is given.
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    /** Everything passed to logException, oldest first (read by tests). */
    public static final List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<Throwable>());
    /** Everything passed to log, oldest first (read by tests). */
    public static final List<String> logs = Collections.synchronizedList(new ArrayList<String>());

    public Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        exceptions.add(throwable);
    }

    public static void log(String message) {
        logs.add(message);
    }
}
