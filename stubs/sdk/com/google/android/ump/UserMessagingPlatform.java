// Stand-in for Google's User Messaging Platform class com.google.android.ump.UserMessagingPlatform,
// written for this project (not the vendor's code).
package com.google.android.ump;

import android.content.Context;

/** Gives the consent information and loads the consent form; the form always loads. */
public final class UserMessagingPlatform {

    private static final ConsentInformation CONSENT_INFORMATION = new ConsentInformation();

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return CONSENT_INFORMATION;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener successListener,
                                       OnConsentFormLoadFailureListener failureListener) {
        // Answers at once on the caller's thread; the real SDK loads the form in the background
        // and may report a failure.
        successListener.onConsentFormLoadSuccess(new ConsentForm());
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }
}
