package com.applovin.sdk;

/**
 * Stand-in for the AppLovin SDK's loaded ad (the served SDK needs AndroidX classes, which this
 * android.support app lacks).
 */
public interface AppLovinAd {
}
