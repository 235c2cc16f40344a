/*
 * Runs the same dialog switch for an item that has no track info: title and description come from
 * the item, every other field is blank, and scrolling is reset before dialog 2 is shown.
 */
package com.mivorio.dev658544.app960989;

/**
 * Fills the same fields as AudioItemTrackInfoListener but with no track info.
 */
final class ItemPreparationRunnable implements Runnable
{

	final Audio521258 outer;
	final AudioItem item;

	ItemPreparationRunnable(Audio521258 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null; outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
