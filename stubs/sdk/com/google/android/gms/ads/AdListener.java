// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener, written for this project
// (not the vendor's code).
package com.google.android.gms.ads;

/** Told of a banner's events; each does nothing unless overridden. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdOpened() {
    }
}
