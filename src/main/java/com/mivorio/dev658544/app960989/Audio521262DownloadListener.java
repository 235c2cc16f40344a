/*
 * Download callback of Audio521258 tied to one AudioItem. Success and error are its only two
 * paths, and neither touches the track fields.
 */
package com.mivorio.dev658544.app960989;

/**
 * Passes a download result for the item captured at construction to onShoutcastMetadata.
 */
final class Audio521262DownloadListener implements Downloader.DownloadListener
{
    
    @Override
    public final void onDownloaded(DownloadResult downloadresult) {
        audio.onShoutcastMetadata(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record their message in lastBadHtml; other codes are ignored.
        if(i == -3 || i == -1) {
            // Overwritten each time, so only the latest kept message survives.
            audio.lastBadHtml = s;
        }
    }

    Audio521262DownloadListener(Audio521258 activity, AudioItem audioitem) {
        audio = activity;
        item = audioitem;
    }

    final Audio521258 audio;
    final AudioItem item;
}
