package com.mivorio.dev658544.app960989;

final class Audio521258$16 implements Downloader.DownloadCallback
{
    final Audio521258 audio;
    final AudioItem item;
	
	Audio521258$16(final Audio521258 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onDownloadFinished(DownloadResult result)
	{
		audio.onDownloadResult(item, result);
	}

	@Override
	public final void onStatus(String localFile, int statusCode)
	{
		// Only status codes -3 and -1 record the local file path. Other codes leave it unchanged.
		if (statusCode == -3 || statusCode == -1)
		{
			audio.localFilePath = localFile;
		}
	}
}
