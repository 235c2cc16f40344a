package com.mivorio.dev658544.app960989;

/**
 * Shows dialog 2 with only the item's title and path; every other field is emptied.
 */
final class Audio521262$18 implements Runnable
{
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio521262.access$4500(audio);
        // Here access$4700 runs before the fields are assigned, unlike in Audio521262$17.
        Audio521262.access$4700(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackComment = "";
        audio.trackPath = item.path;
        Audio521262.access$4300(audio);
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }

    Audio521262$18(Audio521262 audio521262, AudioItem audioitem) {
        audio = audio521262;
        item = audioitem;
    }

    final Audio521262 audio;
    final AudioItem item;
}
