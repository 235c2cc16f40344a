package com.mivorio.dev658544.app960989;

/**
 * Passes a download result for the item captured at construction to access$2900.
 */
final class Audio521262$16 implements Downloader.DownloadCallback
{
    
    @Override
    public final void onDownloadComplete(DownloadResult downloadresult) {
        Audio521262.access$2900(audio, item, downloadresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only codes -3 and -1 record their message in downloadError; other codes are ignored.
        if(i == -3 || i == -1) {
            audio.downloadError = s;
        }
    }

    Audio521262$16(Audio521262 audio521262, AudioItem audioitem) {
        audio = audio521262;
        item = audioitem;
    }

    final Audio521262 audio;
    final AudioItem item;
}
