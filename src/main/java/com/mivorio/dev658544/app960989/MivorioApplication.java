/*
 * Tracks whether any activity is started by counting start and stop callbacks, and reports only
 * the 0 to 1 and 1 to 0 transitions through a static listener. onCreate stores static resources
 * and application context, initializes the ad classes, and routes foreground changes to
 * AdController. It then creates and loads a consent form. MultiDex is installed in
 * attachBaseContext, which runs before onCreate, so secondary dex classes are available by then.
 */
package com.mivorio.dev658544.app960989;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.google.ads.consent.ConsentForm;

public class MivorioApplication extends AirBopApplication {
    // Keep track of the number of activities currently started,
    // so that we can tell whether the app is in the foreground or not
    // (the one transition we care about is from 0->1 or 1->0)
    public int activeActivityCount = 0;

    public static ForegroundListener foregroundListener = null;

    private final String nullMarker = "null";

    public MivorioApplication() {
    }

    public interface ForegroundListener {
        void onForegroundChanged(boolean inForeground);
    }

    ConsentForm consentForm;
    boolean personalized;

    @Override
    public void onCreate () {
        super.onCreate();
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Check if we are switching from background to foreground
                activeActivityCount += 1;
                // Only the first start fires the listener. Later starts just raise the count, and
                // the null check lets counting go on without a listener.
                if (activeActivityCount == 1 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(true);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Check if we are switching from foreground to background
                activeActivityCount -= 1;
                if (activeActivityCount == 0 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(false);
                }
            }

            // Don't need these implementations
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }
            @Override
            public void onActivityResumed(Activity activity) {
            }
            @Override
            public void onActivityPaused(Activity activity) {
            }
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }
            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        // applyForegroundState passes appContext to AdController.onBackground, so it must be set
        // here before any background transition.
        resources = this.getResources();
        appContext = this.getApplicationContext();

        AdConfig.initialize();
        AdManager.initialize(this);
        // The listener is a static field that the lifecycle callbacks read on each start and stop.
        foregroundListener = MivorioApplication::applyForegroundState;
        // The consent listener holds this application instance, and load() begins fetching the
        // form.
        consentForm = new ConsentForm(this, new MivorioConsentListener(this));
        consentForm.load();
    }

    static void applyForegroundState(boolean inForeground) {
        if (inForeground) {
            AdController.onForeground();
        } else {
            AdController.onBackground(appContext);
        }
    }

    private static Resources resources = null;
    private static Context appContext = null;
    /**
     * This returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context ctx) {
        super.attachBaseContext(ctx);
        MultiDex.install(this);
    }
}
