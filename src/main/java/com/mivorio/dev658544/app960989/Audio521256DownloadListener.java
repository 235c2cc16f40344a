/*
 * Bound to one AudioItem of Audio521258. A finished download goes to onShoutcastMetadata with that
 * item, and an error keeps only some messages.
 */
package com.mivorio.dev658544.app960989;

/**
 * Listens to the download of an audio item.
 */
final class Audio521256DownloadListener implements Downloader.DownloadListener {
	final Audio521258 audio;
	final AudioItem item;
	
	Audio521256DownloadListener(Audio521258 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onDownloaded(DownloadResult downloadResult) {
		// The item is the one given at construction, so the result stays tied to the item it was
		// started for.
		audio.onShoutcastMetadata(item, downloadResult);
	}
	@Override
	public final void onError(String message, int messageType) {
		// keep the message for these message types
		switch(messageType) {
		case -3:
		case -1:
			// Each such message replaces the previous one, so only the latest is kept. Messages of
			// other types are dropped.
			audio.lastBadHtml = message;
			break;
		}
	}
}
