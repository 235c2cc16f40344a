/*
 * Lookup callback for one item on an Audio521258. It removes dialog 3 and clears trackInfoTask and
 * trackInfoItem first. It takes title and description from the captured item, fills the other
 * fields from the result, empties the shoutcast text and resets the scroll position to 0.
 */
package com.mivorio.dev658544.app960989;

/**
 * Fills the info fields for item, then shows the info dialog.
 */
final class Audio521442TrackInfoListener implements TrackInfoListener
{

    final Audio521258 audio;
    final AudioItem item;

    Audio521442TrackInfoListener(Audio521258 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        // Cleared whether or not a result arrived.
        audio.trackInfoTask = null; audio.trackInfoItem = null;
        // Every field is set before showingTrackInfo and showDialog, so the dialog never reads
        // partial data.
        audio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.genre;
        }
        else
        {
            // A null result gives empty strings rather than nulls.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
