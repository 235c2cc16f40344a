package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;

/**
 * Stand-in for the AppLovin SDK's interstitial factory (the served SDK needs AndroidX classes,
 * which this android.support app lacks).
 */
public class AppLovinInterstitialAd {
    /**
     * Ignores both arguments, unlike AppLovin's factory, which uses them.
     */
    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAdDialog();
    }
}
