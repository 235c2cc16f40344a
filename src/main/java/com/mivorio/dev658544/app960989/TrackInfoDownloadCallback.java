package com.mivorio.dev658544.app960989;

final class TrackInfoDownloadCallback implements Downloader.DownloadListener {

	final Audio521296 owner;
	final AudioItem item;

	TrackInfoDownloadCallback(Audio521296 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	/**
	 * Only statuses -3 and -1 record the URL in lastBad7Html; every other failure is ignored.
	 */
	@Override
	public final void onError(String url, int status) {
		if(status == -3
				|| status == -1)
			owner.lastBad7Html = url;
	}

}
