// Stand-in for the Facebook SDK's com.facebook.login.LoginResult, written for this project (not the
// vendor's code).
package com.facebook.login;

import com.facebook.AccessToken;

/** A successful login: the new current token. */
public class LoginResult {

    private final AccessToken accessToken;

    /**
     * Carries no permission sets, unlike the SDK's LoginResult.
     */
    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
