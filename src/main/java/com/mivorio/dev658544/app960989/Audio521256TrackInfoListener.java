/*
 * Success callback for one AudioItem's lookup. It ends the pending lookup, fills Audio521258's
 * track fields and opens dialog 2.
 */
package com.mivorio.dev658544.app960989;

/**
 * When track information has been looked up, this gets called to show the user a dialog
 * with the details of the track.
 */
final class Audio521256TrackInfoListener implements TrackInfoListener {
	final Audio521258 audio;
	final AudioItem item;
	
	Audio521256TrackInfoListener(Audio521258 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		// dismiss the progress dialog as we don't need it now
		audio.removeDialog(3);
		
		audio.trackInfoTask = null; audio.trackInfoItem = null;
		
		audio.trackInfoTitle = item.title;
		// A null lookup result blanks artist, album and number, so values from a previously shown
		// track don't carry over into the dialog.
		if(trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			// In this listener trackInfoYear receives the result's trackNumber, not a year value.
			audio.trackInfoYear = trackInfo.trackNumber;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The station section is cleared whether or not a lookup result came back.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		// The details of each new track start at scroll 0.
		audio.trackInfoScrollY = 0;
		
		// This is set before showDialog(2), so the flag is already true while the dialog is
		// created and shown.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
