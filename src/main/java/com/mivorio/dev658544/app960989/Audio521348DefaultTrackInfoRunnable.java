/*
 * Runnable that puts an Audio521348 activity into the same state a null track info result gives.
 * Dialog 3 is removed, no lookup stays recorded, title and description come from the item, and
 * dialog 2 is shown with its scroll position reset to 0.
 */
package com.mivorio.dev658544.app960989;

/**
 * Fallback that shows the item without fetched track info. Every field that track info would
 * supply is blank.
 */
final class Audio521348DefaultTrackInfoRunnable implements Runnable
{
	Audio521348DefaultTrackInfoRunnable(final Audio521348 audio521348, final AudioItem audioItem)
	{
		activity = audio521348;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
	private final Audio521348 activity;
	private final AudioItem	item;
}
