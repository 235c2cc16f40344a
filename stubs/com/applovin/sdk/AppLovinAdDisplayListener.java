package com.applovin.sdk;

/**
 * Stand-in for the AppLovin SDK's ad display listener (the served SDK needs AndroidX classes,
 * which this android.support app lacks).
 */
public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
