/*
 * Download callback that binds one AudioItem to an Audio521258 activity. A finished download goes
 * to onShoutcastMetadata with that item. An error's text may replace the activity's lastBadHtml,
 * and each kept message overwrites the previous one.
 */
package com.mivorio.dev658544.app960989;

final class Audio521317DownloadListener implements Downloader.DownloadListener {
    final Audio521258 audio;
    final AudioItem item;

    Audio521317DownloadListener(Audio521258 activity, AudioItem audioitem) {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadresult) {
        // Forwards the result together with the item captured when this callback was created.
        audio.onShoutcastMetadata(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the message; any other code is ignored.
        if (i == -3 || i == -1) {
            audio.lastBadHtml = s;
        }
    }
}
