/*
 * Holds the Audio521258 activity and one AudioItem. A finished download is handed to
 * onShoutcastMetadata with that item, and each kept error message replaces the previous
 * lastBadHtml rather than adding to it.
 */
package com.mivorio.dev658544.app960989;

/**
 * Download callback for one item. Only status codes -3 and -1 keep their message, as
 * lastBadHtml.
 */
final class Audio521439DownloadListener implements Downloader.DownloadListener {

    final Audio521258 outer;
    final AudioItem item;

    @Override
    public final void onDownloaded(DownloadResult downloadresult)
    {
        outer.onShoutcastMetadata(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            outer.lastBadHtml = s;
        }
    }

    Audio521439DownloadListener(Audio521258 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }
}
