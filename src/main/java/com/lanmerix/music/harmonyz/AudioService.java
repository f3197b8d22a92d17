/*
 * Keeps the latest playlist that was loaded or expanded in one volatile static field, replaced
 * whole each time.
 */
package com.lanmerix.music.harmonyz;

/**
 * Keeps the playlist that the app serves, as the playlist service reports it.
 */
final class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(final Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(final Playlist expanded) {
		playlist = expanded;
	}
}
