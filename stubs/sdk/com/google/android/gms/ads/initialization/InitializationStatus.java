// Stand-in for Google Mobile Ads' com.google.android.gms.ads.initialization.InitializationStatus,
// written for this project (not the vendor's code).
package com.google.android.gms.ads.initialization;

/** The outcome of MobileAds.initialize; the app reads nothing of it. */
public interface InitializationStatus {
}
