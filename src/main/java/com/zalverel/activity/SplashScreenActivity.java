/*
 * Decides where the app goes at launch: an optional welcome screen, a background load of settings
 * when none are stored, then the home page, the login screen, or a subscription purchase check
 * through BillingManager. onCreate calls handleWelcomeScreen or checkAuthMethod. Those lead to
 * manageCorrectLoaders or to the billing callbacks (onPurchasesUpdated, onBillingFailed), which
 * end in loadGoodHomepage or showAuthorizationActivity. Results from the welcome and login screens
 * come back through onActivityResult. Push data from the OneSignal handler and deep-link data from
 * the launch intent are forwarded to the home page intent. Without internet and without stored
 * settings, a retry panel replaces the spinner.
 */
package com.zalverel.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.billingclient.api.Purchase;
import com.zalverel.application.BaseApplication;
import com.zalverel.interfaces.AllDataLoadingCallback;
import com.zalverel.push.NotificationManager;
import com.zalverel.push.OneSignalNotificationOpenedHandler;
import com.zalverel.sqlite.ZalverelDB;
import com.zalverel.subscription.BillingManager;
import com.zalverel.tasks.DataLoadingTask;
import com.zalverel.tools.AuthorizeFunctions;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.ads.interstitial.InterstitialAdsController;
import com.zalverel.utils.LinkUtil;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.Utils;
import com.vrfitness.android.R;

import java.util.List;

