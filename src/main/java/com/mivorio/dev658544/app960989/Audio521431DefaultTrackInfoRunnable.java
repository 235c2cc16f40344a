/*
 * Runnable that removes dialog 3 on an Audio521258 and clears the lookup references. It fills
 * title and description from the item, leaves the other fields empty, resets the scroll to 0 and
 * shows dialog 2.
 */
package com.mivorio.dev658544.app960989;

/**
 * Same as a null lookup result.
 */
final class Audio521431DefaultTrackInfoRunnable implements Runnable {
	@Override
	public void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null; audio.trackInfoItem = null;
		audio.trackInfoDescription = item.description;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoTitle = item.title;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
	Audio521431DefaultTrackInfoRunnable(final Audio521258 activity, final AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	private final Audio521258 audio;
	private final AudioItem item;
}
