/*
 * Callback binding one AudioItem to its Audio521258 activity. A downloaded result goes to
 * onShoutcastMetadata with that item, and for the kept error codes the message replaces the
 * activity's lastBadHtml.
 */
package com.mivorio.dev658544.app960989;

final class Audio521354DownloadListener implements Downloader.DownloadListener {
	final Audio521258 audio;
	final AudioItem item;

	Audio521354DownloadListener(com.mivorio.dev658544.app960989.Audio521258 audio, com.mivorio.dev658544.app960989.AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(DownloadResult result) {
		// The result is handled entirely by the activity.
		audio.onShoutcastMetadata(item, result);
	}
	
	@Override
	public final void onError(String values, int error) {
		// Only error codes -3 and -1 keep their message
		if(error == -3 || error == -1) {
			audio.lastBadHtml = values;
		}
	}
}
