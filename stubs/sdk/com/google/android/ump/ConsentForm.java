// Stand-in for Google's User Messaging Platform class com.google.android.ump.ConsentForm, written
// for this project (not the vendor's code).
package com.google.android.ump;

import android.app.Activity;

/**
 * The consent form. It has no UI here: {@link #show} stands for the form shown and the user giving
 * consent, so the status becomes OBTAINED and the listener hears of a dismissal with no error.
 */
public class ConsentForm {

    ConsentForm() {
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        ConsentInformation.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
        listener.onConsentFormDismissed(null);
    }

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
