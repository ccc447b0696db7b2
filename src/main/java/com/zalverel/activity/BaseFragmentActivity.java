/*
 * Shared lifecycle base for the app's screens. onCreate applies the portrait lock from settings.
 * onResume and onPause report the screen's visibility to BaseApplication and start or stop the
 * shake listener, and onResume also points the download manager at this activity. The web file
 * chooser callback is handed in through onValueCallbackSet by the chrome client and answered once
 * in onActivityResult.
 */
package com.zalverel.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.ValueCallback;

import com.zalverel.application.BaseApplication;
import com.zalverel.listener.ShakeSensorListener;
import com.zalverel.tools.ZalverelDownloadManager;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.views.ZalverelChromeClient;

/**
 * Base of the app's activities: orientation lock, demo-mode shake listener, the activity used by
 * downloads, and the file chooser callback of web views hosted here.
 */
public class BaseFragmentActivity extends AppCompatActivity implements ZalverelChromeClient.ValueCallbackSettable {

    /**
     * The pending chooser callback: kept from onValueCallbackSet until onActivityResult answers
     * it, then cleared.
     */
    private ValueCallback valueCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SettingsUtils.isLockOrientation()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseApplication.activityResumed();
        ShakeSensorListener.startShakeListener();
        // Setting these on every resume points the shake listener and the download manager at
        // whichever activity is now in front.
        ShakeSensorListener.setActivity(this);
        ZalverelDownloadManager.getDownloadManager().setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseApplication.activityPaused();
        ShakeSensorListener.stopShakeListner();
    }

    /**
     * Delivers the file picked in the chooser that ZalverelChromeClient started (null when
     * cancelled).
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ZalverelChromeClient.FILE_CHOOSER_REQUEST && valueCallback != null) {
            // Only a successful result carrying a data URI gives a one-element array. Cancel or an
            // empty result sends null, which still answers the web view's request.
            valueCallback.onReceiveValue(resultCode == RESULT_OK && data != null && data.getData() != null
                    ? new Uri[]{data.getData()} : null);
            // Cleared so a later result with the same request code cannot call an already answered
            // callback a second time.
            valueCallback = null;
        }
    }

    @Override
    public ValueCallback onValueCallbackGet() {
        return valueCallback;
    }

    @Override
    public void onValueCallbackSet(ValueCallback callback) {
        valueCallback = callback;
    }
}
