// Stand-in for Firebase's com.google.firebase.analytics.FirebaseAnalytics, written for this project
// (not the vendor's code).
package com.google.firebase.analytics;

import android.content.Context;

/** Analytics that record nothing: the app logs no event. */
public final class FirebaseAnalytics {

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }
}
