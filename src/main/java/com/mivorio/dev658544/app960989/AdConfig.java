/*
 * Holds the ad networks that the manifest meta-data turns on, and AppLovin's SDK key, in one
 * shared instance. Until initialize runs, that instance is built from an empty Bundle. During that
 * time every isEnabled call is false and the key is null, so callers should use getInstance only
 * after initialize.
 */
package com.mivorio.dev658544.app960989;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Arrays;

/**
 * Which ad networks are on: those named, comma-separated, by the "ad_networks" meta-data of the
 * application in the manifest. None is on unless that is set.
 */
final class AdConfig {
    private static AdConfig instance = new AdConfig(new Bundle());

    private final String networks;
    private final String appLovinKey;

    private AdConfig(Bundle metaData) {
        // When the key is absent this is the empty string, which isEnabled splits into a single
        // empty entry.
        networks = metaData.getString("ad_networks", "");
        appLovinKey = metaData.getString("applovin.sdk.key");
    }

    /**
     * Reads the manifest's meta-data through the application context, so it runs after
     * MivorioApplication has stored that context.
     */
    static void initialize() {
        Context context = MivorioApplication.getAppContext();
        Bundle metaData = null;
        try {
            metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always found.
        }
        instance = new AdConfig(metaData != null ? metaData : new Bundle());
    }

    static AdConfig getInstance() {
        return instance;
    }

    boolean isEnabled(String network) {
        // Each comma-separated entry must match exactly, with no trimming and with case counted.
        // "appbrain,applovin" turns both on, but "appbrain, applovin" holds " applovin" and leaves
        // AppLovin off.
        return Arrays.asList(networks.split(",")).contains(network);
    }

    /**
     * AppLovin's SDK key, from the meta-data that the AppLovin SDK itself reads; null when unset.
     */
    String getAppLovinKey() {
        return appLovinKey;
    }
}
