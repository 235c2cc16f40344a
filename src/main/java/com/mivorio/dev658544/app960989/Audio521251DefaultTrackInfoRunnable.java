/*
 * Fallback for an Audio521251 track lookup, which fills that screen's fields from the AudioItem
 * alone.
 */
package com.mivorio.dev658544.app960989;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Every other track field
 * is blanked first.
 */
final class Audio521251DefaultTrackInfoRunnable implements Runnable {
    final Audio521251 activity;
    final AudioItem item;

    Audio521251DefaultTrackInfoRunnable(Audio521251 audio521251, AudioItem audioitem) {
        activity = audio521251;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Both pending-lookup fields are cleared before dialog 2 opens, the same as in the success
        // callback.
        activity.trackInfoTask = null; activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Reset so that dialog 2 starts at scroll 0 rather than at the previous track's position.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
