/*
 * Writes one lookup result into the Audio521348 activity's trackInfo fields, then shows dialog 2,
 * which reads them. Dialog 3 is removed first and trackInfoTask and trackInfoItem are cleared, so
 * no lookup stays recorded once the result is handled.
 */
package com.mivorio.dev658544.app960989;

/**
 * Track info callback for one item. Title and description always come from the item, the rest from
 * trackInfo.
 */
final class Audio521348TrackInfoListener implements TrackInfoListener
{
	Audio521348TrackInfoListener(final Audio521348 audio521348, final AudioItem audioItem)
	{
		activity = audio521348;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		// With no track info, artist, album and year are cleared rather than left from an earlier
		// item.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast text is always cleared on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Each newly shown item starts at scroll position 0 rather than where the previous one was
		// left.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
	private final Audio521348 activity;
	private final AudioItem	item;
}
