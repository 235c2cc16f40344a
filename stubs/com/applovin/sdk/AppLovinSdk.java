package com.applovin.sdk;

import android.content.Context;

/**
 * Stand-in for the AppLovin SDK's entry class (the served SDK needs AndroidX classes, which this
 * android.support app lacks), with the members its caller uses. It has no ads to serve.
 */
public class AppLovinSdk {
    private static final AppLovinSdk instance = new AppLovinSdk();

    /**
     * Empty here, whereas AppLovin's call starts the SDK.
     */
    public static void initializeSdk(Context context) {
    }

    public static AppLovinSdk getInstance(Context context) {
        return instance;
    }

    public AppLovinAdService getAdService() {
        return new AppLovinAdService();
    }
}
