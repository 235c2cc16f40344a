/*
 * Sends a finished download for one item to outer.onShoutcastMetadata, and keeps the description
 * of some failures in outer.lastBadHtml.
 */
package com.mivorio.dev658544.app960989;

/**
 * Forwards a finished download, with its item, to onShoutcastMetadata on outer.
 */
final class TrackDownloadListener implements Downloader.DownloadListener
{

	final Audio521258 outer;
	final AudioItem item;

	TrackDownloadListener(Audio521258 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onDownloaded(DownloadResult result)
	{
		outer.onShoutcastMetadata(item, result);
	}

	@Override
	public void onError(String desc, int errorCode)
	{
		// Only these two error codes store the description. All other errors are dropped.
		if (errorCode == -3 || errorCode == -1)
			outer.lastBadHtml = desc;
	}
}
