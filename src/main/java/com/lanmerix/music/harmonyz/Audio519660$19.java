package com.lanmerix.music.harmonyz;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure with a long toast.
 */
final class Audio519660$19 implements Runnable {
  final Audio519660 activity;

  Audio519660$19(final Audio519660 activity) {
    this.activity = activity;
  }

  @Override public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
