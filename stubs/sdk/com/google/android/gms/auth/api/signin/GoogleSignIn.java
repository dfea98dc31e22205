// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignIn, written for
// this project (not the vendor's code).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * The account picker is not here: {@link GoogleSignInClient#getSignInIntent()} only gives the
 * Intent the app starts for a result. The result Intent stands for the account the user picked; it
 * carries it as String extras:
 * <ul>
 * <li>{@link #EXTRA_ID} the account id (required: without it the sign-in failed or was cancelled),</li>
 * <li>{@link #EXTRA_EMAIL} the e-mail,</li>
 * <li>{@link #EXTRA_DISPLAY_NAME} the display name.</li>
 * </ul>
 * A test puts these extras on the Intent it returns for the sign-in request.
 */
public final class GoogleSignIn {

    public static final String EXTRA_ID = "google_sign_in_id";
    public static final String EXTRA_EMAIL = "google_sign_in_email";
    public static final String EXTRA_DISPLAY_NAME = "google_sign_in_display_name";

    /** Sign-in cancelled, the status of the ApiException when the result carries no account. */
    private static final int SIGN_IN_CANCELLED = 12501;

    /**
     * Kept in memory only, so a new process starts with none; the SDK stores it on the device.
     */
    private static GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /**
     * A completed task: the account the result Intent carries, which becomes the last signed-in
     * one, or an ApiException when the Intent carries none.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ID);
        if (id == null)
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "no account in the sign-in result"));

        lastAccount = new GoogleSignInAccount(id, data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_DISPLAY_NAME));
        return Tasks.forResult(lastAccount);
    }

    /** The last account got from a sign-in result, or null after a sign-out or before any. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    static void clearLastSignedInAccount() {
        lastAccount = null;
    }
}
