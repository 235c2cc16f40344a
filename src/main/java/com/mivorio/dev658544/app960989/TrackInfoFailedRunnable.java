/*
 * Used when track info cannot be fetched: closes the progress dialog and shows a long toast,
 * leaving the owner's track-info fields unchanged.
 */
package com.mivorio.dev658544.app960989;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

	final Audio521435 owner;
	
	TrackInfoFailedRunnable(final Audio521435 owner) {
		super();
		this.owner = owner;
		
	}
	
	@Override
	public final void run() {
		// Dialog 3: retrieving track info.
		owner.removeDialog(3);
		// Notify the user.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}
}
