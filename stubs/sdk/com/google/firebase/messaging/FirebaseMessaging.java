// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessaging, written for this project
// (not the vendor's code).
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * The device's push token: a random one, made the first time it is asked for and kept in the
 * SharedPreferences {@link #PREFS_NAME} (key {@link #KEY_TOKEN}) of the context FirebaseApp was
 * initialized with. Needs FirebaseApp.initializeApp first, as the real SDK does.
 */
public class FirebaseMessaging {

    public static final String PREFS_NAME = "firebase_messaging";
    public static final String KEY_TOKEN = "token";

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    /** A completed task with the device's token. */
    public Task<String> getToken() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return Tasks.forResult(token);
    }
}
