// Stand-in for the Consent SDK ConsentFormListener: the events of a consent form.
package com.google.ads.consent;

public interface ConsentFormListener {
    void onConsentFormLoaded();

    void onConsentFormOpened();

    void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree);

    void onConsentFormError(String errorDescription);
}
