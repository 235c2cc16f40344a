/*
 * Receives the result of a track-info request for one item. It closes dialog 3, clears outer's
 * pending task and item, fills outer's track-info fields from the item and the result, using
 * blanks when the result is null, resets scrolling and shows dialog 2.
 */
package com.mivorio.dev658544.app960989;

final class AudioItemTrackInfoListener implements TrackInfoListener
{

	final Audio521258 outer;
	final AudioItem item;

	AudioItemTrackInfoListener(Audio521258 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null; outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.genre;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
