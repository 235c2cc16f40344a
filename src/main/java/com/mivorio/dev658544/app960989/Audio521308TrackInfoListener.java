/*
 * Success callback for a lookup that Audio521258 started for one AudioItem. It ends the pending
 * lookup, fills the track fields from the result and the item, and opens dialog 2.
 */
package com.mivorio.dev658544.app960989;

final class Audio521308TrackInfoListener implements TrackInfoListener {
  final Audio521258 audio;
  final AudioItem item;
  
  Audio521308TrackInfoListener(Audio521258 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Closes dialog 3 and opens dialog 2 with the new fields.
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null; this.audio.trackInfoItem = null;
    // Title and description come from the item whatever the result is.
    this.audio.trackInfoTitle = this.item.title;
    if(info != null) {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      // In this listener trackInfoYear holds the result's genre rather than a year.
      this.audio.trackInfoYear = info.genre;
    } else {
      // With no info the artist, album and genre fields are blanked. The station text is cleared in
      // every case.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
