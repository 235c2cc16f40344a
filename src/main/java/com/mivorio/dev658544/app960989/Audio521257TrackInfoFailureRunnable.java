/*
 * Failure path for an Audio521258 lookup. It closes dialog 3 and shows a long toast, leaving the
 * pending-lookup fields and the track fields unchanged.
 */
package com.mivorio.dev658544.app960989;

import android.widget.Toast;

final class Audio521257TrackInfoFailureRunnable implements Runnable {
    final Audio521258 outer;

    Audio521257TrackInfoFailureRunnable(Audio521258 activity) {
        this.outer = activity;
    }

    @Override
	public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
