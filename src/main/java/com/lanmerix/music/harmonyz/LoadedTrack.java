/*
 * A cached track: the uri it was looked up by and the local path of its audio.
 */
package com.lanmerix.music.harmonyz;

/**
 * A track whose audio is in the cache: its uri and the local path of its file.
 */
final class LoadedTrack {
  final String uri;
  final String path;

  LoadedTrack(final String uri, final String path) {
    this.uri = uri;
    this.path = path;
  }
}
