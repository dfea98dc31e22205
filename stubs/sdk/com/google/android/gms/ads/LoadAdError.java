// Stand-in for Google Mobile Ads' com.google.android.gms.ads.LoadAdError, written for this project
// (not the vendor's code).
package com.google.android.gms.ads;

/** A load's error. None is made here: ads always load. */
public class LoadAdError extends AdError {

    LoadAdError() {
    }
}
