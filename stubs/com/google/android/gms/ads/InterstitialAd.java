// Stand-in for the Mobile Ads InterstitialAd: no ad server exists here, so every load fails with a
// network error, reported to the listener on the main thread, and no ad is ever shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;

public class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** The failure is posted, as a real load answers later; it goes to the listener set by then. */
    public void loadAd(AdRequest adRequest) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                }
            }
        });
    }

    /** No load ever succeeds here. */
    public boolean isLoaded() {
        return false;
    }

    /** Shows nothing, as no ad is ever loaded. */
    public void show() {
    }
}
