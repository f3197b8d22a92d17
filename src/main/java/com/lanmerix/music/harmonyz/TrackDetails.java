/*
 * Immutable value carrying three metadata strings, fixed at construction and read directly through
 * final fields with no accessors.
 */
package com.lanmerix.music.harmonyz;

/**
 * Details read from a track's file: album as heading, artist as subheading, genre as text.
 */
final class TrackDetails {
  final String heading;
  final String subheading;
  final String text;

  TrackDetails(final String heading, final String subheading, final String text) {
    this.heading = heading;
    this.subheading = subheading;
    this.text = text;
  }
}
