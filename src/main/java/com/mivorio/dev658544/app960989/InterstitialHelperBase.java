/*
 * Keeps one flag: load sets it from the result of the subclass's loadAd, and onAdFailed and
 * onAdCompleted clear it. The shown and dismissed events leave it unchanged.
 */
package com.mivorio.dev658544.app960989;

import android.app.Activity;

/**
 * Base of the interstitial helpers: each one loads and shows its network's ads and reports here
 * when an ad is shown, fails to load, is dismissed and completes. A new load starts only when no
 * earlier one is pending, that is until that ad fails or completes.
 */
public abstract class InterstitialHelperBase {
    /** True from a started load until its ad fails to load or completes. */
    boolean loading;

    protected abstract int getAdType();

    protected abstract boolean isNetworkEnabled();

    protected abstract boolean loadAd(Activity activity);

    protected abstract boolean showAd(Activity activity);

    protected abstract boolean isAdReady();

    protected abstract void resetAd();

    /** Drops the loaded ad; helpers that hold one override this. */
    protected void releaseAd() {
    }

    public String getNetworkName() {
        // Subclasses override this to name their network; the base reports "none".
        return "none";
    }

    /** Starts loading an ad for the activity unless a load is pending. */
    final void load(Activity activity) {
        if (!loading) {
            // A false return from loadAd leaves loading false, so the next call to load tries
            // again.
            loading = loadAd(activity);
        }
    }

    protected final void onAdShown(Activity activity) {
        // Nothing to do until the ad is dismissed.
    }

    protected final void onAdFailed() {
        loading = false;
    }

    protected final void onAdDismissed() {
        // Nothing to do until the ad completes.
    }

    protected final void onAdCompleted() {
        loading = false;
    }
}
