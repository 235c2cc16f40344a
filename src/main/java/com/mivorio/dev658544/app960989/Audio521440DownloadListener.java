/*
 * Download callback for one item on an Audio521440. A result goes to showTrackInfo together with
 * the captured item, and only two error codes update lastBadHtml.
 */
package com.mivorio.dev658544.app960989;

final class Audio521440DownloadListener implements Downloader.DownloadListener {
  final Audio521440 outer;
  final AudioItem item;

  Audio521440DownloadListener(Audio521440 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void onDownloaded(DownloadResult result) {
    outer.showTrackInfo(item, result);
  }

  /**
   * Other error codes leave lastBadHtml unchanged, so it keeps the last -3 or -1 response.
   */
  @Override
  public final void onError(String html, int code) {
    // Keep the response for error codes -3 and -1
    if ((-3 == code) || (-1 == code))
      outer.lastBadHtml = html;
  }
}
