package com.mivorio.dev658544.app960989;

final class Audio521254TrackInfoListener implements TrackInfoListener {
    final Audio521258 activity;
    final AudioItem item;

    /*package*/ Audio521254TrackInfoListener(Audio521258 _activity, AudioItem _item) {
        activity = _activity;
        item = _item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // A null trackInfo still shows dialog 2, with artist, album and genre blank. Title and
        // description always come from the item, and the station section is always cleared.
        activity.removeDialog(3);
        activity.trackInfoTask = null; activity.trackInfoItem = null;

        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.genre;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
