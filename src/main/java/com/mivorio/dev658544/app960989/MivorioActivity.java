/*
 * Gives every audio screen the same lifecycle. onCreate requests no title bar when the toolbar is
 * off, calls the subclass's layout hook, turns on Up and posts the delayed ad load. onPostCreate
 * reports the theme's primary color, and onDestroy cancels the ad load if it is still pending. The
 * many small hooks return fixed values that subclasses may override.
 */
package com.mivorio.dev658544.app960989;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base of the audio screens. onCreate calls the screen's setContentView() hook and sets up the
 * action bar; Up opens the parent screen that getParentClassNamesArray() names. Once the screen's
 * views exist, onToolbarSwatchReady gets the toolbar color, and onDelayedAdLoad runs once a little
 * after creation. The analytics hooks are only read by the screens; no analytics are sent.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * One second after onCreate.
     */
    private static final long DELAYED_AD_LOAD_MILLIS = 1000;

    /**
     * Created on the thread that builds the activity, the main thread, so the posted runnable runs
     * there.
     */
    private final Handler handler = new Handler();

    /**
     * A single Runnable instance, so onDestroy can remove exactly the callback that was posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {

        @Override
        public final void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Switches features on by name. Only "material", the toolbar and Up navigation that every
     * screen uses, is on.
     */
    public static class FeatureGate {

        public boolean isEnabled(Context context, String feature) {
            // Written this way round so that a null feature gives false.
            return "material".equals(feature);
        }
    }

    /**
     * Sets the screen's layout with setContentView(int).
     */
    protected abstract void setContentView();

    protected boolean isParentReachable() {
        // A new FeatureGate is made on each call. The gate shown returns true for "material", so
        // Up is on unless a subclass overrides this.
        return new FeatureGate().isEnabled(this, "material");
    }

    /**
     * The class names of the parent screens; Up opens the first.
     */
    public String[] getParentClassNamesArray() {
        // Read from the string-array resource on each call.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * True when the screen colors the status and navigation bars itself; no screen does.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Called once the screen's views exist. swatchColor is the toolbar's background color and
     * textColor its text color; -1 means none, and the screen takes it from its toolbar theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * Runs once, a little after creation. Screens load their banner here.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, because a window feature has to be requested before any
        // content is set.
        if (!isToolbarEnabled()) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is looked up, so a toolbar from the layout can
        // supply it.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The Up arrow shows only when isParentReachable is true.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // If the activity is destroyed within that second, onDestroy removes the callback and
        // onDelayedAdLoad never runs.
        handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's onCreate has returned, so its views (the inflated controls) exist.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending callback keeps onDelayedAdLoad from running on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * The screens inflate their own menu and end their onCreateOptionsMenu here. addBaseItems is
     * false at every caller, and the base has no items of its own to add.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items, and Up when no parent is reachable, go to the framework.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String[] parents = getParentClassNamesArray();
            if (parents.length > 0) {
                Intent intent = new Intent().setClassName(this, parents[0]);
                // CLEAR_TOP brings back an existing parent in the task and closes the screens
                // above it, instead of stacking a new parent.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // Runs even when the array is empty, in which case Up only closes the screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
