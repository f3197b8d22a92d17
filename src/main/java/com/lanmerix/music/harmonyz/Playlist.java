/*
 * Holds an immutable playlist whose track list cannot be changed through it. PlaylistStore reads
 * and writes the playlist's file form and keeps a volatile FileState, which another thread can set
 * to CANCELLED to stop a read. PlaylistExpander builds a playlist from parallel string arrays and
 * has its own cancel state. The store constructor needs a store that holds a playlist, either from
 * a read that ended DONE or from PlaylistStore(Playlist).
 */
package com.lanmerix.music.harmonyz;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks with its metadata. It is read and written by {@link PlaylistStore} and
 * built from string arrays by {@link PlaylistExpander}.
 */
final class Playlist {
	final String id;
	final String name;
	final String description;
	final String category;
	final String author;
	final String artwork;
	final List<AudioItem> tracks;

	private Playlist(final String id, final String name, final String description, final String category, final String author, final String artwork, final List<AudioItem> tracks) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.category = category;
		this.author = author;
		this.artwork = artwork;
		// The wrapper is a view of the passed list, so build passes a copy and read passes a list
		// it no longer touches.
		this.tracks = Collections.unmodifiableList(tracks);
	}

	/**
	 * Builds the playlist that a store has read.
	 */
	Playlist(final PlaylistStore store, final Context context) {
		// If store.playlist is null, because nothing was read or a read did not reach DONE, this
		// throws NullPointerException.
		this(store.playlist.id, store.playlist.name, store.playlist.description, store.playlist.category, store.playlist.author, store.playlist.artwork, store.playlist.tracks);
	}

	/**
	 * Reads and writes a playlist file: a magic number, the time it was written, the metadata and
	 * then the tracks.
	 */
	static final class PlaylistStore {
		enum FileState { LOADING, SAVING, DONE, FAILED, CANCELLED }

		private static final int MAGIC = 0x504c5331;

		/**
		 * Volatile so that a CANCELLED set by another thread is seen by the read loop.
		 */
		volatile FileState state;
		/**
		 * Set by read from the file and by write to the current time.
		 */
		long timestampMillis;
		private Playlist playlist;

		PlaylistStore() {
		}

		PlaylistStore(final Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		/**
		 * Reads the file, stopping early once the state is set to CANCELLED. Data that is not a
		 * playlist leaves the state FAILED.
		 */
		void read(final Context context, final String filename) throws IOException {
			// A state left at LOADING after read returns means an IOException other than EOF
			// escaped.
			state = FileState.LOADING;
			final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			try {
				// Returns without an exception; playlist keeps its previous value.
				if (in.readInt() != MAGIC) {
					state = FileState.FAILED;
					return;
				}
				timestampMillis = in.readLong();
				// These six reads must stay in the same order as the six values write puts out.
				final String id = in.readUTF(), name = in.readUTF(), description = in.readUTF(), category = in.readUTF(), author = in.readUTF(), artwork = in.readUTF();
				final int count = in.readInt();
				final List<AudioItem> tracks = new ArrayList<AudioItem>();
				for (int i = 0; i < count; i++) {
					// Checked before each track; a cancelled read returns with state CANCELLED and
					// playlist unchanged. A count of 0 skips the loop and ends DONE with no
					// tracks.
					if (isCancelled()) {
						return;
					}
					tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				playlist = new Playlist(id, name, description, category, author, artwork, tracks);
				state = FileState.DONE;
			}
			catch (final EOFException _eofe) {
				// A truncated file ends FAILED; any other IOException propagates to the caller.
				state = FileState.FAILED;
			}
			finally {
				in.close();
			}
		}

		/**
		 * Leaves the state alone and does not close the stream, which the caller owns; playlist
		 * must be non-null.
		 */
		void write(final DataOutputStream stream) throws IOException {
			timestampMillis = System.currentTimeMillis();
			stream.writeInt(MAGIC);
			stream.writeLong(timestampMillis);
			for (final String value : new String[] { playlist.id, playlist.name, playlist.description, playlist.category, playlist.author, playlist.artwork }) {
				// Null becomes "", so a playlist written and read back has "" where it had null.
				stream.writeUTF(value != null ? value : "");
			}
			stream.writeInt(playlist.tracks.size());
			for (final AudioItem track : playlist.tracks) {
				for (final String value : new String[] { track.file, track.title, track.subtitle, track.type }) {
					stream.writeUTF(value != null ? value : "");
				}
			}
		}
	}

	/**
	 * Builds a playlist with one track per entry of the given arrays, stopping once cancelled.
	 */
	static final class PlaylistExpander {
		enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

		private final String id;
		private final String name;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		String description;
		String category;
		String author;
		String artwork;
		volatile ExpanderState state = ExpanderState.PENDING;

		PlaylistExpander(final String id, final String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Loops over files.length, so titles, descriptions and trackTypes must be at least that
		 * long. A cancel stops the loop, and the tracks already added are kept.
		 */
		PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
			// Once cancelled, the state never goes back to RUNNING or DONE.
			if (!isCancelled()) {
				state = ExpanderState.RUNNING;
			}
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		Playlist build() {
			if (!isCancelled()) {
				state = ExpanderState.DONE;
			}
			// Builds from a copy, so later addTracks calls do not change a playlist that was
			// already built; a cancelled expander still returns the tracks added so far.
			return new Playlist(id, name, description, category, author, artwork, new ArrayList<AudioItem>(tracks));
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}
	}
}
