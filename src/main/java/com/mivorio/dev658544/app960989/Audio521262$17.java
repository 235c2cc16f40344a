package com.mivorio.dev658544.app960989;

/**
 * Fills the track fields from the result, then swaps dialog 3 for dialog 2.
 */
final class Audio521262$17 implements TrackInfoCallback
{
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        Audio521262.access$4500(audio);
        audio.trackTitle = item.title;
        // With no track info, artist, album and year become empty strings, never null.
        if(trackinfo != null) {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackYear = trackinfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // The comment is always cleared, whatever the lookup returned.
        audio.trackComment = "";
        audio.trackPath = item.path;
        Audio521262.access$4300(audio);
        // Set only after every track field is assigned and access$4300 has run.
        audio.trackInfoShown = true;
        Audio521262.access$4700(audio);
        audio.showDialog(2);
    }

    Audio521262$17(Audio521262 audio521262, AudioItem audioitem) {
        audio = audio521262;
        item = audioitem;
    }

    final Audio521262 audio;
    final AudioItem item;
}
