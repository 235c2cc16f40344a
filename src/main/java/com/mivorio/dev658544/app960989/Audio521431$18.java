package com.mivorio.dev658544.app960989;

/**
 * Same as a null lookup result, except that the views are refreshed before the fields change.
 */
final class Audio521431$18 implements Runnable {
	@Override
	public void run() {
		audio.removeDialog(3);
		audio.stopTrackInfoLookup();
		audio.refreshStreamViews();
		audio.streamLocation = item.location;
		audio.streamName = "";
		audio.streamDescription = "";
		audio.streamGenre = "";
		audio.streamComment = "";
		audio.streamTitle = item.title;
		audio.updateStreamFields();
		audio.streamDialogPending = true;
		audio.showDialog(2);
	}
	
	Audio521431$18(final Audio521431 _r, final AudioItem _i) {
		audio = _r;
		item = _i;
	}

	private final Audio521431 audio;
	private final AudioItem item;
}
