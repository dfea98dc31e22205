// Stand-in for Google's User Messaging Platform class com.google.android.ump.ConsentInformation,
// written for this project (not the vendor's code).
package com.google.android.ump;

import android.app.Activity;

/**
 * The user's consent status: {@link ConsentStatus#NOT_REQUIRED} unless a test sets another with
 * {@link #setConsentStatus(int)}. The status is kept for the whole JVM, so a test that sets it
 * sets it back. Updating the information always succeeds and keeps the status; a consent form
 * dismissed without error makes it {@link ConsentStatus#OBTAINED}.
 */
public class ConsentInformation {

    /** The statuses, with the values of the real SDK. */
    public interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    private static int consentStatus = ConsentStatus.NOT_REQUIRED;

    ConsentInformation() {
    }

    /** For tests: the status every ConsentInformation reports from now on. */
    public static void setConsentStatus(int status) {
        consentStatus = status;
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        // Answers at once on the caller's thread, before this returns; the real SDK answers later,
        // on the main thread.
        successListener.onConsentInfoUpdateSuccess();
    }

    /** Ads may be requested once consent is obtained or not required. */
    public boolean canRequestAds() {
        return consentStatus == ConsentStatus.NOT_REQUIRED || consentStatus == ConsentStatus.OBTAINED;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
