package com.mivorio.dev658544.app960989;

final class Audio521441$17 implements TrackInfoCallback {
    Audio521441$17(Audio521441 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        Audio521441.resetTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // Null info clears artist, album and year rather than keeping old values; the title and
        // description always come from the item.
        if(info == null) {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        else {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Views are loaded before showingTrackInfo is set and refreshed after it.
        Audio521441.loadTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        Audio521441.refreshTrackInfoViews(this.audio);
        this.audio.showDialog(2);
    }

    final Audio521441 audio;
    final AudioItem item;
}
