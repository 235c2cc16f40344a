package com.mivorio.dev658544.app960989;

/**
 * Fallback that shows dialog 2 with only title and description; every other field is empty.
 */
final class Audio521250DefaultTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio521250 outer;

    Audio521250DefaultTrackInfoRunnable(Audio521250 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        Audio521250.access$4500(outer);
        // Here access$4700 runs before the fields and the flag are set.
        Audio521250.access$4700(outer);
        outer.infoTitle = this.item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = this.item.description;
        Audio521250.access$4300(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
