/*
 * Tests MivorioActivity's shared behaviour through PlainScreen, a minimal subclass that supplies
 * the layout, inflates the music controls and records the hooks the base class calls. One test
 * checks that the home button opens MainActivity with clear-top and finishes the screen. The other
 * checks that the toolbar swatch arrives during setup and that the delayed ad load fires exactly
 * once after the main looper's clock advances.
 */
package com.mivorio.dev658544.app960989;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.ViewStub;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    /**
     * A screen in its plainest form: the shared layout, its controls inflated the way the screens do.
     */
    public static class PlainScreen extends MivorioActivity {
        /**
         * -1 marks that onToolbarSwatchReady has not been called; the test expects it to be
         * replaced.
         */
        int swatchColor = -1;
        int adLoads;

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The stub is found only after super.onCreate, which sets the layout through
            // setContentView().
            ViewStub stub = findViewById(R.id.music_controls);
            stub.setLayoutResource(R.layout.music_controls);
            stub.inflate();
        }

        @Override
        protected void onToolbarSwatchReady(int swatchColor, int textColor) {
            ((LinearLayout) findViewById(R.id.music_controls)).setBackgroundColor(swatchColor);
            // The cast expects the music_controls lookup to return the inflated LinearLayout
            // rather than the stub, so the swatch must arrive after onCreate's inflation.
            this.swatchColor = swatchColor;
        }

        @Override
        public void onDelayedAdLoad() {
            adLoads++;
        }
    }

    @Test
    public void upOpensTheLauncher() {
        PlainScreen screen = Robolectric.setupActivity(PlainScreen.class);
        ActionBar actionBar = screen.getSupportActionBar();
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // android.R.id.home is the action bar's up button; a true return means the base class
        // handled it.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void swatchReachesTheInflatedControlsAndAdsLoadOnce() {
        PlainScreen screen = Robolectric.setupActivity(PlainScreen.class);
        assertNotEquals(-1, screen.swatchColor);
        assertEquals(0, screen.adLoads);
        // Nothing loads during setup; advancing the main looper's clock by five seconds runs the
        // delayed post, and a count of exactly one shows it was posted once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, screen.adLoads);
    }
}
