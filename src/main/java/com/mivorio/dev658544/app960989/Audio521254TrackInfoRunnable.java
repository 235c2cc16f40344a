/*
 * Fills the activity's track-info fields from the item alone, leaving artist, album, year and
 * station text blank, then closes dialog 3 and opens dialog 2.
 */
package com.mivorio.dev658544.app960989;

/**
 * Shows dialog 2 just as the listener does for a null result.
 */
final class Audio521254TrackInfoRunnable implements Runnable {
    final Audio521258 activity;
    final AudioItem item;

    /*package*/ Audio521254TrackInfoRunnable(Audio521258 _activity, AudioItem _item) {
        activity = _activity;
        item = _item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The task and item are cleared before dialog 2 is shown.
        activity.trackInfoTask = null; activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Resets the scroll position so the new text opens at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
