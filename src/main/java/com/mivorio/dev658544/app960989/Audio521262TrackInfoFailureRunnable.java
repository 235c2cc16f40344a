/*
 * Failure runnable for Audio521258. It drops dialog 3 and shows a long toast, but leaves
 * trackInfoTask, trackInfoItem and every track field unchanged.
 */
package com.mivorio.dev658544.app960989;

import android.widget.Toast;

final class Audio521262TrackInfoFailureRunnable implements Runnable
{
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is removed first; 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio521262TrackInfoFailureRunnable(Audio521258 activity) {
        audio = activity;
    }

    final Audio521258 audio;
}
