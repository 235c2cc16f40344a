/*
 * Provides an interstitial helper of type AdType.NONE whose network is never enabled. Loading,
 * showing and the readiness check all return false, and resetAd does nothing.
 */
package com.mivorio.dev658544.app960989;

import android.app.Activity;

public final class NullInterstitialHelper extends InterstitialHelperBase {

    @Override
    protected final int getAdType() {
        return AdType.NONE;
    }

    @Override
    protected final boolean isNetworkEnabled() {
        return false;
    }

    @Override
    protected final boolean loadAd(Activity activity) {
        return false;
    }

    @Override
    protected final boolean showAd(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isAdReady() {
        return false;
    }

    @Override
    protected final void resetAd() {}
}
