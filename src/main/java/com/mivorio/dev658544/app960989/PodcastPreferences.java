/*
 * A static-only holder with a private constructor; getPlayerType ignores its context and returns a
 * fixed value.
 */
package com.mivorio.dev658544.app960989;

import android.content.Context;

/**
 * The user's podcast playback choices.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Tracks are always streamed: STREAM is the only player type.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
