/*
 * Turns one lookup result into the Audio521258 activity's trackInfo state. Title and description
 * always come from the captured item. Artist, album and year come from the result, or are emptied
 * when it is null, so values from an earlier item never remain.
 */
package com.mivorio.dev658544.app960989;

/**
 * Removes dialog 3, fills the info fields for the item, marks track info as shown and opens dialog
 * 2.
 */
final class Audio521439TrackInfoListener implements TrackInfoListener {

    final Audio521258 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo resolvedTrackInfo)
    {
        outer.removeDialog(3);
        // Both are cleared whatever the result, so no lookup stays recorded.
        outer.trackInfoTask = null; outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        if(resolvedTrackInfo != null)
        {
            outer.trackInfoArtist = resolvedTrackInfo.artist;
            outer.trackInfoAlbum = resolvedTrackInfo.album;
            outer.trackInfoYear = resolvedTrackInfo.year;
        } else
        {
            outer.trackInfoAlbum = "";
            outer.trackInfoArtist = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio521439TrackInfoListener(Audio521258 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }
}
