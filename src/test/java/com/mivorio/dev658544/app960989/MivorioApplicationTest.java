/*
 * Checks two things in MivorioApplication: the foreground changes it reports through its static
 * foregroundListener as activities start and stop, and how the consent form's listener sets the
 * personalized flag. The first test wraps the installed listener, so every report is recorded and
 * still passed on, and the original listener's side effect on the interstitial loader can be
 * checked.
 */
package com.mivorio.dev658544.app960989;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MivorioApplicationTest {
    @Test
    public void reportsForegroundOnFirstStartAndBackgroundWhenLastStops() {
        // The installed listener is kept so the wrapper can forward each report; replacing it
        // outright would cut off the listener the app installed.
        final MivorioApplication.ForegroundListener joined = MivorioApplication.foregroundListener;
        final List<Boolean> reports = new ArrayList<Boolean>();
        MivorioApplication.foregroundListener = inForeground -> {
            reports.add(inForeground);
            joined.onForegroundChanged(inForeground);
        };

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // The first started activity alone produces a single true report.
        assertEquals(Arrays.asList(true), reports);
        // Moving to a second activity: it starts before the first one stops.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // The first activity stops while the second is already started, so the count of started
        // activities never reaches zero and nothing is reported.
        first.pause().stop();
        assertEquals(Arrays.asList(true), reports);

        // The background report reaches AdController, which drops the pending interstitial.
        AdManager.interstitialHelper.loading = true;
        second.pause().stop();
        assertEquals(Arrays.asList(true, false), reports);
        assertFalse(AdManager.interstitialHelper.loading);
    }

    @Test
    public void consentAnswersSetPersonalized() {
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        ConsentFormListener listener = app.consentForm.listener;

        listener.a(ConsentStatus.PERSONALIZED);
        assertTrue(app.personalized);
        listener.a(ConsentStatus.NON_PERSONALIZED);
        assertFalse(app.personalized);

        // The flag is set true first, so the following call can be seen turning it false.
        listener.a(ConsentStatus.PERSONALIZED);
        listener.b();
        assertFalse(app.personalized);

        // A form reported loaded while it is not ready counts as an error.
        listener.a(ConsentStatus.PERSONALIZED);
        listener.a();
        assertFalse(app.personalized);
    }
}
