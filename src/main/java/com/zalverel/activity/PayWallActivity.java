/*
 * Hosts a paywall web page in a WebFragment and turns its button callbacks into billing actions.
 * onCreate registers for the "updated-auth-state" local broadcast, creates a BillingManager with
 * this activity as listener, and loads the URL from the "url" extra. Each time the billing service
 * connects, purchases are queried. onPurchasesUpdated then records the subscription state and
 * closes the screen when a purchase exists.
 */
package com.zalverel.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.zalverel.application.BaseApplication;
import com.zalverel.fragment.WebFragment;
import com.zalverel.listener.NativeFunctionsListener;
import com.zalverel.subscription.BillingManager;
import com.zalverel.tools.AuthorizeFunctions;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.Utils;
import com.vrfitness.android.R;

import java.util.List;

public class PayWallActivity extends AppCompatActivity implements NativeFunctionsListener, BillingManager.BillingUpdatesListener, BillingManager.ServiceConnectedListener {

    private BillingManager mBillingManager;
    private Context mContext;
    /**
     * Set by restore_purchase so that an empty purchase list shows a failure toast only after an
     * explicit restore. It is cleared once that toast is shown.
     */
    private boolean isRestoreClicked = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paywell);

        mContext = getApplicationContext();
        // Registered through the application context, and unregistered in onDestroy through the
        // same mContext.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(updatingPageReceiver,new IntentFilter("updated-auth-state"));

        mBillingManager = new BillingManager(this, this, null);
        initialWebView();
        changeStatusBarColor();
    }

    private void initialWebView() {
        String url = getIntent().getStringExtra("url");
        WebFragment fragment = new WebFragment.Builder()
                .setUrl(url)
                .setType("custom_link")
                .setNativeFunctionsListener(this)
                .build();
        // commitNow attaches the fragment synchronously, before onCreate returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
    }

    /**
     * Any "updated-auth-state" broadcast closes the paywall, whatever the intent carries.
     */
    private BroadcastReceiver updatingPageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(updatingPageReceiver);
    }

    @Override
    public void onHandleButton(String button) {
        switch (button) {
            case "close_screen":
                finish();
                break;
            case "restore_purchase":
                isRestoreClicked = true;

                EventsTracker.getTracker().trackSubscribeClickAction("restore_purchase");

                // Builds a second BillingManager with this activity as listener and does not keep
                // it in a field. Its purchase results arrive in onPurchasesUpdated while
                // isRestoreClicked is set.
                new BillingManager(this, this, null);
                break;
        }
    }

    @Override
    public void onHandleSubscriptionButton(String sku) {
        mBillingManager.initiatePurchaseFlow(sku, BillingClient.SkuType.SUBS);
        // Passing 0, 0 turns off the transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBillingClientSetupFinished() {

    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {

        // Order ids are saved for any list, including an empty one.
        new MySharedPreferences(BaseApplication.getContext()).setPreferencesSubscriptionOrderIdsFromPurchases(purchases);
        // Any non-empty list counts as subscribed, and only the first purchase's SKU is stored as
        // the purchase id. Loaded pages are refreshed before the screen closes.
        if (purchases.size()>0) {
            CommonFunctions.updatingLoadedPages();
            AuthorizeFunctions.setSubscriptionStatus(true);
            AuthorizeFunctions.setPurchaseId(purchases.get(0).getSku());
            Toast.makeText(mContext,R.string.successfully_subscribed_msg,Toast.LENGTH_LONG).show();
            finish();
        } else {
            AuthorizeFunctions.setSubscriptionStatus(false);
            if (isRestoreClicked) {
                isRestoreClicked = false;
                Toast.makeText(mContext,R.string.subscription_restore_failed_msg,Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onServiceConnected() {
        // Purchases are queried on every service connection, and the results come back through
        // onPurchasesUpdated.
        mBillingManager.queryPurchases();
    }

    private void changeStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        SharedPreferences preferences = BaseApplication.getContext().getSharedPreferences("ZalverelPreferences", Activity.MODE_PRIVATE);
        // Uses the navigation_bar_background preference, or "" when it is missing, with
        // Color.WHITE passed as the fallback.
        int color = Utils.safeParseColor(preferences.getString("navigation_bar_background", ""), Color.WHITE);
        Window window = getWindow();
        // The translucent flag must be cleared and system-bar backgrounds enabled for
        // setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        // On API 23 and newer, a light color gets dark status bar icons so they stay visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !SettingsUtils.isColorDark(color)) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        }
    }
}
