package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;

/**
 * Stand-in for the AppLovin SDK's interstitial dialog (the served SDK needs AndroidX classes,
 * which this android.support app lacks). It shows nothing.
 */
public class AppLovinInterstitialAdDialog {
    /**
     * Drops the listener, which AppLovin's dialog keeps for its callbacks.
     */
    public void setAdLoadListener(AppLovinAdLoadListener listener) {
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
    }

    public void showAndRender(AppLovinAd ad) {
    }
}
