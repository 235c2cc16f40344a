package com.mivorio.dev658544.app960989;

final class AudioItemTrackInfoListener implements TrackInfoListener
{

	final Audio521265 outer;
	final AudioItem item;

	AudioItemTrackInfoListener(Audio521265 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		Audio521265.access$4500(outer);
		outer.itemName = item.name;
		// A null trackInfo clears artist, album and genre so values from an earlier item are not
		// kept.
		if (trackInfo != null)
		{
			outer.artist = trackInfo.artist;
			outer.album = trackInfo.album;
			outer.genre = trackInfo.genre;
		}
		else
		{
			outer.artist = "";
			outer.album = "";
			outer.genre = "";
		}
		outer.notes = "";
		outer.itemDetail = item.detail;
		Audio521265.access$4300(outer);
		outer.ready = true;
		Audio521265.access$4700(outer);
		outer.showDialog(2);
	}

}
