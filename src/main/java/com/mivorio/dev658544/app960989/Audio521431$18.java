package com.mivorio.dev658544.app960989;

/**
 * Same as a null lookup result.
 */
final class Audio521431$18 implements Runnable {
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
	
	Audio521431$18(final Audio521258 _r, final AudioItem _i) {
		audio = _r;
		item = _i;
	}

	private final Audio521258 audio;
	private final AudioItem item;
}
