// Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds, written for this project
// (not the vendor's code).
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {

    private MobileAds() {
    }

    /** Nothing to set up here: the listener is told at once that initialization completed. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Called synchronously; the SDK reports completion later.
        if (listener != null)
            listener.onInitializationComplete(new InitializationStatus() {
            });
    }

    /** No ad plays sound here, so the volume is not kept. */
    public static void setAppVolume(float volume) {
    }
}
