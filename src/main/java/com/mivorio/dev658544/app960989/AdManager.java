/*
 * Picks the ad helpers from AdConfig at startup and sends every screen's ad calls through them.
 * The two static fields are the state they share: initialize overwrites interstitialHelper, and
 * showBanner and refresh use whichever helper is current. AdConfig.initialize must run first,
 * because otherwise every network reads as off and the Null helper stays.
 */
package com.mivorio.dev658544.app960989;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Sets up the ad networks that AdConfig turns on and holds the helpers that the screens' ads go
 * through. With no network on it holds the Null helpers, and every call does nothing.
 */
final class AdManager {
    static BannerHelperBase bannerHelper = new NullBannerHelper();
    static InterstitialHelperBase interstitialHelper = new NullInterstitialHelper();

    /**
     * Initializes the SDK of each network that is on and takes its interstitial helper (AppLovin's
     * when both are on). No network has a banner helper, so banners stay with NullBannerHelper.
     */
    static void initialize(Context appContext) {
        AdConfig config = AdConfig.getInstance();
        // Reset first, so a repeated call with every network now off falls back to the Null
        // helper.
        interstitialHelper = new NullInterstitialHelper();
        if (config.isEnabled("appbrain")) {
            AppBrainInterstitialHelper.initSdk(appContext);
            interstitialHelper = new AppBrainInterstitialHelper();
        }
        // AppBrain's SDK stays initialized even when this replaces its helper.
        if (config.isEnabled("applovin")) {
            AppLovinInterstitialHelper.initSdk(appContext);
            interstitialHelper = new AppLovinInterstitialHelper(config.getAppLovinKey());
        }
    }

    /**
     * Shows the banner in the container and starts loading an interstitial for the activity.
     */
    static void showBanner(Activity activity, LinearLayout container) {
        bannerHelper.showBanner(activity, container,
                activity.getResources().getConfiguration().orientation);
        interstitialHelper.load(activity);
    }

    /**
     * Drops the interstitial ad, so the next showBanner loads a fresh one.
     */
    static void refresh() {
        interstitialHelper.releaseAd();
        interstitialHelper.loading = false;
    }
}
