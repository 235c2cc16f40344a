/*
 * Checks how AdManager picks its interstitial helper from the ad_networks manifest meta-data, and
 * how that helper's loading flag follows a failed load, a loaded ad and a dismissal. Each test
 * starts with no network enabled, as the first assertion shows. enableAppBrain writes the
 * meta-data and then reruns AdConfig.initialize before AdManager.initialize, so the new value is
 * read again before the helpers are chosen.
 */
package com.mivorio.dev658544.app960989;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /** Turns AppBrain on in the manifest's meta-data and sets the ads up again. */
    private static void enableAppBrain() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's package info can be changed in place, so code that reads the application's
        // meta-data after this line sees the new value.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("ad_networks", "appbrain");
        // Both are rerun in this order so that the changed meta-data reaches AdManager.initialize
        // through AdConfig.
        AdConfig.initialize();
        AdManager.initialize(app);
    }

    @Test
    public void givesNullHelperForDisabledNetworkAndNetworkHelperForEnabledOne() {
        assertTrue(AdManager.interstitialHelper instanceof NullInterstitialHelper);
        enableAppBrain();
        assertTrue(AdManager.interstitialHelper instanceof AppBrainInterstitialHelper);
    }

    @Test
    public void interstitialLoadFailureAndDismissalReachTheBase() {
        enableAppBrain();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout container = new LinearLayout(activity);
        AppBrainInterstitialHelper helper = (AppBrainInterstitialHelper) AdManager.interstitialHelper;

        AdManager.showBanner(activity, container);
        // showBanner also starts an interstitial load through the helper, and the loading flag
        // shows that it did.
        assertTrue(helper.loading);
        helper.a(3); // the SDK reports a failed load
        assertFalse(helper.loading);

        AdManager.showBanner(activity, container);
        helper.f(); // the SDK reports the ad loaded
        // While that ad is pending, no new load starts and clears it.
        AdManager.showBanner(activity, container);
        assertTrue(helper.isAdReady());
        helper.a(false); // the SDK reports the ad dismissed
        assertFalse(helper.loading);
    }
}
