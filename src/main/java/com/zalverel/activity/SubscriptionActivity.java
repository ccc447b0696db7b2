/*
 * Shows a subscription paywall whose colours, texts and logo all come from stored settings, and
 * lets the user buy or restore a subscription through BillingManager. The billing connection is
 * opened on each resume, and purchases are queried once it is up. onPurchasesUpdated stores the
 * order ids, refreshes the button text, and finishes with a status OK result when the user counts
 * as subscribed. The restore button uses a separate BillingManager whose purchase list is checked
 * the same way, with a toast on failure. updateSubscribeButton picks trial or regular button texts
 * from the stored order ids.
 */
package com.zalverel.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;
import com.zalverel.application.BaseApplication;
import com.zalverel.subscription.BillingManager;
import com.zalverel.tools.AuthorizeFunctions;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.Utils;
import com.vrfitness.android.R;

import java.util.List;

public class SubscriptionActivity extends BaseFragmentActivity
    implements
    BillingManager.BillingUpdatesListener,
    BillingManager.ServiceConnectedListener {

  /**
   * Text views inside the subscribe button, rewritten by updateSubscribeButton after every
   * purchase update.
   */
  private TextView mButtonTitle;
  private TextView mButtonDescription;
  private BillingManager mBillingManager;

  /**
   * Corner radius in dp for the subscribe and restore button backgrounds, converted to pixels with
   * Utils.dpToPx.
   */
  private final int BORDER_RADIUS_IN_DP = 10;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_subscription);
    Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(myToolbar);
    // The toolbar shows no title; it is kept for the close icon set in setupScreenAppearance.
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    getSupportActionBar().setTitle("");
    getSupportActionBar().setSubtitle("");

    // Created here but connected only in onResume, so the connection is retried each time the
    // screen returns to the foreground; destroyed in onDestroy.
    mBillingManager = new BillingManager(this, this, this);

    setupScreenAppearance();
  }

  @Override
  protected void onDestroy() {
    if (mBillingManager != null) {
      mBillingManager.destroy();
    }
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (mBillingManager != null) {
      // Once connected, current purchases are queried and reach onPurchasesUpdated; no failure
      // action is passed.
      mBillingManager.startServiceConnection(new Runnable() {
        @Override
        public void run() {
          mBillingManager.queryPurchases();
        }
      }, null);
      mBillingManager.onResume();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (mBillingManager != null) {
      mBillingManager.onPause();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The home button carries the close icon and behaves like back.
    if (id == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPurchasesUpdated(List<Purchase> purchases) {
    new MySharedPreferences(this).setPreferencesSubscriptionOrderIdsFromPurchases(purchases);

    if (AuthorizeFunctions.getPurchaseId().isEmpty()) {
      if (purchases.size() > 0) {
        AuthorizeFunctions.setPurchaseId(purchases.get(0).getSku());
      }
    }
    boolean isAnyPurchaseIdAvailableAndValid = AuthorizeFunctions.isSubscribed();
    for (Purchase item : purchases) {
      if (item.getSku().equals(AuthorizeFunctions.getPurchaseId())) {
        isAnyPurchaseIdAvailableAndValid = true;
      }
    }
    // The button is refreshed before the result is acted on, so its trial or regular text reflects
    // the newly stored order ids even when nothing matches.
    updateSubscribeButton();
    if (isAnyPurchaseIdAvailableAndValid) {
      AuthorizeFunctions.setSubscriptionStatus(true);
      Toast.makeText(getApplicationContext(),
          R.string.successfully_subscribed_msg, Toast.LENGTH_LONG).show();
      Intent intent = new Intent();
      intent.putExtra("status", "OK");
      setResult(RESULT_OK, intent);
      finish();
    }
  }

  @Override
  public void onBillingClientSetupFinished() {}

  @Override
  public void onServiceConnected() {
    // Purchases are also queried from this connection callback, again feeding onPurchasesUpdated.
    mBillingManager.queryPurchases();
  }

  private void setupScreenAppearance() {
    // Every colour below falls back to black when missing or unparsable, and every text defaults
    // to empty.
    SharedPreferences preferences =
        SettingsUtils.getSettingsPreference(BaseApplication.getContext());
    String logoImageUrl =
        preferences.getString("app_subscription_logo", "");
    String backgroundColor =
        preferences.getString("app_subscription_background_color", "");
    String title =
        preferences.getString("app_subscription_title", "");
    String description =
        preferences.getString("app_subscription_description", "");
    String callToActionTextColor =
        preferences.getString("app_subscription_call_to_action_color", "");
    String buttonTextColor =
        preferences.getString("app_subscription_btn_text_color", "");
    String buttonBackgroundColor =
        preferences.getString("app_subscription_btn_background_color", "");
    String smallDescription =
        preferences.getString("app_subscription_small_description", "");
    String smallDescriptionTextColor =
        preferences.getString("app_subscription_small_description_color", "");
    String closeButtonColor =
        preferences.getString("app_subscription_close_btn_color", "");

    final View content = findViewById(android.R.id.content);
    content.setBackgroundColor(Utils.safeParseColor(backgroundColor,
        Color.BLACK));

    final TextView titleView = (TextView) findViewById(R.id.title);
    TextView descriptionView = (TextView) findViewById(R.id.description);
    titleView.setText(title);
    descriptionView.setText(description);
    titleView
        .setTextColor(Utils.safeParseColor(callToActionTextColor, Color.BLACK));
    descriptionView.setTextColor(Utils.safeParseColor(callToActionTextColor,
        Color.BLACK));

    final ImageView logoImageView = (ImageView) findViewById(R.id.logo);
    Glide.with(getBaseContext()).load(logoImageUrl).into(logoImageView);

    // The logo takes the space between the top bar and the title once the layout is measured.
    content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      public void onGlobalLayout() {
        // The listener removes itself on the first layout so the sizing runs once; the removal
        // method was renamed in API 16, hence the version branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
          content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        // The logo height is the on-screen vertical distance from some_view to the title. For
        // example, some_view at y=80 and the title at y=500 give a 420 px logo area.
        int[] location = new int[2];
        View someView = findViewById(R.id.some_view);
        someView.getLocationOnScreen(location);
        int heightTopBar = location[1];
        titleView.getLocationOnScreen(location);
        int heightSpaceForImage = location[1] - heightTopBar;
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                heightSpaceForImage);
        logoImageView.setLayoutParams(params);
      }
    });

    Drawable closeButtonDrawable =
        ContextCompat.getDrawable(this, R.drawable.ic_close_white_24dp);
    // mutate keeps the tint from changing other uses of the same drawable resource.
    closeButtonDrawable.mutate().setColorFilter(
        Utils.safeParseColor(closeButtonColor, Color.BLACK),
        PorterDuff.Mode.MULTIPLY);
    getSupportActionBar().setHomeAsUpIndicator(closeButtonDrawable);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    LinearLayout button = (LinearLayout) findViewById(R.id.button);
    mButtonTitle = (TextView) button.findViewById(R.id.button_title);
    mButtonDescription = (TextView) button.findViewById(R.id.button_description);
    updateSubscribeButton();

    GradientDrawable drawable = new GradientDrawable();
    drawable.setShape(GradientDrawable.RECTANGLE);
    drawable.setCornerRadius((float) Utils.dpToPx(getBaseContext(), BORDER_RADIUS_IN_DP));
    drawable.setColor(Utils.safeParseColor(buttonBackgroundColor, Color.BLACK));

    button.setBackground(drawable);

    mButtonTitle.setTextColor(Utils.safeParseColor(buttonTextColor, Color.BLACK));
    mButtonDescription
        .setTextColor(Utils.safeParseColor(buttonTextColor, Color.BLACK));
    // Starts a subscription purchase for the stored purchase id; the outcome arrives in
    // onPurchasesUpdated.
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mBillingManager.initiatePurchaseFlow(AuthorizeFunctions.getPurchaseId(),
            BillingClient.SkuType.SUBS);
      }
    });

    TextView smallDescriptionView = (TextView) findViewById(R.id.small_description);
    smallDescriptionView.setTextColor(Utils.safeParseColor(smallDescriptionTextColor,
        Color.BLACK));
    smallDescriptionView.setText(smallDescription);

    Button restoreButton = (Button) findViewById(R.id.restore);
    // The restore button is filled with the screen background colour and has a white 1 dp border.
    restoreButton.setBackground(customDrawable(Utils.safeParseColor(backgroundColor,
        Color.BLACK), Color.WHITE));
    restoreButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each click builds a new BillingManager with no connection listener. Its purchase list is
        // judged as in onPurchasesUpdated, but success also calls updatingLoadedPages and
        // overwrites the purchase id with the first SKU. Failure clears the subscription status
        // and shows a toast.
        EventsTracker.getTracker().trackSubscribeClickAction("restore_purchase");
        new BillingManager(SubscriptionActivity.this, new BillingManager.BillingUpdatesListener() {
          @Override
          public void onPurchasesUpdated(List<Purchase> purchases) {
            new MySharedPreferences(SubscriptionActivity.this)
                .setPreferencesSubscriptionOrderIdsFromPurchases(purchases);
            boolean isSubscriptionSuccessRestored = AuthorizeFunctions.isSubscribed();
            for (Purchase item : purchases) {
              if (item.getSku().equals(AuthorizeFunctions.getPurchaseId())) {
                isSubscriptionSuccessRestored = true;
              }
            }
            updateSubscribeButton();
            if (isSubscriptionSuccessRestored) {
              CommonFunctions.updatingLoadedPages();
              AuthorizeFunctions.setSubscriptionStatus(true);
              if (purchases.size() > 0) {
                AuthorizeFunctions.setPurchaseId(purchases.get(0).getSku());
              }

              Toast.makeText(getApplicationContext(),
                  R.string.successfully_subscribed_msg, Toast.LENGTH_LONG).show();
              Intent intent = new Intent();
              intent.putExtra("status", "OK");
              setResult(RESULT_OK, intent);
              finish();
            } else {
              AuthorizeFunctions.setSubscriptionStatus(false);
              Toast.makeText(getApplicationContext(),
                  R.string.subscription_restore_failed_msg, Toast.LENGTH_LONG).show();
            }
          }

          @Override
          public void onBillingClientSetupFinished() {}
        }, null);
      }
    });

  }

  /**
   * Shows the trial texts until the trial is over, meaning no trial title is configured or the
   * stored order ids contain the current purchase id. For example, with a trial title set and no
   * stored ids, the trial title and description are shown.
   */
  private void updateSubscribeButton() {
    SharedPreferences preference =
        SettingsUtils.getSettingsPreference(BaseApplication.getContext());
    MySharedPreferences myPreferenceSubscribe = new MySharedPreferences(this);
    String triaTitle =
        preference.getString("app_subscription_trial_btn_title", "");
    String triaDescription =
        preference.getString("app_subscription_trial_btn_description", "");
    String buttonTitle = preference.getString("app_subscription_btn_title", "");
    String buttonDescription =
        preference.getString("app_subscription_btn_description", "");

    boolean isTrialOver =
        triaTitle.isEmpty()
            || myPreferenceSubscribe.getPreferencesSubscriptionOrderIds().contains(
                AuthorizeFunctions.getPurchaseId());

    String showTitle = isTrialOver ? buttonTitle : triaTitle;
    String showDescription = !isTrialOver ? triaDescription : buttonDescription;
    mButtonTitle.setText(showTitle);
    mButtonDescription.setText(showDescription);
  }

  /**
   * Builds a rounded rectangle with the given fill and a 1 dp border in colorBorder.
   */
  private GradientDrawable customDrawable(int color, int colorBorder) {

    GradientDrawable drawable = new GradientDrawable();
    drawable.setShape(GradientDrawable.RECTANGLE);
    drawable.setCornerRadius((float) Utils.dpToPx(getBaseContext(), BORDER_RADIUS_IN_DP));
    drawable.setColor(color);
    drawable.setStroke(Utils.dpToPx(getBaseContext(), 1), colorBorder);

    return drawable;
  }
}
