/*
 * Runnable for an Audio521258 that shows dialog 2 without fetched data. Before that it removes
 * dialog 3, clears trackInfoTask and trackInfoItem, empties the shoutcast text, resets the scroll
 * to 0 and sets showingTrackInfo, in the same order as the lookup listener.
 */
package com.mivorio.dev658544.app960989;

/**
 * Same outcome as a null TrackInfo: title and description come from the item, the other fields
 * are blank, and dialog 2 is shown.
 */
final class Audio521439DefaultTrackInfoRunnable implements Runnable {

    final Audio521258 outer;
    final AudioItem item;

    @Override
    public final void run()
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

    Audio521439DefaultTrackInfoRunnable(Audio521258 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }
}
