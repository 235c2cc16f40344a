package com.mivorio.dev658544.app960989;

/**
 * Closes dialog 3, fills the stream fields from the lookup, then shows dialog 2. A null info
 * clears name, description and genre. The comment is always cleared.
 */
final class Audio521431$17 implements TrackInfoListener {
	@Override
	public void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);
		audio.stopTrackInfoLookup();
		audio.streamLocation = item.location;
		if(info != null) {
			audio.streamName = info.name;
			audio.streamDescription = info.description;
			audio.streamGenre = info.genre;
		} else {
			audio.streamName = "";
			audio.streamDescription = "";
			audio.streamGenre = "";
		}
		audio.streamComment = "";
		audio.streamTitle = item.title;
		audio.updateStreamFields();
		audio.streamDialogPending = true;
		audio.refreshStreamViews();
		audio.showDialog(2);
	}
	
	Audio521431$17(final Audio521431 _r, final AudioItem _i) {
		audio = _r;
		item = _i;
	}

	private final Audio521431 audio;
	private final AudioItem item;
}
