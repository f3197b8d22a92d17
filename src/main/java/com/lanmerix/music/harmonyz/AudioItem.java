/*
 * One playlist track: its uri, title, subtitle and type, all fixed at construction.
 */
package com.lanmerix.music.harmonyz;

/**
 * One playlist track: file is the uri that the audio cache downloads.
 */
final class AudioItem {
  final String file;
  final String title;
  final String subtitle;
  final String type;

  AudioItem(final String file, final String title, final String subtitle, final String type) {
    this.file = file;
    this.title = title;
    this.subtitle = subtitle;
    this.type = type;
  }
}
