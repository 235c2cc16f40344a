package com.applovin.sdk;

/**
 * Stand-in for the AppLovin SDK's ad sizes (the served SDK needs AndroidX classes, which this
 * android.support app lacks).
 */
public class AppLovinAdSize {
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize();
}
