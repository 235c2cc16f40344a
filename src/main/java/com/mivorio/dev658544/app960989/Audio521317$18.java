package com.mivorio.dev658544.app960989;

final class Audio521317$18 implements Runnable {
    final Audio521317 audio;
    final AudioItem item;

    Audio521317$18(Audio521317 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Same display as a lookup with no result: title and description come from the item and
        // every tag field is empty.
        audio.removeDialog(3);
        audio.stopTrackInfoLookup();
        audio.updateControls();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
