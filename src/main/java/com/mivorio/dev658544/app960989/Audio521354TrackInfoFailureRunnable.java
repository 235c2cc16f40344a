/*
 * Runnable run on a failed track info lookup for an Audio521258. The long toast shows the
 * unable_to_get_track_info string in place of dialog 2.
 */
package com.mivorio.dev658544.app960989;

import android.widget.Toast;

final class Audio521354TrackInfoFailureRunnable implements Runnable {
	final Audio521258 audio;

	Audio521354TrackInfoFailureRunnable(com.mivorio.dev658544.app960989.Audio521258 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Only dismisses dialog 3 and notifies the user; no track-info fields or loaded flag
		// change.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
