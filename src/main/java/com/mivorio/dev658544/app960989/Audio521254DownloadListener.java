package com.mivorio.dev658544.app960989;

final class Audio521254DownloadListener implements Downloader.DownloadListener {
    final Audio521258 activity;
    final AudioItem item;

    /*package*/ Audio521254DownloadListener(Audio521258 _activity, AudioItem _item) {
        activity = _activity;
        item = _item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        activity.onShoutcastMetadata(item, result);
    }

    @Override
    public final void onError(java.lang.String description, int statusCode) {
        // Only these two status codes record a description on the activity. Other errors are
        // dropped, and onShoutcastMetadata is not called.
        if (statusCode == -3 || statusCode == -1) {
            activity.lastBadHtml = description;
        }
    }
}
