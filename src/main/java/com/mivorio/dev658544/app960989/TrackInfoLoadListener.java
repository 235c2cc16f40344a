package com.mivorio.dev658544.app960989;

final class TrackInfoLoadListener implements TrackInfoListener {

	final Audio521435 owner;
	final AudioItem audioItem;
	
	TrackInfoLoadListener(final Audio521435 owner, final AudioItem audioItem) {
		super();
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo result) {
    	// Dialog 3: retrieving track info.
    	owner.removeDialog(3);
    	owner.pendingTask = null; owner.pendingItem = null;
    	owner.trackInfoTitle = audioItem.title;
    	// A null result blanks artist, album and year, so values from an earlier track are not
    	// shown.
    	if (result != null) {
    		owner.trackInfoArtist = result.artist;
    		owner.trackInfoAlbum = result.album;
    		owner.trackInfoYear = result.year;
    	} else {
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    	}
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = audioItem.description;
    	// All fields are filled before this call, and the dialog opens last.
    	owner.trackInfoScrollY = 0;
    	owner.showingTrackInfo = true;
    	// Dialog 2: track info.
    	owner.showDialog(2);
	}
}
