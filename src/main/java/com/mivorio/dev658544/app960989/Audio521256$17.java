package com.mivorio.dev658544.app960989;

/**
 * When track information has been looked up, this gets called to show the user a dialog
 * with the details of the track.
 */
final class Audio521256$17 implements TrackInfoListener {
	final Audio521256 audio;
	final AudioItem item;
	
	Audio521256$17(Audio521256 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		// dismiss the progress dialog as we don't need it now
		audio.removeDialog(3);
		
		Audio521256.access$4500(audio);
		
		audio.trackTitle = item.title;
		// A null lookup result blanks artist, album and number, so values from a previously shown
		// track don't carry over into the dialog.
		if(trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackNumber = trackInfo.trackNumber;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackNumber = "";
		}
		// The rating count is cleared whether or not a lookup result came back.
		audio.trackRatingCount = "";
		audio.trackDescription = item.description;
		
		Audio521256.access$4300(audio);
		
		audio.trackInfoShown = true;
		Audio521256.access$4700(audio);
		audio.showDialog(2);
	}
}
