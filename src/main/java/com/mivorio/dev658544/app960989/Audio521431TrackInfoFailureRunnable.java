/*
 * Failure runnable for an Audio521258. showingTrackInfo and the lookup references trackInfoTask
 * and trackInfoItem are also left as they were.
 */
package com.mivorio.dev658544.app960989;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. The stream fields are not changed.
 */
final class Audio521431TrackInfoFailureRunnable implements Runnable {
	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	Audio521431TrackInfoFailureRunnable(final Audio521258 activity) {
		audio = activity;
	}

	private final Audio521258 audio;
}
