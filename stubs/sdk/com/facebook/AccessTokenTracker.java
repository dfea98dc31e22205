// Stand-in for the Facebook SDK's com.facebook.AccessTokenTracker, written for this project (not the
// vendor's code).
package com.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Told when the current AccessToken changes, between startTracking and stopTracking. It is told at
 * once, on the thread that changes the token.
 */
public abstract class AccessTokenTracker {

    private static final List<AccessTokenTracker> TRACKERS = new ArrayList<AccessTokenTracker>();

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
                                                        AccessToken currentAccessToken);

    /**
     * Needs an explicit call; the SDK's constructor starts tracking.
     */
    public void startTracking() {
        if (!TRACKERS.contains(this))
            TRACKERS.add(this);
    }

    public void stopTracking() {
        TRACKERS.remove(this);
    }

    static void notifyTrackers(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        // A copy, since a tracker may stop tracking from its own callback.
        for (AccessTokenTracker tracker : new ArrayList<AccessTokenTracker>(TRACKERS))
            tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
    }
}
