// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdError, written for this project (not
// the vendor's code).
package com.google.android.gms.ads;

/** An ad's error. None is made here: ads always load and show. */
public class AdError {

    AdError() {
    }
}
