/*
 * Runnable that shows dialog 2 for one item on an Audio521258 without fetched data. Dialog 3 is
 * removed, trackInfoTask and trackInfoItem are cleared, artist, album, year and shoutcast text are
 * emptied, and the scroll position is reset to 0.
 */
package com.mivorio.dev658544.app960989;

/**
 * Fallback that fills the same fields as a null result does, from the item alone.
 */
final class Audio521442DefaultTrackInfoRunnable implements Runnable
{

    final Audio521258 audio;
    final AudioItem item;

    Audio521442DefaultTrackInfoRunnable(Audio521258 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null; audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
