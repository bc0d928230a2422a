// Stand-in for the Consent SDK ConsentInformation: one per application, keeping the consent status
// (UNKNOWN at first). No consent server is reachable, so an update answers with the kept status,
// the location counts as unknown and no ad providers are known.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class ConsentInformation {
    private static ConsentInformation instance;

    private final Context appContext;
    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    private ConsentInformation(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new ConsentInformation(appContext);
        }
        return instance;
    }

    /** Answers on the main thread, as a real update answers later. */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(appContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(consentStatus);
            }
        });
    }

    /** Without a consent server the location cannot be told, so it counts as unknown. */
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public List<String> getAdProviders() {
        return new ArrayList<>();
    }
}
