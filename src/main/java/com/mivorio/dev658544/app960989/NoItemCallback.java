/*
 * Runnable that removes dialog 3 from the Audio521258 screen and shows a long toast saying track
 * info is unavailable.
 */
package com.mivorio.dev658544.app960989;

import android.widget.Toast;

final class NoItemCallback implements Runnable
{
    final Audio521258 audio;
	
	NoItemCallback(Audio521258 audio)
	{
	    this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
