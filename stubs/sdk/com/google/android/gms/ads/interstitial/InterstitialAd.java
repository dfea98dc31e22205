// Stand-in for Google Mobile Ads' com.google.android.gms.ads.interstitial.InterstitialAd, written
// for this project (not the vendor's code).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * A full-screen ad that shows nothing. {@link #load} always succeeds, and {@link #show} reports
 * the ad shown and then dismissed, as if the user closed it at once. Both report on the main looper.
 * A test reads how many ads were shown with {@link #shownAds()}.
 */
public class InterstitialAd {

    private static int shownAds;

    private FullScreenContentCallback fullScreenContentCallback;

    private InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            final InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadCallback.onAdLoaded(new InterstitialAd());
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        // Counted on every call, even for an ad shown before, which the SDK refuses to show again.
        shownAds++;
        final FullScreenContentCallback callback = fullScreenContentCallback;
        if (callback == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAdShowedFullScreenContent();
                callback.onAdDismissedFullScreenContent();
            }
        });
    }

    /** For tests: the ads shown in this JVM so far. */
    public static int shownAds() {
        return shownAds;
    }
}
