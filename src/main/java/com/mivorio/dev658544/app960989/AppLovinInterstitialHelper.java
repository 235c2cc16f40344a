/*
 * Adapts the AppLovin SDK to the shared interstitial lifecycle. loadAd creates a dialog, registers
 * this object for load and display events and requests the next interstitial. adReceived keeps the
 * ad, and isAdReady and showAd need both the dialog and the ad. A failed load or a hidden ad
 * clears both fields, and a hidden ad also reports dismissal and then completion. setUserConsent
 * keeps the SDK consent in step with a stored preference.
 */
package com.mivorio.dev658544.app960989;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;

public final class AppLovinInterstitialHelper extends InterstitialHelperBase implements AppLovinAdDisplayListener, AppLovinAdLoadListener {

    private String appKey = null;
    /**
     * Given a value only by adReceived; together with dialog it decides readiness.
     */
    private AppLovinAd loadedAd;
    private AppLovinInterstitialAdDialog dialog;

    public AppLovinInterstitialHelper(String appKey) {
        this.appKey = appKey;
    }

    @Override
    protected final int getAdType() {
        return AdType.INTERSTITIAL;
    }

    @Override
    protected final boolean isNetworkEnabled() {
        return AdConfig.getInstance().isEnabled("applovin");
    }

    /**
     * Initializes AppLovin in the context of the application.
     * @param appContext for AppLovin to initialize.
     */
    static void initSdk(Context appContext) {
        // A null context is ignored rather than passed to the SDK.
        if (appContext != null) {
            AppLovinSdk.initializeSdk(appContext);
        }
    }

    static void setUserConsent(Context context, boolean userConsent) {
        if (context != null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean updatedConsentValue = false;

            // check if key doesn't exist so we create it or if it's different from value we received
            if (!sharedPrefs.contains("applovin_consent") || sharedPrefs.getBoolean("applovin_consent", true) != userConsent) {
                updatedConsentValue = true;
            }

            if (updatedConsentValue) {
                // set AppLovin consent and preference
                AppLovinPrivacySettings.setHasUserConsent(userConsent, context);
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("applovin_consent", userConsent).apply();
            }
        }
    }

    @Override
    protected final boolean isAdReady() {
        return dialog != null && loadedAd != null;
    }

    @Override
    protected final boolean loadAd(Activity activity) {
        if (activity == null || !isNetworkEnabled()) {
            return false;
        }

        AppLovinSdk sdkInstance = AppLovinSdk.getInstance(activity);
        // Each load replaces any earlier dialog, so one helper tracks a single pending
        // interstitial.
        dialog = AppLovinInterstitialAd.create(sdkInstance, activity);

        if (dialog != null) {
            dialog.setAdLoadListener(this);
            dialog.setAdDisplayListener(this);
            // The ad arrives later through adReceived or failedToReceiveAd, so a true return only
            // means the dialog was created and the request was issued.
            sdkInstance.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
        }

        return dialog != null;
    }

    @Override
    protected final boolean showAd(Activity activity) {
        if (isNetworkEnabled()) {
            if (dialog != null) {
                if (loadedAd != null) {
                    // onAdShown is reported before showAndRender, and true is returned without any
                    // result from the dialog.
                    onAdShown(activity);

                    dialog.showAndRender(loadedAd);
                    return true;
                } else {
                    Log.w("AppLovinInterstitialHelper ", "AppLovin interstitial not shown - loadedAd is null.");
                }
            } else {
                Log.w("AppLovinInterstitialHelper ", "AppLovin interstitial not shown - mInterstitial is null.");
            }
        }

        return false;
    }

    @Override
    protected final void resetAd() {
        dialog = null;
        loadedAd = null;
    }

    @Override
    public final String getNetworkName() {
        return "applovin";
    }

    @Override
    protected final void releaseAd() {
        dialog = null;
        loadedAd = null;
    }

    @Override
    public final void adReceived(final AppLovinAd ad) {
        loadedAd = ad;

        validateAppKey();
    }

    @Override
    public final void failedToReceiveAd(final int reason) {
        validateAppKey();

        dialog = null;
        loadedAd = null;

        onAdFailed();
    }

    @Override
    public final void adDisplayed(final AppLovinAd ad) {

    }

    @Override
    public final void adHidden(AppLovinAd appLovinAd) {
        // Both fields are cleared before the callbacks, so isAdReady already returns false when
        // they run.
        dialog = null;
        loadedAd = null;

        onAdDismissed();
        onAdCompleted();
    }

    private void validateAppKey() {
        "".equals(appKey);
    }
}
