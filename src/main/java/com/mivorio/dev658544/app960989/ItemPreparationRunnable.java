package com.mivorio.dev658544.app960989;

/**
 * Fills the same fields as AudioItemTrackInfoListener but with no track info, and it calls
 * access$4700 before setting ready.
 */
final class ItemPreparationRunnable implements Runnable
{

	final Audio521265 outer;
	final AudioItem item;

	ItemPreparationRunnable(Audio521265 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void run()
	{
		outer.removeDialog(3);
		Audio521265.access$4500(outer);
		Audio521265.access$4700(outer);
		outer.itemName = item.name;
		outer.artist = "";
		outer.album = "";
		outer.genre = "";
		outer.notes = "";
		outer.itemDetail = item.detail;

		Audio521265.access$4300(outer);
		outer.ready = true;
		outer.showDialog(2);
	}

}
