/*
 * Runnable used when track info could not be read: it fills the Audio521258 screen's track-info
 * fields from the item alone, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev658544.app960989;

final class ErrorCallback implements Runnable
{
    final Audio521258 audio;
	final AudioItem item;
	
	ErrorCallback(Audio521258 audio, final AudioItem item)
	{
	    this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// These fields are blanked so that no value from an earlier track shows.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
