/*
 * Download callback for one AudioItem of Audio521258. A success passes the result with
 * val$itemToGet to onShoutcastMetadata, and an error may update lastBadHtml.
 */
package com.mivorio.dev658544.app960989;

final class Audio521253DownloadListener implements Downloader.DownloadListener {
    final Audio521258 this$0;
    final AudioItem val$itemToGet;

    Audio521253DownloadListener(Audio521258 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$itemToGet = audioItem;
    }

    @Override
    public final void onDownloaded(DownloadResult trackInfo) {
        // The item comes from the constructor, so each result stays paired with the item it was
        // started for.
        this.this$0.onShoutcastMetadata(this.val$itemToGet, trackInfo);
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        // Only error codes -3 and -1 keep the failed URL in lastBadHtml. Any other code is
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = badHtml;
        }
    }
}
