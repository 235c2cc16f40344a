package com.mivorio.dev658544.app960989;

final class TrackInfoFallback implements Runnable {

	final Audio521296 owner;
	final AudioItem item;

	TrackInfoFallback(Audio521296 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows the dialog with only the item's own title and description. Unlike TrackInfoHandler,
	 * the dialog is prepared before the fields are set.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.clearTrackInfoState();
		owner.prepareTrackInfoDialog();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = ""; // $NON-NLS-1$
		owner.trackInfoAlbum = ""; // $NON-NLS-1$
		owner.trackInfoYear = ""; // $NON-NLS-1$
		owner.trackInfoShoutcast = ""; // $NON-NLS-1$
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
