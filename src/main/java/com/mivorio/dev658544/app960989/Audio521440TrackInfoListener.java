/*
 * Lookup callback that loads one result into the Audio521440 activity's trackInfo fields and opens
 * dialog 2 on them. Dialog 3 is removed and trackInfoTask and trackInfoItem are cleared first;
 * title and description always come from the captured item.
 */
package com.mivorio.dev658544.app960989;

final class Audio521440TrackInfoListener implements TrackInfoListener {
  final Audio521440 outer;
  final AudioItem item;

  Audio521440TrackInfoListener(Audio521440 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    outer.removeDialog(3);
    outer.trackInfoTask = null; outer.trackInfoItem = null;
    outer.trackInfoTitle = item.title;
    // A null trackInfo still shows dialog 2, with artist, album and year blanked. The shoutcast
    // field is always cleared, and showingTrackInfo is set before showing.
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // Each shown item starts at scroll position 0.
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
