/*
 * Sends a finished download to the owner's track-info dialog for the item it was created with;
 * only error types -3 and -1 keep the returned HTML on the owner.
 */
package com.mivorio.dev658544.app960989;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {

	final Audio521435 owner;
	final AudioItem audioItem;

	TrackInfoDownloadListener(final Audio521435 owner, final AudioItem audioItem) {
		super();
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onDownloaded(final DownloadResult result) {
		this.owner.showTrackInfoDialog(this.audioItem, result);
	}
	
	@Override
	public final void onError(final String html, final int errorType) {
		if (errorType == -3 || errorType == -1) {
			owner.lastBadHtml = html;
		}
	}
}
