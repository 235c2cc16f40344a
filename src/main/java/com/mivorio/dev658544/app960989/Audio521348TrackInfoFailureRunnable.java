/*
 * Runnable for an Audio521348 whose track info could not be fetched. Dialog 3 is removed before
 * the long toast with the unable_to_get_track_info string is shown.
 */
package com.mivorio.dev658544.app960989;

import android.widget.Toast;

/**
 * Failure path: only dismisses dialog 3 and shows a toast. The trackInfo fields stay unchanged.
 */
final class Audio521348TrackInfoFailureRunnable implements Runnable
{
	Audio521348TrackInfoFailureRunnable(final Audio521348 audio521348)
	{
		activity = audio521348;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Audio521348 activity;
}
