/*
 * Test double for BannerHelperBase. showBanner only stores the container and returns the result of
 * List.add. The other hooks report banner type 0, refuse to attach and say banners are disabled.
 */
package com.mivorio.dev658544.app960989;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The banner helper of the screen tests: it shows no ad, and keeps each container that a screen
 * hands to AdManager.showBanner.
 */
final class RecordingBannerHelper extends BannerHelperBase {

    final List<ViewGroup> containers = new ArrayList<ViewGroup>();

    @Override
    protected int getBannerType() {
        return 0;
    }

    @Override
    public boolean showBanner(Activity activity, ViewGroup container, int orientation) {
        // ArrayList.add always returns true, so every call reports the banner as shown, and a
        // repeated container is stored twice.
        return containers.add(container);
    }

    @Override
    protected boolean attachAdView(Activity activity, View adView) {
        return false;
    }

    @Override
    protected boolean isBannerEnabled() {
        return false;
    }
}
