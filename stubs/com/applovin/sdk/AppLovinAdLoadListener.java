package com.applovin.sdk;

/**
 * Stand-in for the AppLovin SDK's ad load listener (the served SDK needs AndroidX classes, which
 * this android.support app lacks).
 */
public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
