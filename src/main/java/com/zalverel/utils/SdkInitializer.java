/*
 * Starts the third-party SDKs in a fixed order: AdMob with the app id saved in preferences,
 * Crashlytics, Firebase Analytics, the push notification manager, then Facebook when its app id
 * resource is set. The notification manager is initialised before its enabled flag is applied.
 * Facebook auto-logging and the tracker's Facebook id are set only inside the SDK's initialisation
 * callback.
 */
package com.zalverel.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalverel.push.NotificationManager;
import com.zalverel.tools.EventsTracker;
import com.vrfitness.android.R;

import io.fabric.sdk.android.Fabric;

public class SdkInitializer {

	public static void init(final Context context, final boolean fcmEnabled) {
		// Reads the same preferences file as SettingsUtils; an unsaved AdMob id is passed on as an
		// empty string.
		SharedPreferences preferences = context.getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
		String appId = preferences.getString("android_admob_app_id", "");
		MobileAds.initialize(context, appId);
		Fabric.with(context, new Crashlytics());

		// The application context is used for Firebase, notifications and Facebook, while AdMob
		// and Crashlytics get the context as passed.
		final Context appContext = context.getApplicationContext();
		// Firebase.
		FirebaseAnalytics.getInstance(appContext).setAnalyticsCollectionEnabled(true);

		// Firebase notification.
		NotificationManager.init(appContext);
		NotificationManager.toggleNotifications(fcmEnabled);

		// Facebook.
		final String facebookAnalyticsId = context.getString(R.string.facebook_appid);
		// An empty facebook_appid resource skips Facebook setup entirely, and the tracker never
		// receives an id.
		if(!facebookAnalyticsId.isEmpty()){
			FacebookSdk.setApplicationId(facebookAnalyticsId);
			FacebookSdk.sdkInitialize(appContext,  new FacebookSdk.InitializeCallback() {
				@Override
				public void onInitialized() {
					FacebookSdk.setAutoLogAppEventsEnabled(true);
					EventsTracker.getTracker().setFacebookId(facebookAnalyticsId);
				}
			});
		}
	}

}
