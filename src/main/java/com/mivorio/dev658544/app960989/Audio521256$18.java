package com.mivorio.dev658544.app960989;

/**
 * Shows the track details dialog without looked-up track information.
 */
final class Audio521256$18 implements Runnable {
	final Audio521256 audio;
	final AudioItem item;
	
	Audio521256$18(Audio521256 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		
		// dismiss the progress dialog as we don't need it now
		audio.removeDialog(3);
		
		Audio521256.access$4500(audio);
		
		Audio521256.access$4700(audio);
		
		//setup necessary details
		audio.trackTitle=item.title;
		// Artist, album, number and rating count get the same blank values a null lookup gives, so
		// no earlier track's details remain.
		audio.trackArtist="";  // artist
		audio.trackAlbum="";   // album
		audio.trackNumber="";  // album track number
		audio.trackRatingCount="";  // rating count
		audio.trackDescription=item.description;
		
		Audio521256.access$4300(audio);
		
		audio.trackInfoShown = true;
		audio.showDialog(2);
	}
}
