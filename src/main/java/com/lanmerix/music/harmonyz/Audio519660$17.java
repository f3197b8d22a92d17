package com.lanmerix.music.harmonyz;

/**
 * Callback for track details. It dismisses dialog 3 and opens dialog 2 for the given item.
 */
final class Audio519660$17 implements TrackInfoCallback {
  final Audio519660 activity;
  final AudioItem item;

  Audio519660$17(final Audio519660 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override public final void onTrackDetails(final TrackDetails track) {
    activity.removeDialog(3);
    Audio519660.cancelLoadingTrackInfo(activity);
    activity.infoTitle = item.title;

    // A null result still opens the dialog, with an empty heading, subheading and text.
    if (track != null) {
      activity.infoHeading = track.heading;
      activity.infoSubheading = track.subheading;
      activity.infoText = track.text;
    }
    else {
      activity.infoHeading = "";
      activity.infoSubheading = "";
      activity.infoText = "";
    }
    activity.infoExtra = "";
    activity.infoSubtitle = item.subtitle;
    Audio519660.clearTrackInfoDisplay(activity);
    // All info fields are assigned before showDialog(2) is called.
    activity.trackInfoShown = true;
    Audio519660.detachTrackInfoArtworkLoader(activity);
    activity.showDialog(2);
  }
}
