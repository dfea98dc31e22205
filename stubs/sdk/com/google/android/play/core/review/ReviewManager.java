// Stand-in for Play In-App Review's com.google.android.play.core.review.ReviewManager, written for
// this project (not the vendor's code).
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * The review flow. There is no Play store here: the request gives a ReviewInfo at once and the
 * launch completes at once, as when the store decides to show nothing. A test reads how many
 * flows were launched with {@link #launchedFlows()}.
 */
public class ReviewManager {

    private static int launchedFlows;

    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        launchedFlows++;
        return Tasks.forResult(null);
    }

    /** For tests: the review flows launched in this JVM so far. */
    public static int launchedFlows() {
        return launchedFlows;
    }
}
