/*
 * Success callback for a lookup that Audio521258 started for one AudioItem. It ends the pending
 * lookup, fills the track fields from the result and the item, and opens dialog 2.
 */
package com.mivorio.dev658544.app960989;

final class Audio521257TrackInfoListener implements TrackInfoListener {
    final Audio521258 outer;
    final AudioItem item;

    Audio521257TrackInfoListener(Audio521258 activity, AudioItem _item) {
        this.outer = activity;
        this.item = _item;
    }

    @Override
	public final void onTrackInfo(TrackInfo inf) {
        // Dialog 3 is removed before the display is rebuilt and dialog 2 is shown.
        outer.removeDialog(3);
        outer.trackInfoTask = null; outer.trackInfoItem = null;
        // Title and description come from the item in every case.
        outer.trackInfoTitle = item.title;
        // With no info, the fields are emptied rather than keeping the previous track's values.
        if(inf != null) {
            outer.trackInfoArtist = inf.artist;
            outer.trackInfoAlbum = inf.album;
            outer.trackInfoYear = inf.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // This path carries no station data, so the field is emptied.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
