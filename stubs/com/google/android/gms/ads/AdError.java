/*
 * Stand-in for Google's Mobile Ads SDK, which no registry here serves: only what MPA calls,
 * showing no real ad.
 */
package com.google.android.gms.ads;

/**
 * Holds no code, message or domain, unlike the Mobile Ads SDK's AdError.
 */
public class AdError {
}
