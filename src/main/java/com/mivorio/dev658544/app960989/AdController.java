/*
 * Receives the app's foreground and background changes and acts only on the background one, by
 * calling AdManager.refresh to drop the current interstitial.
 */
package com.mivorio.dev658544.app960989;

import android.content.Context;

/**
 * Told by the application when it comes to the foreground and when it goes to the background.
 */
final class AdController {
    static void onForeground() {
        // Nothing to do: each screen loads its ads when it shows its banner.
    }

    /**
     * Drops the interstitial ad while the app is away, so the next screen loads a fresh one. The
     * context is not used, and may be null.
     */
    static void onBackground(Context context) {
        AdManager.refresh();
    }
}
