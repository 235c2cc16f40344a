package com.mivorio.dev658544.app960989;

final class Audio521441$16 implements Downloader.DownloadCallback {
    Audio521441$16(Audio521441 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onDownloadError(String message, int code) {
        // Only codes -3 and -1 keep the message as lastBadHtml; any other error is ignored.
        if(code == -3 || code == -1) {
            this.audio.lastBadHtml = message;
        }
    }

    final Audio521441 audio;
    final AudioItem item;
}
