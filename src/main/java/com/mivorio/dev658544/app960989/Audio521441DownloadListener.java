/*
 * Download callback tying one AudioItem to its Audio521258 activity. A finished result goes to
 * onShoutcastMetadata with that item, and a kept message replaces any earlier lastBadHtml.
 */
package com.mivorio.dev658544.app960989;

final class Audio521441DownloadListener implements Downloader.DownloadListener {
    Audio521441DownloadListener(Audio521258 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        this.audio.onShoutcastMetadata(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message as lastBadHtml; any other error is ignored.
        if(code == -3 || code == -1) {
            this.audio.lastBadHtml = message;
        }
    }

    final Audio521258 audio;
    final AudioItem item;
}
