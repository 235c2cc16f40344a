/*
 * Passes a finished download, with the item captured at construction, to the activity's
 * showTrackInfo. An error never touches the dialog; at most it replaces lastBadHtml with the
 * newest body text.
 */
package com.mivorio.dev658544.app960989;

/**
 * Download callback bound to one item; results go to the activity's track info dialog.
 */
final class Audio521348DownloadListener implements Downloader.DownloadListener
{
	Audio521348DownloadListener(final Audio521348 audio521348, final AudioItem audioItem)
	{
		activity = audio521348;
		item = audioItem;
	}
	
	@Override
	public final void onDownloaded(final DownloadResult result)
	{
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(final String bodyText, final int errorCode)
	{
		// only these error codes keep the returned body text
		if ((errorCode == -3) || (errorCode == -1))
		{
			activity.lastBadHtml = bodyText;
		}
	}

	private final Audio521348 activity;
	private final AudioItem	item;
}
