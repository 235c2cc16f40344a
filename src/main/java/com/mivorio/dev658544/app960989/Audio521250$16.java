package com.mivorio.dev658544.app960989;

/**
 * Passes the result to the outer activity; only codes -3 and -1 keep their message.
 */
final class Audio521250DownloadListener implements DownloadTask.DownloadListener {
    final AudioItem item;
    final Audio521250 outer;

    Audio521250DownloadListener(Audio521250 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onResult(DownloadResult result) {
        Audio521250.access$2900(outer, item, result);
    }

    @Override
    public void onMessage(String message, int code) {
        // Messages with any other code are dropped.
        if (code == -3 || code == -1) {
            outer.errorMessage = message;
        }
    }
}
