/*
 * Download callback for one item on an Audio521258. Results go to onShoutcastMetadata with that
 * item, and an error message is kept in lastBadHtml for the two codes checked.
 */
package com.mivorio.dev658544.app960989;

final class Audio521431DownloadListener implements Downloader.DownloadListener {
	@Override
	public void onError(final String msg, final int id) {
		// Only ids -3 and -1 store the message. Other ids are ignored.
		if(id == -3 || id == -1) {
			audio.lastBadHtml = msg;
		}
	}
	
	@Override
	public void onDownloaded(final DownloadResult result) {
		audio.onShoutcastMetadata(item, result);
	}
	
	Audio521431DownloadListener(final Audio521258 activity, final AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	private final Audio521258 audio;
	private final AudioItem item;
}
