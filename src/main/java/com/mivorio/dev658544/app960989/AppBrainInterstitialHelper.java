/*
 * Adapts the AppBrain SDK to the shared interstitial lifecycle. initSdk must run before loadAd,
 * which builds a request with this object as its listener. The listener methods then set or clear
 * the loaded flag that showAd and isAdReady check. A failure clears the ad and reports onAdFailed,
 * while closing the ad reports dismissal and then completion.
 */
package com.mivorio.dev658544.app960989;

import android.app.Activity;
import android.content.Context;

import com.appbrain.d_2;
import com.appbrain.g_2;
import com.appbrain.h_2;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase implements h_2 {

    /**
     * Static, so one initSdk call serves every instance; loadAd returns false until it is set.
     */
    private static boolean initialized = false;
    private boolean loaded;
    private g_2 ad;

    @Override
    protected final int getAdType() {
        return AdType.INTERSTITIAL;
    }

    @Override
    protected final boolean isNetworkEnabled() {
        return AdConfig.getInstance().isEnabled("appbrain");
    }

    /**
     * Initializes AppBrain in the context of the application.
     */
    static void initSdk(Context context) {
        if (!initialized) {
            d_2.a(context);
            initialized = true;
        }
    }


    @Override
    protected final boolean loadAd(Activity activity) {
        if (!initialized || activity == null || !isNetworkEnabled()) {
            return false;
        }

        // Cleared before the request so that an earlier load cannot make the new ad look ready
        // before f runs.
        loaded = false;
        ad = g_2.a().a(this).a(activity);
        return ad != null;
    }

    @Override
    protected final boolean showAd(Activity activity) {
        boolean displayed = false;
        if (isNetworkEnabled() && ad != null && loaded) {
            displayed = ad.b(activity);
            if (displayed) {
                onAdShown(activity);
            }
        }
        return displayed;
    }

    @Override
    protected final boolean isAdReady() {
        return ad != null && loaded;
    }

    @Override
    protected final void resetAd() {
        ad = null;
        loaded = false;
    }

    @Override
    public final String getNetworkName() {
        return "appbrain";
    }

    @Override
    public final void f() {
        loaded = true;
    }

    @Override
    public final void g() {
        // the event is used by the interface but not our implementation
    }

    @Override
    public final void h() {
        // the event is used by the interface but not our implementation
    }

    @Override
    public final void a(int errorCode) {
        loaded = false;
        ad = null;

        onAdFailed();
    }

    /**
     * The click flag is ignored; ad stays set but loaded turns false, so showAd refuses until
     * another load completes.
     */
    @Override
    public final void a(boolean wasClicked) {
        onAdDismissed();
        onAdCompleted();

        loaded = false;
    }

    @Override
    protected final void releaseAd() {
        if (ad != null) {
            ad = null;
            loaded = false;
        }
    }
}
