// Stand-in for the Consent SDK ConsentStatus: the user's ad choice.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
