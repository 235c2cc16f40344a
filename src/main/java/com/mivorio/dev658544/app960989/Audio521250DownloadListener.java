/*
 * Download callback tied to one AudioItem. A success goes to Audio521258.onShoutcastMetadata with
 * that item, and an error can only update lastBadHtml.
 */
package com.mivorio.dev658544.app960989;

/**
 * Passes the result to the outer activity; only codes -3 and -1 keep their message.
 */
final class Audio521250DownloadListener implements Downloader.DownloadListener {
    final AudioItem item;
    final Audio521258 outer;

    Audio521250DownloadListener(Audio521258 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onDownloaded(DownloadResult result) {
        outer.onShoutcastMetadata(item, result);
    }

    @Override
    public void onError(String message, int code) {
        // Messages with any other code are dropped.
        if (code == -3 || code == -1) {
            // Each kept message overwrites the last, so after several errors only the newest
            // remains.
            outer.lastBadHtml = message;
        }
    }
}
