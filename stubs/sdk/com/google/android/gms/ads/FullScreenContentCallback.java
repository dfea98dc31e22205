// Stand-in for Google Mobile Ads' com.google.android.gms.ads.FullScreenContentCallback, written for
// this project (not the vendor's code).
package com.google.android.gms.ads;

/** Told of a full-screen ad's events; each does nothing unless overridden. */
public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
