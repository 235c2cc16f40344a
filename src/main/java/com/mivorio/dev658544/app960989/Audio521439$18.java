package com.mivorio.dev658544.app960989;

/**
 * Same outcome as a null TrackInfo: only title and URL are filled from the item, the other fields
 * are blank, and dialog 2 is shown.
 */
final class Audio521439$18 implements Runnable {

    final Audio521439 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio521439.access$4500(outer);
        Audio521439.access$4700(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audio521439.access$4300(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    Audio521439$18(Audio521439 audio521439, AudioItem audioitem)
    {
        outer = audio521439;
        item = audioitem;
    }
}
