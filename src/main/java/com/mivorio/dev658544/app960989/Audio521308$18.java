package com.mivorio.dev658544.app960989;

final class Audio521308$18 implements Runnable {
  final Audio521308 audio;
  final AudioItem item;
  
  Audio521308$18(Audio521308 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    // Same result as the null-info case of Audio521308$17, except access$4700 runs before the
    // fields are set.
    this.audio.removeDialog(3);
    Audio521308.access$4500(this.audio);
    Audio521308.access$4700(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoGenre = "";
    this.audio.trackInfoComment = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio521308.access$4300(this.audio);
    this.audio.showTrackInfo = true;
    this.audio.showDialog(2);
  }
}
