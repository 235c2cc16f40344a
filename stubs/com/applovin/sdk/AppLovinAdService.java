package com.applovin.sdk;

/**
 * Stand-in for the AppLovin SDK's ad service (the served SDK needs AndroidX classes, which this
 * android.support app lacks). It has no ads: a request is never answered.
 */
public class AppLovinAdService {
    public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
    }
}
