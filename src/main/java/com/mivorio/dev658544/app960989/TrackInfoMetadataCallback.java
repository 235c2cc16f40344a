/*
 * Receives the tags for one item and follows the same sequence as TrackInfoIoErrorRunnable. It
 * closes dialog 3, clears the owner's pending task, takes title and description from the item and
 * artist, album and year from the tags, then opens dialog 2.
 */
package com.mivorio.dev658544.app960989;

final class TrackInfoMetadataCallback implements TrackInfoListener {

	final Audio521296 owner;
	final AudioItem item;

	TrackInfoMetadataCallback(Audio521296 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * State is cleared before the fields are filled so nothing from an earlier track remains. A
	 * null trackInfo leaves artist, album and year as empty strings instead of null.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null; owner.trackInfoItem = null;

		owner.trackInfoTitle = item.title;
		if(trackInfo != null) {
			// A non-null TrackInfo can still hold null fields for tags the file lacks, so these
			// three may be null even on this branch.
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = ""; // $NON-NLS-1$
			owner.trackInfoAlbum = ""; // $NON-NLS-1$
			owner.trackInfoYear = ""; // $NON-NLS-1$
		}
		// The genre and track number in TrackInfo are not used here, and trackInfoShoutcast is
		// always empty on this path.
		owner.trackInfoShoutcast = ""; // $NON-NLS-1$
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
