// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInOptions, written
// for this project (not the vendor's code).
package com.google.android.gms.auth.api.signin;

/**
 * What a sign-in asks for. Nothing reads it here: the account always carries the e-mail the result
 * Intent holds.
 */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static final class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
