/*
 * Fixed answers for the cache switches: each method returns a constant true, so every check made
 * against them passes.
 */
package com.mivorio.dev658544.app960989;

/**
 * The cache settings. The app has no setting that changes them, so the cache is always available,
 * cached files are kept, and queued downloads are started again.
 */
public final class CachePreferences {

    /**
     * Private so that only the static methods are used.
     */
    private CachePreferences() {
    }

    /**
     * True when downloads may be added to, or deleted from, the cache.
     */
    static boolean isCacheAvailable() {
        return true;
    }

    /**
     * True when cached files are kept; false would make every cached item count as not downloaded.
     */
    static boolean isCacheEnabled() {
        return true;
    }

    /**
     * True when items left QUEUED are requested again.
     */
    static boolean isQueueEnabled() {
        return true;
    }
}
