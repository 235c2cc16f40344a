/*
 * Failure path of a track lookup for Audio521258. Unlike the other paths, it leaves trackInfoTask,
 * trackInfoItem and every track field as they were.
 */
package com.mivorio.dev658544.app960989;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the track info dialog.
 */
final class Audio521250TrackInfoFailureRunnable implements Runnable {
    final Audio521258 outer;

    Audio521250TrackInfoFailureRunnable(Audio521258 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
