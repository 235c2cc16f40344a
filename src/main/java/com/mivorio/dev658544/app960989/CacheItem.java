/*
 * Holds the cache record that an AudioCacheMap keeps for one track: a plain mutable holder whose
 * public fields callers read and write directly, with no checks.
 */
package com.mivorio.dev658544.app960989;

/**
 * One entry of an {@link AudioCacheMap}: the cache state of a track, the name of its downloaded
 * file in the cache folder, whether that file is complete, and the stored resume position.
 */
public class CacheItem {

    /**
     * Download states set by AudioCacheService, and playback states set by the screens.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName;
    public boolean cached;
    /**
     * Stored as a plain int; nothing here bounds or validates it.
     */
    public int progress;
    public CacheState state = CacheState.NONE;

    /**
     * A new item that tracks nothing: no file, not cached, state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
