package com.mivorio.dev658544.app960989;

final class DownloadCallback implements Downloader.DownloadListener
{
    final Audio521258 audio;
    final AudioItem item;
	
	DownloadCallback(final Audio521258 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(DownloadResult result)
	{
		audio.onShoutcastMetadata(item, result);
	}

	@Override
	public final void onError(String url, int statusCode)
	{
		// Only status codes -3 and -1 record the failed URL. Other codes leave it unchanged.
		if (statusCode == -3 || statusCode == -1)
		{
			audio.lastBad7Html = url;
		}
	}
}
