/*
 * Fallback for an Audio521258 lookup of one AudioItem. It ends the pending lookup and shows dialog
 * 2 with only the item's title and description.
 */
package com.mivorio.dev658544.app960989;

final class Audio521257DefaultTrackInfoRunnable implements Runnable {
    final Audio521258 outer;
    final AudioItem item;

    Audio521257DefaultTrackInfoRunnable(Audio521258 activity, AudioItem _item) {
        this.outer = activity;
        this.item = _item;
    }

    @Override
    public final void run() {
        // Same flow as the track-info callback, but every detail field is empty.
        outer.removeDialog(3);
        // Cleared before dialog 2 opens, as in Audio521257TrackInfoListener.
        outer.trackInfoTask = null; outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll goes back to 0 for the new details.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
