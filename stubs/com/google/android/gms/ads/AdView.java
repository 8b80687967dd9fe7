/*
 * Stand-in for Google's Mobile Ads SDK, which no registry here serves: only what MPA calls,
 * showing no real ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    /**
     * As the SDK requires, the unit id and the size must be set first.
     */
    public void loadAd(AdRequest adRequest) {
        // Only this check is made here; the Mobile Ads SDK goes on to request and display an ad.
        if (adUnitId == null || adSize == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
