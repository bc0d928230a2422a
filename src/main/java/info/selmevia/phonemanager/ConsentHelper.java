/*
 * Keeps the ad consent state shared with MainActivity. handleConsent asks the consent SDK for the
 * user's status and whether the request comes from the EEA or an unknown location. It stores the
 * status in MainActivity.consentStatus and the location in bEEAOrUnknownLocation, and shows a
 * consent form when no choice exists yet. processAdRequestBuilder later reads that state to mark
 * ad requests as non-personalized, so handleConsent's callback must have run first: until then the
 * status is null and requests go out unchanged.
 */
package info.selmevia.phonemanager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentHelper {
    /**
     * Starts true, so until handleConsent's callback reports a location the user is treated as in
     * the EEA or unknown; every successful update overwrites it.
     */
    public static boolean bEEAOrUnknownLocation = true;

    /**
     * Changes the builder only for users in the EEA or an unknown location who chose
     * non-personalized ads; a null status (no update yet), an UNKNOWN status or a location outside
     * the EEA leaves the request untouched.
     */
    public static void processAdRequestBuilder(Context context, AdRequest.Builder builder) {
        if (context == null || builder == null) {
            return;
        }

        if (MainActivity.consentStatus == null) {
            return;
        }

        if (!bEEAOrUnknownLocation) {
            return;
        }

        if (IsAdTypeNotSelected()) {
            return;
        }

        Bundle bundle = null;

        // A PERSONALIZED status leaves bundle null, so the request carries no extras and only the
        // PA log line marks it.
        if (MainActivity.consentStatus.equals(ConsentStatus.NON_PERSONALIZED)) {
            // For non-personalized ads.
            bundle = new Bundle();
            // The "npa" = "1" extras on the AdMob adapter are the SDK's flag for a
            // non-personalized request.
            bundle.putString("npa", "1");
        }

        if (bundle != null) {
            Log.d("PhoneManager", "*** NPA");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        } else {
            Log.d("PhoneManager", "*** PA");
        }
    }


    /**
     * Asynchronous: the method returns once the update has started, and onDone or onAdFree run
     * later from SDK callbacks. onDone runs when the user is outside the EEA, already has a
     * choice, or closes the form with a personalized or non-personalized choice. onAdFree runs
     * when the form closes with the ad-free option. If the update or the form fails, only a log
     * line is written and neither callback runs.
     */
    public static void handleConsent(final Context context, final String formUrl, final Runnable onDone, final Runnable onAdFree) {
        if (context == null) {
            return;
        }

        try {
            ConsentInformation consentInformation = ConsentInformation.getInstance(context);
            String[] publisherIds = {"pub-0000000000000000"};
            consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    // Stored before any branching, so processAdRequestBuilder and
                    // IsAdTypeNotSelected see the fresh status even while the form is shown.
                    MainActivity.consentStatus = consentStatus;

                    Log.d("PhoneManager", "*** adProviders: " + ConsentInformation.getInstance(context).getAdProviders().size());

                    if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                        bEEAOrUnknownLocation = true;
                        Log.d("PhoneManager", "*** IN EEA / UNKNOWN LOCATION");

                        Log.d("PhoneManager", "*** onConsentInfoUpdated: " + consentStatus.toString());
                        // UNKNOWN means no choice has been made yet, so the form is shown and
                        // onDone waits until it closes.
                        if(IsAdTypeNotSelected()) {
                            showConsentDialog(context);
                        } else {
                            if (onDone != null) {
                                onDone.run();
                            }
                        }
                    } else {
                        bEEAOrUnknownLocation = false;
                        Log.d("PhoneManager", "*** NOT IN EEA");
                        if (onDone != null) {
                            onDone.run();
                        }
                    }
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    Log.d("PhoneManager", "*** onFailedToUpdateConsentInfo: " + errorDescription);
                }

                // To show consent form
                ConsentForm consentForm = null;

                // Builds a form offering personalized, non-personalized and ad-free options and
                // starts loading it. The form is kept in the listener's consentForm field so
                // onConsentFormLoaded can show it later. If formUrl does not parse, the exception
                // is printed and privacyUrl stays null when passed to the builder.
                private void showConsentDialog(final Context context) {
                    Log.d("PhoneManager", "*** showConentDialog... " );
                    URL privacyUrl = null;
                    try {
                        privacyUrl = new URL(formUrl);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    consentForm = new ConsentForm.Builder(context, privacyUrl)
                            .withListener(new ConsentFormListener() {
                                @Override
                                public void onConsentFormLoaded() {
                                    Log.d("PhoneManager", "*** onConsentFormLoaded");
                                    consentForm.show();
                                }

                                @Override
                                public void onConsentFormOpened() {
                                    Log.d("PhoneManager", "*** onConsentFormOpened");
                                }

                                @Override
                                public void onConsentFormClosed(
                                        ConsentStatus consentStatus, Boolean userPrefersAdFree) {

                                    // The status picked in the form replaces the stored one; an
                                    // UNKNOWN status matches none of the branches below, so
                                    // neither callback runs.
                                    MainActivity.consentStatus = consentStatus;

                                    Log.d("PhoneManager", "*** onConsentFormClosed");

                                    // The ad-free choice is checked first, so onAdFree runs
                                    // instead of onDone whatever status came back.
                                    if(userPrefersAdFree) {
                                        if(onAdFree != null) {
                                            onAdFree.run();
                                        }
                                    } else if(consentStatus.equals(ConsentStatus.NON_PERSONALIZED)) {
                                        if (onDone != null) {
                                            onDone.run();
                                        }
                                    } else if(consentStatus.equals(ConsentStatus.PERSONALIZED)) {
                                        if (onDone != null) {
                                            onDone.run();
                                        }
                                    }
                                }

                                @Override
                                public void onConsentFormError(String errorDescription) {
                                    Log.d("PhoneManager", "*** onConsentFormError: " + errorDescription);
                                }
                            })
                            .withPersonalizedAdsOption()
                            .withNonPersonalizedAdsOption()
                            .withAdFreeOption()
                            .build();
                    // Loading finishes asynchronously; show() is called from onConsentFormLoaded,
                    // not here.
                    consentForm.load();
                }
            });
        } catch(Exception e) {
            // Only exceptions thrown while starting the request land here; later failures arrive
            // through onFailedToUpdateConsentInfo.
            e.printStackTrace();
        }
    }

    /**
     * True for an UNKNOWN status and also before any status is stored, because equals on a null
     * status throws and the catch returns true.
     */
    public static boolean IsAdTypeNotSelected() {
        try {
            if (MainActivity.consentStatus.equals(ConsentStatus.UNKNOWN)){
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * True only while the user is, or may be, in the EEA and has made no choice, which includes
     * the time before the first update, since both values default that way.
     */
    public static boolean canSkipAd(Context context) {
        try {
            return bEEAOrUnknownLocation && IsAdTypeNotSelected();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
