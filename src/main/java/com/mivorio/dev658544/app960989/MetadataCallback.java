/*
 * Receives track info for an item and shows it on the Audio521258 screen: it clears the screen's
 * pending request fields, fills title, artist, album, year and description, and opens dialog 2.
 */
package com.mivorio.dev658544.app960989;

final class MetadataCallback implements TrackInfoListener
{
    final Audio521258 audio;
	final AudioItem item;
	
	MetadataCallback(Audio521258 audio, final AudioItem item)
	{
	    this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		// Clearing these drops the screen's reference to the finished request.
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		
		// Missing track info falls back to empty strings, so no field keeps the previous track's
		// values. The station section is always cleared.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		// The description always comes from the item, never from trackInfo.
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
