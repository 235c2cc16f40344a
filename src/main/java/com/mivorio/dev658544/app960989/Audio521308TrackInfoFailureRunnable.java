/*
 * Failure path for an Audio521258 lookup. The pending-lookup fields and the track fields are left
 * as they were, and dialog 2 is not opened.
 */
package com.mivorio.dev658544.app960989;

import android.widget.Toast;

final class Audio521308TrackInfoFailureRunnable implements Runnable {
  final Audio521258 audio;
  
  Audio521308TrackInfoFailureRunnable(Audio521258 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    // Closes dialog 3 and shows a toast; 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
