/*
 * Shows track info built from the item alone. It closes dialog 3, clears the owner's pending task
 * and item, fills the owner's track-info fields with the item's title and description and empty
 * tags, and opens dialog 2.
 */
package com.mivorio.dev658544.app960989;

final class TrackInfoIoErrorRunnable implements Runnable {

	final Audio521296 owner;
	final AudioItem item;

	TrackInfoIoErrorRunnable(Audio521296 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows the dialog with only the item's own title and description.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);

		// The task and item are cleared before dialog 2 opens, so the owner no longer points at a
		// finished lookup.
		owner.trackInfoTask = null; owner.trackInfoItem = null;

		owner.trackInfoTitle = item.title;
		// Empty strings, not null, fill the tag fields here, so readers of these fields get text
		// even though no tags were read.
		owner.trackInfoArtist = ""; // $NON-NLS-1$
		owner.trackInfoAlbum = ""; // $NON-NLS-1$
		owner.trackInfoYear = ""; // $NON-NLS-1$
		owner.trackInfoShoutcast = ""; // $NON-NLS-1$
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
