/*
 * Bound to Audio521258 and one AudioItem. Running it removes dialog 3 and ends the pending lookup
 * before dialog 2 opens.
 */
package com.mivorio.dev658544.app960989;

/**
 * Fallback that shows dialog 2 with only title and description; every other field is empty.
 */
final class Audio521250DefaultTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio521258 outer;

    Audio521250DefaultTrackInfoRunnable(Audio521258 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        // Both pending-lookup fields are nulled, the same as on the success path.
        outer.trackInfoTask = null; outer.trackInfoItem = null;
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        // Reset so that dialog 2 for this item starts at scroll 0, not at the previous track's
        // offset.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
