/*
 * Runnable that shows dialog 2 for one item on an Audio521440 without fetched track info. It first
 * removes dialog 3 and clears trackInfoTask and trackInfoItem, then resets the scroll position to
 * 0 and sets showingTrackInfo before showing.
 */
package com.mivorio.dev658544.app960989;

final class Audio521440DefaultTrackInfoRunnable implements Runnable {
  final Audio521440 outer;
  final AudioItem item;

  Audio521440DefaultTrackInfoRunnable(Audio521440 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }

  /**
   * Only the item's title and description are shown, with every other field blank.
   */
  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.trackInfoTask = null; outer.trackInfoItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
