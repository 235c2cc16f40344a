/*
 * Failure path for an Audio521258 track lookup. trackInfoTask, trackInfoItem and every track field
 * keep their values, and dialog 2 is not opened.
 */
package com.mivorio.dev658544.app960989;

import android.widget.Toast;

/**
 * Hides the progress dialog and shows a message that the track info could not be loaded.
 */
final class Audio521256TrackInfoFailureRunnable implements Runnable {
	final Audio521258 audio;
	
	Audio521256TrackInfoFailureRunnable(Audio521258 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		// The progress dialog is removed before the toast, so it isn't left on screen after the
		// failure.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
