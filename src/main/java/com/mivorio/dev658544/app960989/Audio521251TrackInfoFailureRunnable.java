package com.mivorio.dev658544.app960989;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports in a toast that track info could not be fetched.
 */
final class Audio521251TrackInfoFailureRunnable implements Runnable {
    final Audio521251 activity;

    Audio521251TrackInfoFailureRunnable(Audio521251 audio521251) {
        activity = audio521251;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(
                activity,
                R.string.unable_to_get_track_info,
                1)
                .show();
    }
}
