/*
 * A finished download goes to the Audio521258 activity's onShoutcastMetadata together with the
 * item captured at construction. An error reaches the activity only as lastBadHtml, which each
 * kept message overwrites.
 */
package com.mivorio.dev658544.app960989;

/**
 * Ties a download result and its status messages to one item.
 */
final class Audio521442DownloadListener implements Downloader.DownloadListener
{
    final Audio521258 audio;
    final AudioItem item;

    Audio521442DownloadListener(Audio521258 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadResult)
    {
        audio.onShoutcastMetadata(item, downloadResult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep the message. All other codes are ignored.
        if (code == -3 || code == -1)
        {
            audio.lastBadHtml = message;
        }
    }
}
