package com.mivorio.dev658544.app960989;

final class Audio521317$17 implements TrackInfoCallback {
    final Audio521317 audio;
    final AudioItem item;

    Audio521317$17(Audio521317 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // The lookup is stopped and dialog 3 removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.stopTrackInfoLookup();
        audio.infoTitle = item.title;
        if (trackinfo != null) {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoYear = trackinfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        // Fields are refreshed before showDialog, so the dialog shows this item's values.
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.updateControls();
        audio.showDialog(2);
    }
}
