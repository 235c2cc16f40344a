/*
 * Success callback for a track lookup that Audio521251 started for one AudioItem. It clears the
 * pending lookup, takes title and description from the item and artist, album and year from the
 * result, then opens dialog 2.
 */
package com.mivorio.dev658544.app960989;

final class Audio521251TrackInfoListener implements TrackInfoListener {
    final Audio521251 activity;
    final AudioItem item;

    Audio521251TrackInfoListener(Audio521251 audio521251, AudioItem audioitem) {
        activity = audio521251;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        activity.removeDialog(3);
        activity.trackInfoTask = null; activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year as empty strings rather
        // than stale values.
        if(trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) runs.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
