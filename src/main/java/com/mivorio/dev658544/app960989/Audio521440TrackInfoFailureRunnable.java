/*
 * Runnable for an Audio521440 whose lookup failed. A long toast replaces the dialog, and no
 * trackInfo field and not showingTrackInfo changes.
 */
package com.mivorio.dev658544.app960989;

import android.widget.Toast;

final class Audio521440TrackInfoFailureRunnable implements Runnable {
  final Audio521440 outer;

  Audio521440TrackInfoFailureRunnable(Audio521440 activity) {
    outer = activity;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    // Dialog 3 is dismissed first.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
