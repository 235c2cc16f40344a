/*
 * Lookup callback for one item on an Audio521258. It removes dialog 3 and clears trackInfoTask and
 * trackInfoItem. It then fills the trackInfo fields from the result and the item, and opens dialog
 * 2, which reads them.
 */
package com.mivorio.dev658544.app960989;

final class Audio521441TrackInfoListener implements TrackInfoListener {
    Audio521441TrackInfoListener(Audio521258 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null; this.audio.trackInfoItem = null;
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
        // Shoutcast text is emptied on both paths.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The scroll position is reset before showingTrackInfo is set.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // Opened only after every field and the flag are set.
        this.audio.showDialog(2);
    }

    final Audio521258 audio;
    final AudioItem item;
}
