package com.mivorio.dev658544.app960989;

/**
 * Shows the track info dialog with only the item's title and description; artist, album, year and
 * shoutcast are blanked.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Audio521435 owner;
	final AudioItem audioItem;
	
	ShowTrackInfoRunnable(final Audio521435 owner, final AudioItem audioItem) {
		super();
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		// Dialog 3: retrieving track info.
		owner.removeDialog(3);
        owner.pendingTask = null; owner.pendingItem = null;
    	owner.trackInfoTitle = audioItem.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = audioItem.description;
    	owner.trackInfoScrollY = 0;
    	owner.showingTrackInfo = true;
    	// Dialog 2: track info.
    	owner.showDialog(2);
	}
}
