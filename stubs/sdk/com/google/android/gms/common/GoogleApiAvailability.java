// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability, written
// for this project (not the vendor's code).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/** Play services are always there: the availability is {@link ConnectionResult#SUCCESS}. */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Any code but SUCCESS counts as one the user can resolve (by installing or updating). */
    public boolean isUserResolvableError(int errorCode) {
        // The real class answers true only for a few codes, such as Play services missing,
        // outdated or disabled.
        return errorCode != ConnectionResult.SUCCESS;
    }

    /**
     * A plain alert naming the error code, or null when the code is not a resolvable error. The
     * request code is unused: there is no Play store here to start for a result.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (!isUserResolvableError(errorCode))
            return null;
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
