/*
 * Runnable for a failed track info lookup on Audio521258. It removes dialog 3 and shows a long
 * toast, leaving the activity's trackInfo fields and showingTrackInfo as they were.
 */
package com.mivorio.dev658544.app960989;

import android.widget.Toast;

final class Audio521317TrackInfoFailureRunnable implements Runnable {
    final Audio521258 audio;

    Audio521317TrackInfoFailureRunnable(Audio521258 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast appears.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
