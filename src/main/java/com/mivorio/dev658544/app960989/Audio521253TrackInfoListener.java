/*
 * Success callback for a track lookup that Audio521258 started for one AudioItem. It copies the
 * result's artist, album and year into the screen's fields and takes title and description from
 * the item. It first removes dialog 3 and clears the pending lookup.
 */
package com.mivorio.dev658544.app960989;

final class Audio521253TrackInfoListener implements TrackInfoListener {
    final Audio521258 this$0;
    final AudioItem val$itemToGet;

    Audio521253TrackInfoListener(Audio521258 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$itemToGet = audioItem;
    }

    /**
     * Dismisses dialog 3 and clears the pending request before filling the track info fields from
     * the result.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null; this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$itemToGet.title;
        if (trackInfo != null) {
            // These locals only carry each result field across, so each step is the same as a
            // direct copy.
            Audio521258 artistActivity = this.this$0;
            String artist = trackInfo.artist;
            artistActivity.trackInfoArtist = artist;
            Audio521258 albumActivity = this.this$0;
            String album = trackInfo.album;
            albumActivity.trackInfoAlbum = album;
            Audio521258 yearActivity = this.this$0;
            String year = trackInfo.year;
            yearActivity.trackInfoYear = year;
        } else {
            // A null result gives empty strings, so dialog 2 never shows the previous track's
            // artist, album or year.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$itemToGet.description;
        // All fields must be set before the views are refreshed from them and dialog 2 opens.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
