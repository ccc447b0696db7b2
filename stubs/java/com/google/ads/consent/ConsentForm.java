// Stand-in for the Google consent SDK: load() reports the form loaded (or an error without a
// privacy policy URL); show() opens a dialog listing the options the form was built with, and
// the choice (or cancelling) closes it through the listener and is kept in ConsentInformation.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {

    private final Context context;
    private final URL privacyUrl;
    private final ConsentFormListener listener;
    private final List<String> labels = new ArrayList<>();
    private final List<ConsentStatus> choices = new ArrayList<>();

    private ConsentForm(Builder builder) {
        context = builder.context;
        privacyUrl = builder.privacyUrl;
        listener = builder.listener;
        if (builder.personalized) add("Keep seeing relevant ads", ConsentStatus.PERSONALIZED);
        if (builder.nonPersonalized) add("See ads that are less relevant", ConsentStatus.NON_PERSONALIZED);
        if (builder.adFree) add("Pay for the ad-free version", null);
    }

    private void add(String label, ConsentStatus status) {
        labels.add(label);
        choices.add(status);
    }

    /**
     * load() fetches no form: it only checks that a privacy URL was given, whereas the Google
     * consent SDK first loads its form into a web view.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (privacyUrl == null) listener.onConsentFormError("No privacy policy URL");
            else listener.onConsentFormLoaded();
        });
    }

    /**
     * show() opens the dialog even when no load() has finished, unlike the SDK, which then reports
     * through onConsentFormError that the form is not ready and shows nothing.
     */
    public void show() {
        final ConsentInformation information = ConsentInformation.getInstance(context);
        new AlertDialog.Builder(context)
                .setTitle("Ads and your data")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    ConsentStatus chosen = choices.get(which);
                    if (chosen != null) information.consentStatus = chosen;
                    listener.onConsentFormClosed(information.consentStatus, chosen == null);
                })
                .setOnCancelListener(dialog -> listener.onConsentFormClosed(information.consentStatus, false))
                .show();
        listener.onConsentFormOpened();
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalized;
        private boolean nonPersonalized;
        private boolean adFree;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFree = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
