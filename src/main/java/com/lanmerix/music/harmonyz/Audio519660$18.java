package com.lanmerix.music.harmonyz;

/**
 * Opens dialog 2 with only the item's title and subtitle, leaving every other info field empty.
 */
final class Audio519660$18 implements Runnable {
  final Audio519660 activity;
  final AudioItem item;

  Audio519660$18(final Audio519660 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override public final void run() {
    activity.removeDialog(3);
    Audio519660.cancelLoadingTrackInfo(activity);
    Audio519660.detachTrackInfoArtworkLoader(activity);
    activity.infoTitle = item.title;
    activity.infoHeading = "";
    activity.infoSubheading = "";
    activity.infoText = "";
    activity.infoExtra = "";
    activity.infoSubtitle = item.subtitle;
    Audio519660.clearTrackInfoDisplay(activity);
    activity.trackInfoShown = true;
    activity.showDialog(2);
  }
}
