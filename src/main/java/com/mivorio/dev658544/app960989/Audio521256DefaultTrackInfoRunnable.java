/*
 * Fallback for an Audio521258 lookup of one AudioItem. It ends the pending lookup and opens dialog
 * 2 with only the item's title and description.
 */
package com.mivorio.dev658544.app960989;

/**
 * Shows the track details dialog without looked-up track information.
 */
final class Audio521256DefaultTrackInfoRunnable implements Runnable {
	final Audio521258 audio;
	final AudioItem item;
	
	Audio521256DefaultTrackInfoRunnable(Audio521258 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		
		// dismiss the progress dialog as we don't need it now
		audio.removeDialog(3);
		
		// Clearing both pending fields before dialog 2 matches Audio521256TrackInfoListener, so
		// either path leaves the same state.
		audio.trackInfoTask = null; audio.trackInfoItem = null;
		
		
		//setup necessary details
		audio.trackInfoTitle=item.title;
		// Artist, album, number and station section get the same blank values a null lookup gives, so
		// no earlier track's details remain.
		audio.trackInfoArtist="";  // artist
		audio.trackInfoAlbum="";   // album
		audio.trackInfoYear="";  // album track number
		audio.trackInfoShoutcast="";  // station section
		audio.trackInfoDescription=item.description;
		
		// Reset so that the dialog starts at the top.
		audio.trackInfoScrollY = 0;
		
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
