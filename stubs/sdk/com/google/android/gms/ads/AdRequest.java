// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest, written for this project
// (not the vendor's code).
package com.google.android.gms.ads;

import android.os.Bundle;

/** A request for an ad. There is no ad network here, so nothing reads what it is built with. */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
