/*
 * Lookup callback for one item that fills the Audio521258 activity's trackInfo fields and opens
 * dialog 2 on them. Title and description come from the captured item, artist, album and year from
 * the result, and the shoutcast text is always emptied.
 */
package com.mivorio.dev658544.app960989;

final class Audio521354TrackInfoListener implements TrackInfoListener {
	final Audio521258 audio;
	final AudioItem item;

	Audio521354TrackInfoListener(com.mivorio.dev658544.app960989.Audio521258 audio, com.mivorio.dev658544.app960989.AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is dismissed before any fields are filled and dialog 2 is shown.
		audio.removeDialog(3);
		// Cleared on both paths, so no lookup remains recorded.
		audio.trackInfoTask = null; audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		if(info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			// Without info, empty strings replace values from a previous track, so stale details
			// never show.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		// Set before dialog 2 is shown.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
