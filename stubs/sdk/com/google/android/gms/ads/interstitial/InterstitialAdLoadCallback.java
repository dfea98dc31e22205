// Stand-in for Google Mobile Ads'
// com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback, written for this project (not
// the vendor's code).
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

/** Told how an interstitial load ended; each does nothing unless overridden. */
public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
