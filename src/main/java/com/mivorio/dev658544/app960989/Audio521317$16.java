package com.mivorio.dev658544.app960989;

final class Audio521317$16 implements Downloader.DownloadCallback {
    final Audio521317 audio;
    final AudioItem item;

    Audio521317$16(Audio521317 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        // Forwards the result together with the item captured when this callback was created.
        audio.onDownloadResult(item, downloadresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only codes -3 and -1 record the message; any other code is ignored.
        if (i == -3 || i == -1) {
            audio.downloadError = s;
        }
    }
}
