/*
 * Builds the app's settings screen and wires its rows to actions: sharing the app, emailing
 * feedback, rating, clearing app data, logging out, opening configured links, managing a
 * subscription and reopening the AdMob consent form. onViewCreated inflates the optional push
 * section and then calls init, which stores the root view and context in mView and mContext; every
 * click handler and callback reads those fields, so init must run first. Which rows appear depends
 * on flags read through SettingsUtils, AuthorizeFunctions and the "ZalverelPreferences" file. A
 * local broadcast "updated-auth-state" refreshes the logout button once after sign-in state
 * changes.
 */
package com.zalverel.fragment;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.crashlytics.android.Crashlytics;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.zalverel.activity.SplashScreenActivity;
import com.zalverel.activity.SubscriptionActivity;
import com.zalverel.android.vrfitness.BuildConfig;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.GeneralSettings;
import com.zalverel.subscription.BillingManager;
import com.zalverel.tools.AdPlatform;
import com.zalverel.tools.AuthorizeFunctions;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.utils.LinkUtil;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.Utils;
import com.vrfitness.android.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

public class SettingsFragment extends Fragment {
	private View mView;
	private Context mContext;
	private ConsentInformation consentInformation;
	private ConsentForm form;
	private TextView subscribe_manager_button;
	private View subscribe_manager_separator;

	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_settings, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// If push notification is not enabled then there is no reason to show this.
		boolean isPushEnabled = SettingsUtils.isPushNotificationEnabled();
		// When push is enabled, the push settings are hosted as a child fragment inside
		// R.id.push_settings; otherwise the push header and the separator below it are hidden.
		if(isPushEnabled) {
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.push_settings, new PushSettingsFragment());
			ft.commit();
		}
		else {
			view.findViewById(R.id.settings_push_category).setVisibility(View.GONE);
			view.findViewById(R.id.settings_app_category_separator).setVisibility(View.GONE);
		}
		init(view);
		// Registered after init because init is what assigns mContext; registering earlier would
		// pass a null context.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(updatingAuthState, new IntentFilter("updated-auth-state"));
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The receiver may already have unregistered itself in onReceive; this covers the case
		// where no broadcast arrived while the view existed.
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this.updatingAuthState);
		// Removes whatever SettingsFragment sits in R.id.settings of the parent manager;
		// commitAllowingStateLoss lets this run even after the activity state has been saved.
		if(getFragmentManager() != null) {
			SettingsFragment hf = (SettingsFragment) getFragmentManager().findFragmentById(R.id.settings);
			if (hf != null) {
				getFragmentManager().beginTransaction().remove(hf).commitAllowingStateLoss();
			}
		}
	}

	/**
	 * Sets the logout button from AuthorizeFunctions.isAuthorized() and then unregisters itself,
	 * so only the first broadcast after onViewCreated is handled.
	 */
	private BroadcastReceiver updatingAuthState = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mView.findViewById(R.id.logout_button).setVisibility(AuthorizeFunctions.isAuthorized() ? View.VISIBLE : View.GONE);
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(updatingAuthState);
		}
	};

	/**
	 * Stores the view and context used by every later handler, then sets visibility, text, colors
	 * and click listeners for each row.
	 */
	public void init(View view) {
		mView = view;
		mContext = getContext();
		consentInformation = ConsentInformation.getInstance(mContext);

		LinearLayout content_policy = mView.findViewById(R.id.content_policy);
		// The consent row appears only when both the privacy policy URL and the AdMob app id are
		// stored and the consent SDK reports the device as in the EEA or of unknown location.
		if (isAdEnabled() && consentInformation.isRequestLocationInEeaOrUnknown()) {
			content_policy.setVisibility(View.VISIBLE);
			content_policy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					handleUserConsent();
				}
			});
		}
		else {
			content_policy.setVisibility(View.GONE);
		}

		String version = getResources().getString(R.string.app_version, BuildConfig.VERSION_NAME);
		TextView textViewToChange = mView.findViewById(R.id.app_version);
		textViewToChange.setText(version);
		SharedPreferences mSharedPreferences = mContext.getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
		boolean show_general_settings = CommonFunctions.getBooleanPreference(mSharedPreferences, "general_settings_enabled", false);
		GeneralSettings[] generalSettings = SettingsUtils.getGeneralSettings();
		// The general section needs all three: the stored flag set to true, a non-null array and
		// at least one entry.
		if (show_general_settings && generalSettings != null && generalSettings.length > 0) {
			mView.findViewById(R.id.settings_general_category).setVisibility(View.VISIBLE);
			this.showGeneralCategory(mView, generalSettings);
		}
		int headerColor = getHeaderColorBasedOnNavigationBarColorAndBrightness();

		TextView settings_app_category = mView.findViewById(R.id.settings_app_category);
		TextView general_category_text = mView.findViewById(R.id.general_category_text);
		TextView settings_push_category = mView.findViewById(R.id.settings_push_category);
		TextView text_about = view.findViewById(R.id.text_about);

		settings_app_category.setTextColor(headerColor);
		general_category_text.setTextColor(headerColor);
		settings_push_category.setTextColor(headerColor);
		text_about.setTextColor(headerColor);

		LinearLayout important_info_layout = (LinearLayout) mView.findViewById(R.id.layout_about);
		important_info_layout.setVisibility(getResources().getBoolean(R.bool.show_about) ? View.VISIBLE : View.GONE);

		LinearLayout important_info_button = (LinearLayout) mView.findViewById(R.id.button_about);
		important_info_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinkUtil.openInBrowser(mContext, getResources().getString(R.string.url_about));
			}
		});
		// Uses the stored authorization header here, while the broadcast receiver later uses
		// isAuthorized(); an empty header hides the button.
		mView.findViewById(R.id.logout_button).setVisibility(!AuthorizeFunctions.getAuthorizationHeader().equals("") ? View.VISIBLE : View.GONE);
		if (SettingsUtils.getCopyrightString().length() > 0) {
			TextView copyrightView = (TextView) mView.findViewById(R.id.button_copyright);
			copyrightView.setText(SettingsUtils.getCopyrightString());
		} else {
			mView.findViewById(R.id.button_copyright).setVisibility(View.GONE);
		}

		subscribe_manager_button = mView.findViewById(R.id.subscribe_manager_button);
		subscribe_manager_separator = mView.findViewById(R.id.subscribe_manager_separator);

		boolean subscription_enabled = SettingsUtils.isSubscriptionEnabled();
		// The subscription row is requested only for users with no authorization header; the
		// button itself stays in its layout state until the billing callback in
		// showSubscriptionManager makes it visible.
		if (subscription_enabled && AuthorizeFunctions.getAuthorizationHeader().equals("")) {
			this.showSubscriptionManager();
		}
		mView.findViewById(R.id.share_app_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showShareApp();
			}
		});
		if (SettingsUtils.showContactEmail()) {
			TextView email_us = mView.findViewById(R.id.email_us_button);
			email_us.setVisibility(View.VISIBLE);
			email_us.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendEmail();
				}
			});
		}
		mView.findViewById(R.id.rate_app_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showShowRatingPrompt();
			}
		});
		mView.findViewById(R.id.clear_app_data_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearApplicationData();
			}
		});
		mView.findViewById(R.id.logout_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginLogout();
			}
		});
	}

	/**
	 * Inflates one row per entry into general_settings_view and hides the app category separator,
	 * the same separator hidden when push is disabled.
	 */
	public void showGeneralCategory(View mView, GeneralSettings[] generalSettings) {
		LinearLayout generalSettingsView = (LinearLayout) mView.findViewById(R.id.general_settings_view);
		mView.findViewById(R.id.settings_app_category_separator).setVisibility(View.GONE);
		if (generalSettings != null) {
			for (final GeneralSettings item : generalSettings) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				View generalSettingsitem = inflater.inflate(R.layout.item_general_settings, generalSettingsView, false);
				generalSettingsitem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// "external" opens the system browser, "internal" a custom tab and
						// "native" the in-app browser with the label as title; any other method
						// value falls back to a custom tab.
						switch (item.getMethod()) {
							case "external":
								LinkUtil.openInBrowser(mContext, item.getLink());
								break;
							case "internal":
								LinkUtil.openInCustomTab(mContext, item.getLink());
								break;
							case "native":
								// The native browser gets the application context rather than the
								// fragment context.
								LinkUtil.openInNativeBrowser(BaseApplication.getContext(), item.getLink(), item.getLabel());
								break;
							default:
								LinkUtil.openInCustomTab(mContext, item.getLink());
								break;
						}
					}
				});
				TextView label = generalSettingsitem.findViewById(R.id.label);
				label.setText(item.getLabel());
				generalSettingsView.addView(generalSettingsitem);
			}
		}
	}

	/**
	 * Runs only when both consent preferences are non-empty and the privacy URL parses. The form
	 * is built first, then a consent info update is requested for the single publisher id; on
	 * success the form is loaded, and its loaded callback shows it. A failed update does nothing,
	 * so no form appears.
	 */
	private void handleAdMobConsent() {
		SharedPreferences mSharedPreferences = mContext.getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
		String privacyUrl = mSharedPreferences.getString("privacy_policy_url", "");
		String publishId = mSharedPreferences.getString("android_admob_app_id", "");
		if (privacyUrl.isEmpty() || publishId.isEmpty()) return;

		URL privacyUrlQ = null;
		try {
			privacyUrlQ = new URL(privacyUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// No form can be built without a valid privacy policy URL.
			return;
		}
		// Assigned to the field before the request so the success callback and the form listener
		// both find it set.
		form = createAdMobConsentForm(privacyUrlQ);

		String[] publisherIds = {publishId};
		consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
			@Override
			public void onConsentInfoUpdated(ConsentStatus consentStatus) {
				form.load();
			}

			@Override
			public void onFailedToUpdateConsentInfo(String errorDescription) {
			}
		});
	}

	private void handleUserConsent() {
		// The platform defaults to AdMob when the preference is missing; for any other platform a
		// tap on the consent row does nothing.
		String adPlatform = SettingsUtils.getSettingsPreference(mContext).getString("advertising_platform", AdPlatform.ADMOB.getSharedPreferencesName());
		if (adPlatform.equals(AdPlatform.ADMOB.getSharedPreferencesName())) {
			handleAdMobConsent();
		}
	}

	/**
	 * Offers personalized, non-personalized and ad-free choices; only the loaded event acts,
	 * showing the form held in the field, while open, close and error events are ignored.
	 */
	private ConsentForm createAdMobConsentForm(URL privacyUrl) {
		return new ConsentForm.Builder(mContext, privacyUrl)
				.withListener(new ConsentFormListener() {
					@Override
					public void onConsentFormLoaded() {
						if (form != null) {
							form.show();
						}
					}

					@Override
					public void onConsentFormOpened() {
					}

					@Override
					public void onConsentFormClosed(
							ConsentStatus consentStatus, Boolean userPrefersAdFree) {
					}

					@Override
					public void onConsentFormError(String errorDescription) {
					}
				})
				.withPersonalizedAdsOption()
				.withNonPersonalizedAdsOption()
				.withAdFreeOption()
				.build();
	}

	/**
	 * True only when both the privacy policy URL and the AdMob app id are non-empty, the same test
	 * handleAdMobConsent repeats before building a form.
	 */
	private boolean isAdEnabled() {
		SharedPreferences mSharedPreferences = mContext.getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
		String privacyUrl = mSharedPreferences.getString("privacy_policy_url", "");
		String publishId = mSharedPreferences.getString("android_admob_app_id", "");
		if (privacyUrl.isEmpty() || publishId.isEmpty()) return false;
		return true;
	}

	public void showShareApp() {
		String appUrl = "https://play.google.com/store/apps/details?id";
		String appPackage = "com.vrfitness.android";
		String shareText = String.format("%s=%s", appUrl, appPackage);

		EventsTracker.getTracker().trackSettingsAction("app_shared");

		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		share.setType("text/plain");
		share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

		// Goes straight to startActivity with no catch, unlike the email and rating actions.
		startActivity(share);
	}

	/**
	 * Builds a mailto intent to the configured contact address whose body begins with a separator
	 * and lists device details: app name, package, model, manufacturer, app version, OS release,
	 * display language, total RAM and screen size.
	 */
	public void sendEmail() {
		EventsTracker.getTracker().trackSettingsAction("sent_feedback");
		String support = SettingsUtils.getContactEmail();
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		long totalMemory = memoryInfo.totalMem;
		String totalMemorySize = Formatter.formatShortFileSize(mContext, totalMemory);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Height comes first, so a portrait screen 1080 pixels wide and 1920 high gives
		// "1920x1080".
		String screenSize = metrics.heightPixels + "x" + metrics.widthPixels;

		// ACTION_SENDTO with a mailto URI targets email apps; when none is installed the exception
		// is only logged to Crashlytics and the user sees nothing.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + support));
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback on " + mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				"\n\n---\n\n" +
						"App name: " + mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()) + "\n" +
						"Package name: " + mContext.getPackageName() + "\n" +
						"Device: " + android.os.Build.MODEL + "\n" +
						"Manufacturer: " + Build.MANUFACTURER + "\n" +
						"App version: " + BuildConfig.VERSION_NAME + "\n" +
						"OS: " + Build.VERSION.RELEASE + "\n" +
						"Device language: " + Locale.getDefault().getDisplayLanguage() + "\n" +
						"RAM (GB): " + totalMemorySize + "\n" +
						"Screen size: " + screenSize);
		try {
			startActivity(emailIntent);
		} catch (ActivityNotFoundException e) {
			Crashlytics.logException(e);
		}
	}

	public void showSubscriptionManager() {
		// The manager is not kept in a field; only onPurchasesUpdated acts, and the other two
		// callbacks are empty.
		BillingManager billingManager = new BillingManager(getActivity(), new BillingManager.BillingUpdatesListener() {
			@Override
			public void onBillingClientSetupFinished() {

			}

			@Override
			public void onPurchasesUpdated(List<Purchase> purchases) {
				MySharedPreferences mSharedPreferences = new MySharedPreferences(getContext());
				// Stores order ids from the purchases before deciding the button text.
				mSharedPreferences.setPreferencesSubscriptionOrderIdsFromPurchases(purchases);
				String message;
				// Starts from the stored subscription state; a purchase whose SKU equals the
				// configured purchase id can turn it true, but no purchase turns it false.
				boolean isSubscribed = AuthorizeFunctions.isSubscribed();
				for (Purchase purchase : purchases) {
					if (purchase.getSku().equals(AuthorizeFunctions.getPurchaseId())) {
						isSubscribed = true;
					}
				}
				message = isSubscribed ? SettingsUtils.getMenuArticleManageBtnText() : SettingsUtils.getMenuArticleSubscribeBtnText();
				subscribe_manager_button.setText(message);
				subscribe_manager_button.setVisibility(View.VISIBLE);
				subscribe_manager_separator.setVisibility(View.VISIBLE);
				// Copied into a final local because the anonymous click listener can only capture
				// effectively final variables.
				final boolean finalIsSubscribed = isSubscribed;
				subscribe_manager_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = null;
						// Subscribed users are sent to the subscription management URL; others
						// open SubscriptionActivity.
						if (finalIsSubscribed) {
							intent =
									new Intent(Intent.ACTION_VIEW,
											Uri.parse(getResources().getString(R.string.navigation_view_subscribed_url)));
						} else {
							intent =
									new Intent(getContext(),
											SubscriptionActivity.class);
						}
						startActivity(intent);
					}
				});
			}
		}, new BillingManager.ServiceConnectedListener() {
			@Override
			public void onServiceConnected() {

			}
		});
	}

	public void showShowRatingPrompt() {
		EventsTracker.getTracker().trackSettingsAction("app_rated");
		try {
			// The market scheme opens the store listing for this package; without a store app a
			// toast is shown and the exception is logged.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.mContext.getPackageName())));
		} catch (ActivityNotFoundException e) {
			Crashlytics.logException(e);
			Toast.makeText(this.mContext, getString(R.string.rate_me_no_play_store), Toast.LENGTH_SHORT).show();
		}
	}

	public void clearApplicationData() {
		// Tracked when the dialog opens, so a declined confirmation is counted too.
		EventsTracker.getTracker().trackSettingsAction("app_data_cleared");
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(R.string.settings_confirm_dialog_title);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//clear application data
				Intent intent = new Intent(BaseApplication.getContext(), SplashScreenActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// The restart is scheduled 100 ms ahead through AlarmManager because the process
				// is killed by System.exit below, so nothing in this process can start the splash
				// screen afterwards. FLAG_ONE_SHOT lets the pending intent fire only once; FLAG_IMMUTABLE is required from Android 12.
				PendingIntent pendingIntent = PendingIntent.getActivity(BaseApplication.getInstance().getBaseContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
				AlarmManager alarmManager = (AlarmManager) BaseApplication.getInstance().getBaseContext().getSystemService(android.content.Context.ALARM_SERVICE);
				alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);

				// Empties the same preferences file that supplies the ad, general settings and
				// consent values read above.
				SharedPreferences sp = BaseApplication.getContext().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
				sp.edit().clear().apply();

				// Deletes app files, closes every activity in this task's affinity and ends the
				// process; the alarm set above is what brings the app back.
				clearCacheData();
				getActivity().finishAffinity();
				System.exit(2);
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//nothing, just ignore clearing app
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Works on the parent of the cache directory, the app's data directory, and deletes each entry
	 * in it except "lib", so the cache folder itself is removed along with its siblings.
	 */
	public void clearCacheData() {
		File CacheLoc = BaseApplication.getInstance().getCacheDir();
		File parentCache = new File(CacheLoc.getParent());
		if (parentCache.exists()) {
			String[] children = parentCache.list();
			for (String child : children) {
				if (!child.equals("lib")) {
					deleteDir(new File(parentCache, child));
				}
			}
		}
	}

	/**
	 * Depth-first delete: a directory's children are removed first because File.delete only
	 * removes empty directories. The first child that fails stops the walk and returns false,
	 * leaving later entries in place. For a plain file only the final delete runs; a null argument
	 * reaches dir.delete(), whose NullPointerException is caught and turned into false.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (String child : children) {
				boolean success = deleteDir(new File(dir, child));
				if (!success) {
					return false;
				}
			}
		}
		try {
			return dir.delete();
		} catch (NullPointerException e) {
			return false;
		}
	}

	public void loginLogout() {
		// Logout happens before the restart so the splash screen starts with the session already
		// cleared.
		AuthorizeFunctions.authorizationLogout();

		//restart application
		Intent logoutIntent = new Intent(mContext, SplashScreenActivity.class);
		logoutIntent.putExtra("performLogout", true);
		// CLEAR_TASK with NEW_TASK removes the current back stack, so returning from the splash
		// screen cannot reach this screen.
		logoutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(logoutIntent);
	}

	/**
	 * Reads the navigation bar color string and parses it with DKGRAY as the fallback; a light
	 * color is replaced by DKGRAY, so a light bar color is never returned for the headers.
	 */
	private int getHeaderColorBasedOnNavigationBarColorAndBrightness() {
		SharedPreferences settings = SettingsUtils.getSettingsPreference(mContext);
		String colorStr = settings.getString("navigation_bar_background", "");
		int color = Utils.safeParseColor(colorStr, Color.DKGRAY);
		// Only dark navigation bar colors are used for the headers
		if (SettingsUtils.isColorDark(color)) {
			return color;
		}
		return Color.DKGRAY;
	}
}