public class SplashScreenActivity extends BaseFragmentActivity
    implements
    OneSignalNotificationOpenedHandler.OpenedFromPushListener,
    BillingManager.BillingUpdatesListener,
    BillingManager.ServiceConnectedListener {
  private RelativeLayout layout_error;
  private Button btn_retry_connection;
  private MySharedPreferences preferences;

  /**
   * Boolean extra read in onNewIntent; when a new intent reaches this running activity with it set
   * to true, the user is logged out.
   */
  public static final String EXTRA_LOGOUT = "performLogout";

  /**
   * Request codes compared in onActivityResult to tell a login result from a welcome-screen
   * result.
   */
  public static int LOGIN_REQUEST = 5;
  public static int WELCOME_REQUEST = 6;

  private BillingManager mBillingManager;

  public static boolean nothing_to_display = false;

  public ProgressBar progress;
  /**
   * Set when the login screen is first launched, so later calls to showAuthorizationActivity (for
   * example from manageCorrectLoaders after a purchase check) do not open a second LoginActivity.
   */
  private boolean isLoginShowed = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Clears the window background drawable so only the layout's own content is drawn behind the
    // splash.
    getWindow().setBackgroundDrawable(null);

    setContentView(R.layout.splashscreen_with_progress);

    ImageView splash_image = (ImageView) findViewById(R.id.splash_image);
    splash_image.setImageResource(R.drawable.splash);

    preferences = new MySharedPreferences(getApplicationContext());

    // The OneSignal app id comes from the manifest meta-data. Only when it is present and
    // non-empty is this activity registered for notification-open events, and any pending push
    // post id or URL moved into the launch intent.
    try {
      ApplicationInfo ai =
          getBaseContext().getPackageManager()
              .getApplicationInfo(getBaseContext().getPackageName(), PackageManager.GET_META_DATA);
      String oneSignalAppId = (String) ai.metaData.get("onesignal_app_id");
      if (oneSignalAppId != null && !oneSignalAppId.isEmpty()) {
        NotificationManager.setNotificationOpenedListener(this);
        addOneSignalParamsToIntent();
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // A missing plugin_url defaults to empty and is ignored. An internal one replaces the stored
      // appetizer_url setting, after the cache is cleared.
      String url = extras.getString("plugin_url", "");

      if (url.length() > 0 && LinkUtil.isInternalUri(url)) {
        Utils.cleanCache();
        SharedPreferences preferences =
            SettingsUtils.getSettingsPreference(BaseApplication.getContext());
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putString("appetizer_url", url);
        preferencesEditor.apply();
      }
    }

    layout_error = (RelativeLayout) findViewById(R.id.layout_error);
    btn_retry_connection = (Button) findViewById(R.id.btn_retry_connection);
    progress = (ProgressBar) findViewById(R.id.splash_progress);
    // The spinner colour is parsed from a string resource, falling back to white if it cannot be
    // parsed; MULTIPLY tints the indeterminate drawable with it.
    progress.getIndeterminateDrawable().setColorFilter(
        Utils.safeParseColor(
            getBaseContext().getString(R.string.splash_screen_spinner_color),
            getResources().getColor(R.color.white)), PorterDuff.Mode.MULTIPLY);

    // Settings flagged as loaded but lacking list_type count as incomplete. The loaded flag is
    // reset, and all settings, the database and the cached data are wiped, so manageCorrectLoaders
    // later reloads everything.
    if (CommonFunctions.areSettingsLoaded()) {
      SharedPreferences preferences =
          SettingsUtils.getSettingsPreference(BaseApplication.getContext());
      if (preferences.getString("list_type", "").isEmpty()) {
        CommonFunctions.checkDifferenceAndPut(preferences, "bool",
            "are_settings_loaded", false);
        preferences.edit().clear().apply();
        ZalverelDB.getInstance().clearDB();
        Utils.clearCacheData();
      }
    }

    // The retry panel appears only when there is no connection and no stored settings, so the app
    // can proceed offline with saved settings. Otherwise the welcome screen comes first; when it
    // is shown, the auth check waits for its result in onActivityResult.
    if ((!CommonFunctions.hasInternet(getApplicationContext())) && (!CommonFunctions.areSettingsLoaded())) {
      showConnectionErrorMessage();
    } else {
      if (!handleWelcomeScreen()) {
        checkAuthMethod();
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    OneSignalNotificationOpenedHandler.removeListener(this);
  }

  @Override
  public void onOpenedFromPush(int postId, String url) {
    // Only marks the launch intent as coming from a push so loadGoodHomepage forwards the flag;
    // postId and url are not used here.
    getIntent().putExtra(HomepageActivity.EXTRA_IS_FROM_PUSH, true);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A login result opens the home page only when its status extra is OK. A welcome result with
    // OK resumes the auth check that onCreate skipped.
    if (requestCode == LOGIN_REQUEST) {
      if (data != null) {
        if (data.getStringExtra("status").equals("OK")) {
          loadGoodHomepage();
        }
      }
    }

    if(requestCode == WELCOME_REQUEST){
      if (data != null) {
        if (data.getStringExtra("status").equals("OK")) {
          checkAuthMethod();
        }
      }
    }
  }

  /**
   * The retry button does nothing while still offline. Once a connection exists, it restarts from
   * checkAuthMethod, not from the welcome screen, and brings back the spinner.
   */
  private void showConnectionErrorMessage() {
    progress.setVisibility(View.GONE);
    layout_error.setVisibility(View.VISIBLE);
    btn_retry_connection.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (CommonFunctions.hasInternet(getApplicationContext())) {
          checkAuthMethod();
          progress.setVisibility(View.VISIBLE);
          layout_error.setVisibility(View.GONE);
        }
      }
    });
  }

  /**
   * Returns true when it has launched WelcomeScreenActivity, meaning the caller must stop and wait
   * for onActivityResult. Returns false when no welcome URL is configured or the user has already
   * confirmed it.
   */
  private boolean handleWelcomeScreen(){
    String welcomeScreenUrl = CommonFunctions.getWelcomeScreenUrl();
    MySharedPreferences pref = new MySharedPreferences(getBaseContext());

    if(welcomeScreenUrl.isEmpty() || pref.getPreferenceWelcomeScreenConfirmPressed()){
      return false;
    }else{
      Intent intent = new Intent(getApplicationContext(), WelcomeScreenActivity.class);
      intent.putExtra("welcome_screen_url", welcomeScreenUrl);
      startActivityForResult(intent,  WELCOME_REQUEST);
    }
    return true;
  }

  /**
   * A missing login type counts as disabled. Only login_subscription connects to billing first,
   * with this activity as both listeners; a failed connection runs onBillingFailed, which falls
   * back to manageCorrectLoaders.
   */
  private void checkAuthMethod() {
    SharedPreferences settingsPreference =
        SettingsUtils.getSettingsPreference(BaseApplication.getContext());
    String loginType =
        settingsPreference.getString("android_login_type",
            "disabled");
    if (loginType.equals("login_subscription")) {
      this.mBillingManager = new BillingManager(this, this, this);
      mBillingManager.startServiceConnection(null, onBillingFailed);
    } else {
      manageCorrectLoaders();
    }
  }

  /**
   * Builds the HomepageActivity intent from the launch intent: a data URI becomes a linking URL,
   * and a push launch carries over its post id and URL. The splash activity then finishes, so back
   * does not return to it.
   */
  public void loadGoodHomepage() {
    Intent intent = new Intent(getApplicationContext(), HomepageActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    Intent myIntent = getIntent();

    if (myIntent.getData() != null) {
      intent.putExtra(HomepageActivity.EXTRA_IS_FROM_LINKING, true);
      intent.putExtra(HomepageActivity.EXTRA_URL, myIntent.getData().toString());
    }

    // A google.message_id extra also marks the launch as coming from a push, so the block below
    // forwards the push data.
    if (getIntent().hasExtra("google.message_id")) {
      getIntent().putExtra(HomepageActivity.EXTRA_IS_FROM_PUSH, true);
    }

    if (getIntent().hasExtra(HomepageActivity.EXTRA_IS_FROM_PUSH)) {
      if (getIntent().hasExtra(HomepageActivity.EXTRA_POST_ID)) {
        intent.putExtra(HomepageActivity.EXTRA_POST_ID,
            getIntent().getIntExtra(HomepageActivity.EXTRA_POST_ID, 0));
      }

      if (getIntent().hasExtra(HomepageActivity.EXTRA_URL)) {
        intent.putExtra(HomepageActivity.EXTRA_URL,
            getIntent().getStringExtra(HomepageActivity.EXTRA_URL));
      }
      intent.putExtra(HomepageActivity.EXTRA_IS_FROM_PUSH, true);
    }
    startActivity(intent);
    finish();
  }

  public void showAuthorizationActivity() {
    if (isLoginShowed) {
      return;
    }
    isLoginShowed = true;
    Intent intent = new Intent(this, LoginActivity.class);
    startActivityForResult(intent, LOGIN_REQUEST);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Only intents delivered to an already running instance arrive here, so the logout extra is
    // checked on those, not in onCreate.
    boolean isNeedToLogout = intent.getBooleanExtra(EXTRA_LOGOUT, false);
    if (isNeedToLogout) {
      AuthorizeFunctions.authorizationLogout();
    }
  }

  /** Without billing there are no purchases to check: the login decides, as with none. */
  private final Runnable onBillingFailed = new Runnable() {
    @Override
    public void run() {
      manageCorrectLoaders();
    }
  };

  /**
   * Chooses the next screen from the android_login_type setting. Without loaded settings, a
   * DataLoadingTask first loads everything on the thread pool, and its callback re-checks the
   * welcome screen before acting on login, login_subscription or disabled. With loaded settings,
   * any non-empty type other than disabled needs authorization, and already authorized users go
   * straight home. An interstitial ad is preloaded only on this settings-loaded path.
   */
  private void manageCorrectLoaders() {
    if (!CommonFunctions.areSettingsLoaded()) {
      DataLoadingTask dataLoadingTask =
          new DataLoadingTask(DataLoadingTask.LoadingType.ALL,
              new AllDataLoadingCallback() {
                @Override
                public void onLoadedSuccessfully() {
                  if(handleWelcomeScreen()){
                    return;
                  }
                  SharedPreferences preferences =
                      SettingsUtils.getSettingsPreference(BaseApplication.getContext());
                  String loginType = preferences.getString("android_login_type", "");
                  if (loginType.equals("login")) {
                    showAuthorizationActivity();
                  }

                  if (loginType.equals("login_subscription")) {
                    // This billing manager forwards only purchase updates to onPurchasesUpdated;
                    // its setup and connection callbacks are left empty.
                    mBillingManager =
                        new BillingManager(SplashScreenActivity.this,
                            new BillingManager.BillingUpdatesListener() {
                              @Override
                              public void onPurchasesUpdated(List<Purchase> purchases) {
                                SplashScreenActivity.this.onPurchasesUpdated(purchases);
                              }

                              @Override
                              public void onBillingClientSetupFinished() {}

                            }, new BillingManager.ServiceConnectedListener() {
                              @Override
                              public void onServiceConnected() {}

                            });
                    mBillingManager.startServiceConnection(null, onBillingFailed);
                  }

                  if (loginType.equals("disabled")) {
                    loadGoodHomepage();
                  }
                }
              });
      dataLoadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else if (CommonFunctions.areSettingsLoaded()) {

      SharedPreferences preferences =
          SettingsUtils.getSettingsPreference(BaseApplication.getContext());
      String loginType =
          preferences.getString("android_login_type", "");
      // For example "login" or "login_subscription" gives true; "disabled" or "" gives false.
      boolean login =
          (!loginType.equals("disabled") && !loginType.isEmpty()) ? true
              : false;

      if (login) {
        if (!AuthorizeFunctions.isAuthorized()) {
          showAuthorizationActivity();
        } else {
          loadGoodHomepage();
        }
      } else if (!loginType.isEmpty()) {
        loadGoodHomepage();
      }
      InterstitialAdsController.getInstance().loadInterstitial();
    }
  }

  /**
   * Copies a pending post id (only if positive) and post URL from the OneSignal handler's static
   * fields into the launch intent. It then resets those fields so the same push is not applied
   * again on a later launch.
   */
  private void addOneSignalParamsToIntent() {
    if (OneSignalNotificationOpenedHandler.getOnesignal_post_id() > 0) {
      getIntent().putExtra(HomepageActivity.EXTRA_IS_FROM_PUSH, true);
      getIntent().putExtra(HomepageActivity.EXTRA_POST_ID,
          OneSignalNotificationOpenedHandler.getOnesignal_post_id());
    }
    if (OneSignalNotificationOpenedHandler.getOnesignal_post_url() != null) {
      getIntent().putExtra(HomepageActivity.EXTRA_IS_FROM_PUSH, true);
      getIntent().putExtra(HomepageActivity.EXTRA_URL,
          OneSignalNotificationOpenedHandler.getOnesignal_post_url());
    }
    OneSignalNotificationOpenedHandler.postIdToDefaultValue();
    OneSignalNotificationOpenedHandler.postUrlToDefaultValue();
  }

  @Override
  public void onPurchasesUpdated(List<Purchase> purchases) {
    SharedPreferences preference =
        SettingsUtils.getSettingsPreference(BaseApplication.getContext());
    String loginType =
        preference.getString("android_login_type",
            "disabled");
    if (loginType.equals("login_subscription")
        && CommonFunctions.areSettingsLoaded()) {
      new MySharedPreferences(BaseApplication.getContext())
          .setPreferencesSubscriptionOrderIdsFromPurchases(purchases);
      // Presence alone counts here; for example a single purchase of any SKU is enough.
      boolean isAnyPurchaseIdAvailableAndValid = (purchases.size() > 0);
      if (isAnyPurchaseIdAvailableAndValid) {
        AuthorizeFunctions.setSubscriptionStatus(true);
        AuthorizeFunctions.setPurchaseId(purchases.get(0).getSku());
        loadGoodHomepage();
      } else {
        AuthorizeFunctions.setSubscriptionStatus(false);
        manageCorrectLoaders();
      }
    } else {
      manageCorrectLoaders();
    }
  }

  @Override
  public void onBillingClientSetupFinished() {}

  @Override
  public void onServiceConnected() {}
}
