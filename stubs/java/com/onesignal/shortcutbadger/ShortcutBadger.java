// Stand-in for ShortcutBadger (shipped with OneSignal): no launcher badge here, so clearing one succeeds.
package com.onesignal.shortcutbadger;

import android.content.Context;

public final class ShortcutBadger {

    private ShortcutBadger() {
    }

    public static boolean removeCount(Context context) {
        return true;
    }
}
