/*
 * Success callback for a track lookup that Audio521258 started for one AudioItem. The steps run in
 * a fixed order: dialog 3 goes, the pending lookup is cleared, then title, artist, album, year,
 * station and description are set, and dialog 2 opens.
 */
package com.mivorio.dev658544.app960989;

/**
 * Fills the track fields from the result, then swaps dialog 3 for dialog 2.
 */
final class Audio521262TrackInfoListener implements TrackInfoListener
{
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        // Both pending-lookup fields are nulled here, as on the fallback path.
        audio.trackInfoTask = null; audio.trackInfoItem = null;
        // Title and description always come from the item, never from the result.
        audio.trackInfoTitle = item.title;
        // With no track info, artist, album and year become empty strings, never null.
        if(trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The station section is always cleared, whatever the lookup returned.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set only after every track field is assigned and trackInfoScrollY is reset.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio521262TrackInfoListener(Audio521258 activity, AudioItem audioitem) {
        audio = activity;
        item = audioitem;
    }

    final Audio521258 audio;
    final AudioItem item;
}
