package com.mivorio.dev658544.app960989;

/**
 * Fallback that fills the same fields as a null result does, from the item alone.
 */
final class Audio521442$18 implements Runnable
{

    final Audio521442 audio;
    final AudioItem item;

    Audio521442$18(Audio521442 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.stopTrackInfoLookup();
        // Controls are refreshed here before trackInfoReady is set.
        audio.refreshControls();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.updateTrackInfo();
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
