// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService, written for this
// project (not the vendor's code).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service pushes are delivered to. Nothing delivers them here: a test calls
 * {@link #onMessageReceived} on the app's service itself, with a RemoteMessage of the push's data.
 */
public class FirebaseMessagingService extends Service {

    /** Called with a new token of the device; does nothing unless overridden. */
    public void onNewToken(String token) {
    }

    /** Called with a push; does nothing unless overridden. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
