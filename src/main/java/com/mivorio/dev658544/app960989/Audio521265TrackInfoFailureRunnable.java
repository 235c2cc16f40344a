package com.mivorio.dev658544.app960989;

import android.widget.Toast;

final class Audio521265TrackInfoFailureRunnable implements Runnable
{

	final Audio521258 outer;

	Audio521265TrackInfoFailureRunnable(Audio521258 outer)
	{
		this.outer = outer;
	}

	@Override
	public void run()
	{
		// Removes dialog 3, then reports the failure in a long toast.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
