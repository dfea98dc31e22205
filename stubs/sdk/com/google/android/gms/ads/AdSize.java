// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdSize, written for this project (not
// the vendor's code).
package com.google.android.gms.ads;

import android.content.Context;

/** A banner size in density-independent pixels. */
public class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize FULL_BANNER = new AdSize(468, 60);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * An anchored banner as wide as asked, with the height of the largest fixed banner that fits
     * in that width.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Width 500 gives height 60; the SDK picks the height by other means.
        int height = width >= LEADERBOARD.width ? LEADERBOARD.height
                : width >= FULL_BANNER.width ? FULL_BANNER.height : BANNER.height;
        return new AdSize(width, height);
    }
}
