/*
 * Stand-in for Google's Mobile Ads SDK, which no registry here serves: only what MPA calls,
 * showing no real ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    private final int width;

    private AdSize(int width) {
        this.width = width;
    }

    /**
     * A banner of the given width in dp.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Ignores the context and keeps no height, unlike the Mobile Ads SDK, which works out the
        // height for the device.
        return new AdSize(width);
    }

    public int getWidth() {
        return width;
    }
}
