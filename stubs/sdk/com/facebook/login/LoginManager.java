// Stand-in for the Facebook SDK's com.facebook.login.LoginManager, written for this project (not the
// vendor's code).
package com.facebook.login;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

/**
 * Logs in and out. The login UI is not here: the login's outcome comes as an activity result
 * that the app hands to its CallbackManager (see CallbackManager for what that result carries).
 */
public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerLoginCallback(callback);
    }

    /**
     * Would start the login UI from the fragment (an androidx Fragment in this app, taken as an
     * Object so that these stand-ins need only the Android API); there is none here, so it starts
     * nothing.
     */
    public void logInWithReadPermissions(Object fragment, Collection<String> permissions) {
    }

    /** Clears the current token, which tells the AccessTokenTrackers. */
    public void logOut() {
        // Clears only the token; the SDK's logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
