// Stand-in for Google's User Messaging Platform class com.google.android.ump.ConsentForm, written
// for this project (not the vendor's code).
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * The consent form. It has no UI here: {@link #show} stands for the form shown and the user giving
 * consent a moment later, as the real form answers once the user taps: on the main looper the status
 * becomes OBTAINED and the listener hears of a dismissal with no error.
 */
public class ConsentForm {

    ConsentForm() {
    }

    public void show(Activity activity, final OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ConsentInformation.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
                listener.onConsentFormDismissed(null);
            }
        });
    }

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
