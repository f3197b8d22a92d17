/*
 * One-method callback through which a track-details read hands back its result.
 */
package com.lanmerix.music.harmonyz;

/**
 * Receives the details read from a track, on the UI thread.
 */
interface TrackInfoCallback {
  void onTrackDetails(TrackDetails track);
}
