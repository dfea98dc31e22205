// Stand-in for the Facebook SDK's com.facebook.FacebookSdk, written for this project (not the
// vendor's code).
package com.facebook;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /** The stand-in logs nothing, so there is no debug output to switch. */
    public static void setIsDebugEnabled(boolean enabled) {
    }
}
