/*
 * Fallback runnable for an Audio521258 lookup of one AudioItem. Its fields are declared after run
 * and the constructor.
 */
package com.mivorio.dev658544.app960989;

/**
 * Shows dialog 2 with only the item's title and description; every other field is emptied.
 */
final class Audio521262DefaultTrackInfoRunnable implements Runnable
{
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        // Both pending-lookup fields are cleared before any field for dialog 2 is set.
        audio.trackInfoTask = null; audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Reset so that the new details open at scroll 0.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio521262DefaultTrackInfoRunnable(Audio521258 activity, AudioItem audioitem) {
        audio = activity;
        item = audioitem;
    }

    final Audio521258 audio;
    final AudioItem item;
}
