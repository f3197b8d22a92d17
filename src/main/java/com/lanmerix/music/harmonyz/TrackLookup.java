/*
 * Turns an AudioItem into a LoadedTrack by asking the cache. A file already on disk is reported at
 * once. Otherwise the lookup registers itself as the cache's status listener, starts a download
 * and waits for a final status for that item's URI. Every outcome clears the listener before
 * reporting, so a finished lookup stops receiving statuses.
 */
package com.lanmerix.music.harmonyz;

import java.io.File;

/**
 * Gets an item's audio through the audio cache: at once when it is downloaded, else when its
 * download ends. Error codes: -1 offline, -2 cancelled, -3 failed.
 */
final class TrackLookup implements AudioCacheController.StatusListener {
  interface ResultListener {
    void onResult(LoadedTrack lt);

    void onResult(String message, int errorCode);
  }

  final AudioCacheService cache;
  final AudioItem item;
  final ResultListener listener;

  TrackLookup(final AudioCacheService cache, final AudioItem item, final ResultListener listener) {
    this.cache = cache;
    this.item = item;
    this.listener = listener;
  }

  final void start() {
    // Both checks are needed: the map can say downloaded while the file has been removed, and then
    // the track is fetched again.
    if (cache.isDownloaded(item.file) && new File(cache.getPath(item.file)).exists()) {
      listener.onResult(new LoadedTrack(item.file, cache.getPath(item.file)));
      return;
    }
    // Registered before download so that statuses emitted during the call are not missed.
    cache.setStatusListener(this);
    // A false return means the download was refused, as when offline, so no status will ever
    // arrive.
    if (!cache.download(item.file, false, false, null)) {
      cache.setStatusListener(null);
      listener.onResult(cache.getString(R.string.track_lookup_offline), -1);
    }
  }

  @Override public final void onStatusChanged(final String uri, final CacheItem.Status status) {
    // Statuses for every item reach this listener, so other URIs are ignored.
    if (!item.file.equals(uri)) {
      return;
    }
    switch (status) {
      case DOWNLOADED:
        cache.setStatusListener(null);
        listener.onResult(new LoadedTrack(item.file, cache.getPath(item.file)));
        break;
      case ERROR:
        cache.setStatusListener(null);
        listener.onResult(cache.getString(R.string.track_lookup_failed), -3);
        break;
      case CANCELLED:
        cache.setStatusListener(null);
        listener.onResult(cache.getString(R.string.track_lookup_cancelled), -2);
        break;
      // QUEUED, DOWNLOADING and the like are not final, so the lookup keeps waiting.
      default:
        break;
    }
  }
}
