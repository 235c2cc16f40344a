/*
 * Declares a nested StatusListener callback that takes a cache key and a CacheItem.CacheState.
 */
package com.mivorio.dev658544.app960989;

/**
 * The cache service as its clients see it, and the listener it forwards cache item state changes
 * to.
 */
public interface AudioCacheInterface {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
