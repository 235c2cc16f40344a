/*
 * Failure path of an Audio521251 track lookup. It leaves trackInfoTask, trackInfoItem and the
 * track fields untouched, so only the dialog and the toast change.
 */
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
        Toast.makeText(
                activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }
}
