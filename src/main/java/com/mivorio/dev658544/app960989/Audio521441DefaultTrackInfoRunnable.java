/*
 * Runnable that shows dialog 2 for one item on an Audio521258 when no track info is used. It
 * removes dialog 3, clears trackInfoTask, trackInfoItem and the shoutcast text, and resets the
 * scroll position to 0. It then sets showingTrackInfo before the dialog opens.
 */
package com.mivorio.dev658544.app960989;

final class Audio521441DefaultTrackInfoRunnable implements Runnable {
    Audio521441DefaultTrackInfoRunnable(Audio521258 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Shows the item's own title and description with empty artist, album and year.
        this.audio.trackInfoTask = null; this.audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }

    final Audio521258 audio;
    final AudioItem item;
}
