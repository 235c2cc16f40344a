package com.mivorio.dev658544.app960989;

/**
 * Fills the info fields for item, then shows the info dialog.
 */
final class Audio521442$17 implements TrackInfoCallback
{

    final Audio521442 audio;
    final AudioItem item;

    Audio521442$17(Audio521442 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.stopTrackInfoLookup();
        // Every field is set before trackInfoReady and showDialog, so the dialog never reads
        // partial data.
        audio.infoTitle = item.title;
        if (trackInfo != null)
        {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        }
        else
        {
            // A null result gives empty strings rather than nulls.
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.updateTrackInfo();
        audio.trackInfoReady = true;
        audio.refreshControls();
        audio.showDialog(2);
    }
}
