// Stand-in for Play In-App Review's com.google.android.play.core.review.ReviewInfo, written for this
// project (not the vendor's code).
package com.google.android.play.core.review;

/** The permission to launch one review flow; it carries nothing here. */
public class ReviewInfo {

    ReviewInfo() {
    }
}
