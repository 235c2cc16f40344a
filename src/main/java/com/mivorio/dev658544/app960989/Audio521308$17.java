package com.mivorio.dev658544.app960989;

final class Audio521308$17 implements TrackInfoListener {
  final Audio521308 audio;
  final AudioItem item;
  
  Audio521308$17(Audio521308 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Closes dialog 3 and opens dialog 2 with the new fields.
    this.audio.removeDialog(3);
    Audio521308.access$4500(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    if(info != null) {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoGenre = info.genre;
    } else {
      // With no info the artist, album and genre fields are blanked. The comment is cleared in
      // every case.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoGenre = "";
    }
    this.audio.trackInfoComment = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio521308.access$4300(this.audio);
    this.audio.showTrackInfo = true;
    Audio521308.access$4700(this.audio);
    this.audio.showDialog(2);
  }
}
