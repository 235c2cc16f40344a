/*
 * Lookup callback for one item on an Audio521258. Description and title come from the captured
 * item on every path, and trackInfoTask and trackInfoItem are cleared. The scroll position is
 * reset to 0 and showingTrackInfo is set before dialog 2 is opened.
 */
package com.mivorio.dev658544.app960989;

/**
 * Closes dialog 3, fills the stream fields from the lookup, then shows dialog 2. A null info
 * clears artist, album and genre. The station section is always cleared.
 */
final class Audio521431TrackInfoListener implements TrackInfoListener {
	@Override
	public void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);
		audio.trackInfoTask = null; audio.trackInfoItem = null;
		audio.trackInfoDescription = item.description;
		if(info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.genre;
		} else {
			// Empty strings replace values from an earlier item.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoTitle = item.title;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
	Audio521431TrackInfoListener(final Audio521258 activity, final AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	private final Audio521258 audio;
	private final AudioItem item;
}
