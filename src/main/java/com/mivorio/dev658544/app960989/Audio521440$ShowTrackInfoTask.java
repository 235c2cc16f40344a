package com.mivorio.dev658544.app960989;

final class Audio521440$ShowTrackInfoTask implements Runnable {
  final Audio521440 outer;
  final AudioItem item;

  Audio521440$ShowTrackInfoTask(Audio521440 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }

  /**
   * Only the item's title and description are shown, with every other field blank. Here
   * access$4700 runs before the fields are set.
   */
  @Override
  public final void run() {
    outer.removeDialog(3);
    Audio521440.access$4500(outer);
    Audio521440.access$4700(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio521440.access$4300(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
