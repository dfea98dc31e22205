// Stand-in for Firebase's com.google.firebase.FirebaseApp, written for this project (not the
// vendor's code).
package com.google.firebase;

import android.content.Context;

/**
 * The default Firebase app. Initializing sets nothing up; it only keeps the application context,
 * where FirebaseMessaging keeps its token.
 */
public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static FirebaseApp initializeApp(Context context) {
        // Each call replaces the default app; the real SDK keeps the first and returns it again.
        defaultApp = new FirebaseApp(context.getApplicationContext());
        return defaultApp;
    }

    /** The app of the last initializeApp; IllegalStateException before any. */
    public static FirebaseApp getInstance() {
        if (defaultApp == null)
            throw new IllegalStateException("FirebaseApp is not initialized");
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
