package com.mivorio.dev658544.app960989;

/**
 * Removes dialog 3, fills the info fields for the item, marks track info as shown and opens dialog
 * 2.
 */
final class Audio521439$17 implements TrackInfoCallback {

    final Audio521439 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo resolvedTrackInfo)
    {
        outer.removeDialog(3);
        Audio521439.access$4500(outer);
        outer.infoTitle = item.title;
        if(resolvedTrackInfo != null)
        {
            outer.infoArtist = resolvedTrackInfo.artist;
            outer.infoAlbum = resolvedTrackInfo.album;
            outer.infoYear = resolvedTrackInfo.year;
        } else
        {
            outer.infoAlbum = "";
            outer.infoArtist = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audio521439.access$4300(outer);
        outer.trackInfoShown = true;
        Audio521439.access$4700(outer);
        outer.showDialog(2);
    }

    Audio521439$17(Audio521439 audio521439, AudioItem audioitem)
    {
        outer = audio521439;
        item = audioitem;
    }
}
