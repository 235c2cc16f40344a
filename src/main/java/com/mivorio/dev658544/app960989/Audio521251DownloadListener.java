/*
 * Unlike the Audio521258 listeners, this one sends a success to Audio521251.showTrackInfo. It
 * keeps the same rule for error codes -3 and -1.
 */
package com.mivorio.dev658544.app960989;

/**
 * Download callback bound to one AudioItem. It hands the result to the activity together with that
 * item.
 */
final class Audio521251DownloadListener implements Downloader.DownloadListener {
    final Audio521251 activity;
    final AudioItem item;
    Audio521251DownloadListener(Audio521251 audio521251, AudioItem audioitem) {
        activity = audio521251;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadresult) {
        // The item stored at construction is passed along, so results from overlapping downloads
        // stay with their own items.
        activity.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only status codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
