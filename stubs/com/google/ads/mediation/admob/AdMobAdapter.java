// Stand-in for the AdMob mediation adapter: only its class is used, as the key under which
// network extras are added to an ad request.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
