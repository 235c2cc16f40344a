package com.mivorio.dev658544.app960989;

/**
 * Listens to the download of an audio item.
 */
final class Audio521256$16 implements Downloader.DownloadListener {
	final Audio521256 audio;
	final AudioItem item;
	
	Audio521256$16(Audio521256 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onDownloadComplete(DownloadResult downloadResult) {
		Audio521256.access$2900(audio, item, downloadResult);
	}
	@Override
	public final void onMessage(String message, int messageType) {
		// keep the message for these message types
		switch(messageType) {
		case -3:
		case -1:
			// Each such message replaces the previous one, so only the latest is kept. Messages of
			// other types are dropped.
			audio.downloadMessage = message;
			break;
		}
	}
}
