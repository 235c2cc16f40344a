/*
 * Download callback for Audio521258. A success goes to onShoutcastMetadata with the bound item,
 * and an error with code -3 or -1 puts its message in lastBadHtml.
 */
package com.mivorio.dev658544.app960989;

/**
 * Bound to one item, so each download result is forwarded with the item it was started for.
 */
final class Audio521257DownloadListener implements Downloader.DownloadListener {
    final Audio521258 outer;
    final AudioItem item;

    Audio521257DownloadListener(Audio521258 activity, AudioItem _item) {
        this.outer = activity;
        this.item = _item;
    }

    @Override
	public final void onDownloaded(DownloadResult result) {
        // There is no null check here: whatever DownloadResult arrives is passed on unchanged.
        outer.onShoutcastMetadata(item, result);
    }

    // keep the message that comes with status codes -3 and -1
    @Override
	public final void onError(String message, int code) {
        // Other codes leave lastBadHtml unchanged.
        if(code == -3 || code == -1)
            outer.lastBadHtml = message;
    }
}
