/*
 * Runnable that keeps its Audio521296 screen and, when run, ends a track info attempt on that
 * screen with a message instead of a dialog.
 */
package com.mivorio.dev658544.app960989;

import android.widget.Toast;

final class TrackInfoMissingRunnable implements Runnable {

	final Audio521296 owner;

	TrackInfoMissingRunnable(Audio521296 owner) {
		this.owner = owner;
	}

	/**
	 * Drops dialog 3 and shows a long toast; no track info dialog is opened.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
