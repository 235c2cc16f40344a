package com.mivorio.dev658544.app960989;

final class Audio521253$18 implements Runnable {
    final Audio521253 this$0;
    final AudioItem val$itemToGet;

    Audio521253$18(Audio521253 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$itemToGet = audioItem;
    }

    /**
     * Fallback that shows only the item's title and description, with all other fields blank. The
     * views are hidden, then refreshed from the new fields before dialog 2 opens.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio521253.clearPendingTrackInfo(this.this$0);
        Audio521253.hideTrackInfoViews(this.this$0);
        this.this$0.trackInfoTitle = this.val$itemToGet.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$itemToGet.description;
        Audio521253.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
