package com.mivorio.dev658544.app960989;

/**
 * Forwards a finished download, with its item, to access$2900 on outer.
 */
final class TrackDownloadListener implements Downloader.DownloadListener
{

	final Audio521265 outer;
	final AudioItem item;

	TrackDownloadListener(Audio521265 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onDownloaded(DownloadResult path)
	{
		Audio521265.access$2900(outer, item, path);
	}

	@Override
	public void onError(String desc, int errorCode)
	{
		// Only codes -3 and -1 record the description. Other errors are ignored.
		if (errorCode == -3 || errorCode == -1)
			outer.downloadError = desc;
	}
}
