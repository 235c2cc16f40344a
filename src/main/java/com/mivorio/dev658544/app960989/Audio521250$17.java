package com.mivorio.dev658544.app960989;

/**
 * Closes dialog 3 and shows dialog 2 with the fetched track fields.
 */
final class Audio521250TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio521250 outer;

    Audio521250TrackInfoListener(Audio521250 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo result) {
        outer.removeDialog(3);
        Audio521250.access$4500(outer);
        outer.infoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings.
        if (result != null) {
            outer.infoArtist = result.artist;
            outer.infoAlbum = result.album;
            outer.infoYear = result.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoDescription = this.item.description;
        Audio521250.access$4300(outer);
        // The flag is set before access$4700 and showDialog(2) run.
        outer.showingTrackInfo = true;
        Audio521250.access$4700(outer);
        outer.showDialog(2);
    }
}
