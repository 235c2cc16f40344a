/*
 * Failure runnable for an Audio521258. The trackInfo fields, the lookup references and
 * showingTrackInfo are all left unchanged, so only the dialog and toast differ.
 */
package com.mivorio.dev658544.app960989;

import android.widget.Toast;

final class Audio521441TrackInfoFailureRunnable implements Runnable {
    Audio521441TrackInfoFailureRunnable(Audio521258 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast instead of the track info.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio521258 audio;
}
