package com.mivorio.dev658544.app960989;

/**
 * Download callback for one item. Only status codes -3 and -1 keep their message, as
 * downloadErrorMessage.
 */
final class Audio521439$16 implements Downloader.DownloadCallback {

    final Audio521439 outer;
    final AudioItem item;

    @Override
    public final void onComplete(DownloadResult downloadresult)
    {
        Audio521439.access$2900(outer, item, downloadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            outer.downloadErrorMessage = s;
        }
    }

    Audio521439$16(Audio521439 audio521439, AudioItem audioitem)
    {
        outer = audio521439;
        item = audioitem;
    }
}
