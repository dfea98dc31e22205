// Stand-in for Google Mobile Ads' com.google.ads.mediation.admob.AdMobAdapter, written for this
// project (not the vendor's code).
package com.google.ads.mediation.admob;

/** Only the class is used: it keys the network extras of an AdRequest. */
public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
