package com.mivorio.dev658544.app960989;

/**
 * Shows dialog 2 just as the listener does for a null result, except that resetTrackInfoTask runs
 * before the fields are set.
 */
final class Audio521254TrackInfoRunnable implements Runnable {
    final Audio521254 activity;
    final AudioItem item;

    /*package*/ Audio521254TrackInfoRunnable(Audio521254 _activity, AudioItem _item) {
        activity = _activity;
        item = _item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.finishTrackInfoRequest();
        activity.resetTrackInfoTask();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackDescription = item.description;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
