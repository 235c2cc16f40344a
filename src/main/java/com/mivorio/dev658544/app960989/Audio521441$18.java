package com.mivorio.dev658544.app960989;

final class Audio521441$18 implements Runnable {
    Audio521441$18(Audio521441 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Shows the item's own title and description with empty artist, album and year.
        Audio521441.resetTrackInfo(this.audio);
        // Views are refreshed here before the fields are filled, and loaded after.
        Audio521441.refreshTrackInfoViews(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio521441.loadTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }

    final Audio521441 audio;
    final AudioItem item;
}
