/*
 * Runnable that shows dialog 2 for one item on an Audio521258 without any fetched track info. It
 * clears the pending lookup references and the shoutcast text, so nothing from an earlier item is
 * displayed.
 */
package com.mivorio.dev658544.app960989;

final class Audio521354DefaultTrackInfoRunnable implements Runnable {
	final Audio521258 audio;
	final AudioItem item;

	Audio521354DefaultTrackInfoRunnable(com.mivorio.dev658544.app960989.Audio521258 audio, com.mivorio.dev658544.app960989.AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Fallback path: the same fields as a successful lookup are filled, but artist, album and
		// year are left empty.
		audio.removeDialog(3);
		audio.trackInfoTask = null; audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Reset so the dialog opens at scroll position 0.
		audio.trackInfoScrollY = 0;
		// Still marked as loaded, so dialog 2 shows title and description.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
