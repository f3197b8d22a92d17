package com.lanmerix.music.harmonyz;

/*
 * Listener for a track lookup started for a library item.
 */
final class Audio519660$16 implements TrackLookup.ResultListener {
  final Audio519660 activity;
  final AudioItem item;

  Audio519660$16(final Audio519660 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override public final void onResult(final LoadedTrack lt) {
    Audio519660.removeOverlayCard(activity, item, lt);
  }

  /**
   * Only codes -3 and -1 store the message in trackInfoError. Other codes are dropped.
   */
  @Override public final void onResult(final String message, final int errorCode) {
    // only these error codes keep their message
    switch (errorCode) {
      case -3:
      case -1:
        activity.trackInfoError = message;
        break;
    }
  }

}
