/*
 * Declares what each banner helper supplies: showBanner places its ad view in a container for a
 * given orientation and reports whether it did, with attachAdView, isBannerEnabled and
 * getBannerType as the hooks behind it.
 */
package com.mivorio.dev658544.app960989;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the banner helpers: each one shows its network's banner in a container on screen.
 */
public abstract class BannerHelperBase {
    protected abstract int getBannerType();

    public abstract boolean showBanner(Activity activity, ViewGroup container, int orientation);

    protected abstract boolean attachAdView(Activity activity, View adView);

    protected abstract boolean isBannerEnabled();
}
