/*
 * Provides a splash slot as a banner helper that does nothing: it reports banner type 0, is never
 * enabled, and never shows or attaches a view, always returning false.
 */
package com.mivorio.dev658544.app960989;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

@SuppressWarnings("UnusedParameters")
public final class NullSplashHelper extends BannerHelperBase {

    @Override
    protected final int getBannerType() {
        return 0;
    }

    @Override
    public final boolean showBanner(Activity activity, ViewGroup viewGroupOnScreenToContainAdView, int orientation) {
        return false;
    }

    @Override
    protected final boolean attachAdView(Activity activity, View multiLayerAdView) {
        return false;
    }

    @Override
    protected final boolean isBannerEnabled() {
        return false;
    }
}
