// Stand-in for the Facebook SDK's com.facebook.CallbackManager, written for this project (not the
// vendor's code).
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands a login's activity result to the FacebookCallback that LoginManager registered. The login
 * UI is not here: a test gives the result as an Intent whose String extras are the profile of the
 * user who logged in, as the Graph API names it:
 * <ul>
 * <li>{@link #EXTRA_ID} the user id (required: without it the login was cancelled),</li>
 * <li>{@link #EXTRA_NAME}, {@link #EXTRA_EMAIL}, {@link #EXTRA_GENDER} ("male" or "female"),
 * {@link #EXTRA_BIRTHDAY} ("MM/DD/YYYY") and {@link #EXTRA_LINK}, each optional.</li>
 * </ul>
 * With a profile, the result makes a new current AccessToken (which tells the AccessTokenTrackers)
 * and then calls onSuccess; without one it calls onCancel. The request and result codes are not
 * looked at.
 */
public class CallbackManager {

    public static final String EXTRA_ID = "facebook_id";
    public static final String EXTRA_NAME = "facebook_name";
    public static final String EXTRA_EMAIL = "facebook_email";
    public static final String EXTRA_GENDER = "facebook_gender";
    public static final String EXTRA_BIRTHDAY = "facebook_birthday";
    public static final String EXTRA_LINK = "facebook_link";

    private FacebookCallback<LoginResult> loginCallback;

    private CallbackManager() {
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** LoginManager.registerCallback hands its callback here. */
    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        this.loginCallback = callback;
    }

    /** True when a registered callback was called. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (loginCallback == null)
            return false;

        String id = data == null ? null : data.getStringExtra(EXTRA_ID);
        // onError is never called here, unlike the SDK, which reports failed logins through it.
        if (id == null) {
            loginCallback.onCancel();
            return true;
        }

        JSONObject profile = new JSONObject();
        try {
            profile.put("id", id);
            putExtra(profile, "name", data, EXTRA_NAME);
            putExtra(profile, "email", data, EXTRA_EMAIL);
            putExtra(profile, "gender", data, EXTRA_GENDER);
            putExtra(profile, "birthday", data, EXTRA_BIRTHDAY);
            putExtra(profile, "link", data, EXTRA_LINK);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        AccessToken accessToken = new AccessToken(profile);
        AccessToken.setCurrentAccessToken(accessToken);
        loginCallback.onSuccess(new LoginResult(accessToken));
        return true;
    }

    private static void putExtra(JSONObject profile, String field, Intent data, String extra) throws JSONException {
        String value = data.getStringExtra(extra);
        if (value != null)
            profile.put(field, value);
    }
}
