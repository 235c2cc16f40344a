/*
 * Fallback runnable that holds the Audio521258 screen in this$0 and the AudioItem in
 * val$itemToGet. Running it ends the pending lookup and shows dialog 2 from the item alone.
 */
package com.mivorio.dev658544.app960989;

final class Audio521253DefaultTrackInfoRunnable implements Runnable {
    final Audio521258 this$0;
    final AudioItem val$itemToGet;

    Audio521253DefaultTrackInfoRunnable(Audio521258 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$itemToGet = audioItem;
    }

    /**
     * Fallback that shows only the item's title and description, with all other fields blank. The
     * views are refreshed from the new fields when dialog 2 opens.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Both pending-lookup fields are nulled, the same as on the success path.
        this.this$0.trackInfoTask = null; this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$itemToGet.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$itemToGet.description;
        // The scroll goes back to 0, so the new details start at the top.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
