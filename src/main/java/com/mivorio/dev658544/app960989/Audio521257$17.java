package com.mivorio.dev658544.app960989;

final class Audio521257$17 implements TrackInfoListener {
    final Audio521257 outer;
    final AudioItem item;

    Audio521257$17(Audio521257 _name, AudioItem _item) {
        this.outer = _name;
        this.item = _item;
    }

    @Override
	public final void onTrackInfo(TrackInfo inf) {
        // Dialog 3 is removed before the display is rebuilt and dialog 2 is shown.
        outer.removeDialog(3);
        Audio521257.clearDisplay(outer);
        outer.trackTitle = item.title;
        // With no info, the fields are emptied rather than keeping the previous track's values.
        if(inf != null) {
            outer.trackArtist = inf.artist;
            outer.trackAlbum = inf.album;
            outer.trackYear = inf.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackComment = "";
        outer.trackDescription = item.description;
        Audio521257.updateDisplay(outer);
        outer.showTrackInfo = true;
        // Here playback is reset after the display update.
        Audio521257.resetPlayback(outer);
        outer.showDialog(2);
    }
}
