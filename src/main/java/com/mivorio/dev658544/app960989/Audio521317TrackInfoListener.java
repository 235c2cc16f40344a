/*
 * Receives the track info lookup result for one item and loads it into the activity's trackInfo
 * fields, which dialog 2 reads. Title and description always come from the captured item; artist,
 * album and year come from the result, or are blanked when it is null.
 */
package com.mivorio.dev658544.app960989;

final class Audio521317TrackInfoListener implements TrackInfoListener {
    final Audio521258 audio;
    final AudioItem item;

    Audio521317TrackInfoListener(Audio521258 activity, AudioItem audioitem) {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // The lookup is stopped and dialog 3 removed before dialog 2 is shown.
        audio.removeDialog(3);
        // Cleared on every path, the null result included.
        audio.trackInfoTask = null; audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast text from an earlier item never survives this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Fields are refreshed before showDialog, so the dialog shows this item's values.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
