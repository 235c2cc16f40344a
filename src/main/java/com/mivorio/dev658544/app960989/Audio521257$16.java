package com.mivorio.dev658544.app960989;

/**
 * Bound to one item, so each download result is forwarded with the item it was started for.
 */
final class Audio521257$16 implements Downloader.DownloadListener {
    final Audio521257 outer;
    final AudioItem item;

    Audio521257$16(Audio521257 _name, AudioItem _item) {
        this.outer = _name;
        this.item = _item;
    }

    @Override
	public final void onResult(DownloadResult result) {
        Audio521257.onDownloadResult(outer, item, result);
    }

    // keep the message that comes with status codes -3 and -1
    @Override
	public final void onStatus(String message, int code) {
        // Other codes leave downloadMessage unchanged.
        if(code == -3 || code == -1)
            outer.downloadMessage = message;
    }
}
