/*
 * Fallback runnable for Audio521258 that ends the pending lookup for one AudioItem and opens
 * dialog 2 from that item alone.
 */
package com.mivorio.dev658544.app960989;

final class Audio521317DefaultTrackInfoRunnable implements Runnable {
    final Audio521258 audio;
    final AudioItem item;

    Audio521317DefaultTrackInfoRunnable(Audio521258 activity, AudioItem audioitem) {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Same display as a lookup with no result: title and description come from the item and
        // every tag field is empty.
        audio.removeDialog(3);
        // Both pending-lookup fields are nulled before the display fields are set.
        audio.trackInfoTask = null; audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Reset so that the dialog shows the new details from scroll 0.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
