package com.mivorio.dev658544.app960989;

final class Audio521254TrackInfoListener implements TrackInfoListener {
    final Audio521254 activity;
    final AudioItem item;

    /*package*/ Audio521254TrackInfoListener(Audio521254 _activity, AudioItem _item) {
        activity = _activity;
        item = _item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // A null trackInfo still shows dialog 2, with artist, album and genre blank. Title and
        // description always come from the item, and the comment is always cleared.
        activity.removeDialog(3);
        activity.finishTrackInfoRequest();

        activity.trackTitle = item.title;
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackDescription = item.description;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoTask();
        activity.showDialog(2);
    }
}
