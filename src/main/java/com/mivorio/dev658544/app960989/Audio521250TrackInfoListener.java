/*
 * Success callback for a track lookup that Audio521258 started for one AudioItem. It copies the
 * result's artist, album and year into the outer screen's fields and opens dialog 2.
 */
package com.mivorio.dev658544.app960989;

/**
 * Closes dialog 3 and shows dialog 2 with the fetched track fields.
 */
final class Audio521250TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio521258 outer;

    Audio521250TrackInfoListener(Audio521258 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo result) {
        outer.removeDialog(3);
        outer.trackInfoTask = null; outer.trackInfoItem = null;
        // Title and description always come from the item, never from the lookup result.
        outer.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings.
        if (result != null) {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // This path carries no station data, so the field is emptied and an earlier value cannot
        // show.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) runs.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
