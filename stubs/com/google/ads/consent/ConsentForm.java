// Stand-in for the Consent SDK ConsentForm: keeps the options it is built with; as no consent
// server is reachable, loading reports an error to its listener and the form never opens.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;

import java.net.URL;

public class ConsentForm {
    private final Context context;
    private final URL privacyUrl;
    private final ConsentFormListener listener;
    private final boolean personalizedAdsOption;
    private final boolean nonPersonalizedAdsOption;
    private final boolean adFreeOption;

    private ConsentForm(Builder builder) {
        context = builder.context;
        privacyUrl = builder.privacyUrl;
        listener = builder.listener;
        personalizedAdsOption = builder.personalizedAdsOption;
        nonPersonalizedAdsOption = builder.nonPersonalizedAdsOption;
        adFreeOption = builder.adFreeOption;
    }

    /** The error is posted on the main thread, as a real load answers later. */
    public void load() {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConsentFormError("No consent server is reachable");
                }
            }
        });
    }

    /** Shows nothing, as the form never loads. */
    public void show() {
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalizedAdsOption;
        private boolean nonPersonalizedAdsOption;
        private boolean adFreeOption;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedAdsOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedAdsOption = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFreeOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
