/*
 * On failure to get track info, closes dialog 3 on outer and shows a long toast.
 */
package com.mivorio.dev658544.app960989;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{

	final Audio521258 outer;

	TrackInfoErrorRunnable(Audio521258 outer)
	{
		this.outer = outer;
	}

	@Override
	public void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
