// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInAccount, written
// for this project (not the vendor's code).
package com.google.android.gms.auth.api.signin;

/** The signed-in account: id, e-mail and display name (see {@link GoogleSignIn}). */
public class GoogleSignInAccount {

    private final String id;
    private final String email;
    private final String displayName;

    GoogleSignInAccount(String id, String email, String displayName) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
