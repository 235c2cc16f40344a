package com.mivorio.dev658544.app960989;

final class Audio521257$18 implements Runnable {
    final Audio521257 outer;
    final AudioItem item;

    Audio521257$18(Audio521257 _name, AudioItem _item) {
        this.outer = _name;
        this.item = _item;
    }

    @Override
    public final void run() {
        // Same flow as the track-info callback, but every detail field is empty.
        outer.removeDialog(3);
        Audio521257.clearDisplay(outer);
        Audio521257.resetPlayback(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackDescription = item.description;
        Audio521257.updateDisplay(outer);
        outer.showTrackInfo = true;
        outer.showDialog(2);
    }
}
