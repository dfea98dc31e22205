// Stand-in for the Facebook SDK's com.facebook.AccessToken, written for this project (not the
// vendor's code).
package com.facebook;

import org.json.JSONObject;

/**
 * The signed-in user's token. It carries that user's Graph profile, which
 * GraphRequest.newMeRequest answers with. There is at most one current token, kept for the JVM.
 */
public class AccessToken {

    private static AccessToken currentAccessToken;

    private final JSONObject profile;

    AccessToken(JSONObject profile) {
        this.profile = profile;
    }

    JSONObject getProfile() {
        return profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /** Makes the token current (null: none) and tells the tracking AccessTokenTrackers. */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken oldAccessToken = currentAccessToken;
        currentAccessToken = accessToken;
        // Runs trackers synchronously; the SDK broadcasts the change instead.
        AccessTokenTracker.notifyTrackers(oldAccessToken, accessToken);
    }
}
