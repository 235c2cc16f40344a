/*
 * Download callback for Audio521258 bound to one AudioItem. A success sends the result with that
 * item to onShoutcastMetadata.
 */
package com.mivorio.dev658544.app960989;

final class Audio521308DownloadListener implements Downloader.DownloadListener {
  final Audio521258 audio;
  final AudioItem item;
  
  Audio521308DownloadListener(Audio521258 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onDownloaded(DownloadResult result) {
    // The item stored at construction is used, not one taken from the result.
    this.audio.onShoutcastMetadata(this.item, result);
  }
  
  @Override
  public final void onError(String localPath, int result) {
    // Only codes -3 and -1 record the local path; any other code keeps the previous value.
    if(result == -3 || result == -1) {
      this.audio.lastBadHtml = localPath;
    }
  }
}
