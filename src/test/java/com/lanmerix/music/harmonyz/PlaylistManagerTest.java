/*
 * Tests how the playlist service handles its intents. Each test prepares a file or a current
 * playlist, puts one intent through Robolectric's IntentService controller, and then checks three
 * things: the status that readStatus stores, the recorded broadcast actions, and the current
 * playlist. mix() supplies the same two-track playlist each time, and write() saves it with
 * PlaylistStore. run() clears the recorded broadcasts first, so index 0 and lastBroadcast() refer
 * only to that run. runCancelled() is the same, except that a CANCEL start command arrives before
 * the queued intent is handled.
 */
package com.lanmerix.music.harmonyz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private List<Intent> broadcasts;

	@Before
	public void setUp() throws Exception {
		Android.newProcess();
		// Only these five actions are recorded, so broadcasts.size() counts nothing else, as the
		// single-report check in the cancel test needs.
		broadcasts = Android.record(Audio519660_PlaylistManager.broadcast.PLAYLIST_LOADED, Audio519660_PlaylistManager.broadcast.PLAYLIST_NOT_LOADED,
				Audio519660_PlaylistManager.broadcast.PLAYLIST_EXPANDED, Audio519660_PlaylistManager.broadcast.PLAYLIST_SAVED, Audio519660_PlaylistManager.broadcast.ERROR);
	}

	/**
	 * Built anew on each call with every header field set. Tests compare results through titles()
	 * and a joined header string, not by object identity.
	 */
	private static Playlist mix() {
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("mix-1", "Evening mix");
		expander.description = "Calm tones";
		expander.category = "ambient";
		expander.author = "Lan";
		expander.artwork = "art.png";
		return expander.addTracks(new String[] { "http://h/a.wav", "http://h/b.wav" }, new String[] { "A", "B" }, new String[] { "first", "second" }, new String[] { "audio/wav", "audio/wav" }).build();
	}

	private static void write(final Playlist playlist, final String filename) throws IOException {
		final DataOutputStream stream = new DataOutputStream(Android.app().openFileOutput(filename, Context.MODE_PRIVATE));
		// The file is written with PlaylistStore so that LOAD can read it back;
		// loadsASavedPlaylist depends on this round trip.
		new Playlist.PlaylistStore(playlist).write(stream);
		stream.close();
	}

	private static Intent intent(final String action, final String filename) {
		final Intent intent = new Intent(action, null, Android.app(), Audio519660_PlaylistManager.class);
		// A null filename leaves the FILENAME extra out, which the error cases use to get
		// ERROR_LOADING and ERROR_EXPANDING.
		return filename != null ? intent.putExtra(Audio519660_PlaylistManager.extra.FILENAME, filename) : intent;
	}

	private void run(final Intent intent) {
		broadcasts.clear();
		// handleIntent hands the intent to the service on the test thread; idling afterwards lets
		// queued work finish before the assertions run.
		Robolectric.buildIntentService(Audio519660_PlaylistManager.class, intent).create().handleIntent();
		Android.idle();
	}

	/** Runs the intent as the service does when a CANCEL start comes before its turn. */
	private void runCancelled(final Intent intent) {
		broadcasts.clear();
		final IntentServiceController<Audio519660_PlaylistManager> service = Robolectric.buildIntentService(Audio519660_PlaylistManager.class, intent).create();
		// The CANCEL start with startId 1 arrives after create but before handleIntent, so the
		// pending work is already cancelled when it runs.
		service.get().onStartCommand(intent(Audio519660_PlaylistManager.action.CANCEL, null), 0, 1);
		service.handleIntent();
		Android.idle();
	}

	private String broadcastName(final int index) {
		// Strips prefix() + "broadcast.", so an action ending in broadcast.PLAYLIST_LOADED
		// compares as "PLAYLIST_LOADED".
		return broadcasts.get(index).getAction().replace(Audio519660_PlaylistManager.prefix() + "broadcast.", "");
	}

	private String lastBroadcast() {
		return broadcastName(broadcasts.size() - 1);
	}

	private static PlaylistStatus status() {
		return Audio519660_PlaylistManager.readStatus(Android.app());
	}

	private static List<String> titles(final Playlist playlist) {
		final List<String> titles = new ArrayList<String>();
		for (final AudioItem track : playlist.tracks) {
			// Joining title, subtitle, file and type with "|" lets one list comparison check all
			// four fields of every track in order.
			titles.add(track.title + "|" + track.subtitle + "|" + track.file + "|" + track.type);
		}
		return titles;
	}

	@Test
	public void loadsASavedPlaylist() throws IOException {
		write(mix(), "mix");
		run(Audio519660_PlaylistManager.loadIntent(Android.app(), "mix"));

		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals("PLAYLIST_LOADED", lastBroadcast());
		assertEquals("mix", broadcasts.get(0).getStringExtra(Audio519660_PlaylistManager.extra.FILENAME));
		assertEquals("mix-1", broadcasts.get(0).getStringExtra(Audio519660_PlaylistManager.extra.PLAYLIST_ID));
		final Playlist loaded = Audio519660_PlaylistManager.getCurrentPlaylist();
		// The loaded playlist must also be handed to AudioService.playlist.
		assertEquals(loaded, AudioService.playlist);
		assertEquals("mix-1 Evening mix Calm tones ambient Lan art.png", loaded.id + " " + loaded.name + " " + loaded.description + " " + loaded.category + " " + loaded.author + " " + loaded.artwork);
		assertEquals(titles(mix()), titles(loaded));
	}

	@Test
	public void loadReportsMissingStaleBrokenAndUnnamedFiles() throws Exception {
		run(Audio519660_PlaylistManager.loadIntent(Android.app(), "none"));
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
		assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(Audio519660_PlaylistManager.extra.STATUS));

		write(mix(), "old");
		// The file is at least 20 ms old and the maximum age is 10 ms, so the load reports STALE
		// instead of reading it.
		Thread.sleep(20);
		run(intent(Audio519660_PlaylistManager.action.LOAD, "old").putExtra(Audio519660_PlaylistManager.extra.MAX_AGE_MILLISECS, 10L));
		assertEquals(PlaylistStatus.STALE, status());
		assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());

		final FileOutputStream out = Android.app().openFileOutput("text", Context.MODE_PRIVATE);
		// These bytes are not in PlaylistStore format, so the load fails and the current playlist
		// stays null.
		out.write("not a playlist".getBytes("UTF-8"));
		out.close();
		run(Audio519660_PlaylistManager.loadIntent(Android.app(), "text"));
		assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
		assertNull(Audio519660_PlaylistManager.getCurrentPlaylist());

		// Without a FILENAME the result is ERROR_LOADING and an ERROR broadcast, not
		// PLAYLIST_NOT_LOADED.
		run(intent(Audio519660_PlaylistManager.action.LOAD, null));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
		assertEquals("ERROR", lastBroadcast());
	}

	@Test
	public void expandsTheBundledArraysAndSavesThem() {
		// The header fields come from this playlist, but after expanding, the tracks come only
		// from the four array resources: 3 in total, not the 2 from mix().
		Audio519660_PlaylistManager.setCurrentPlaylist(mix());
		run(intent(Audio519660_PlaylistManager.action.EXPAND, "bundled")
				.putExtra(Audio519660_PlaylistManager.extra.FILES_RES_ID, R.array.playlist_files).putExtra(Audio519660_PlaylistManager.extra.TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(Audio519660_PlaylistManager.extra.DESCRIPTIONS_RES_ID, R.array.playlist_descriptions).putExtra(Audio519660_PlaylistManager.extra.TRACK_TYPES_RES_ID, R.array.playlist_track_types)
				.putExtra(Audio519660_PlaylistManager.extra.SAVE_AFTER_EXPANDING, true));

		// SAVE_AFTER_EXPANDING makes PLAYLIST_EXPANDED the first broadcast and PLAYLIST_SAVED the
		// last.
		assertEquals("PLAYLIST_EXPANDED", broadcastName(0));
		assertEquals("mix-1", broadcasts.get(0).getStringExtra(Audio519660_PlaylistManager.extra.PLAYLIST_ID));
		assertEquals("PLAYLIST_SAVED", lastBroadcast());
		final Playlist expanded = Audio519660_PlaylistManager.getCurrentPlaylist();
		assertEquals("mix-1 Evening mix Calm tones ambient Lan art.png", expanded.id + " " + expanded.name + " " + expanded.description + " " + expanded.category + " " + expanded.author + " " + expanded.artwork);
		assertEquals("Morning Tone|A bright single note|http://localhost:8000/morning-tone.wav|audio/wav", titles(expanded).get(0));
		assertEquals(3, expanded.tracks.size());
		assertEquals(expanded, AudioService.playlist);

		// Clearing the current playlist first proves that this load reads the "bundled" file the
		// expand saved.
		Audio519660_PlaylistManager.setCurrentPlaylist(null);
		run(Audio519660_PlaylistManager.loadIntent(Android.app(), "bundled"));
		assertEquals(titles(expanded), titles(Audio519660_PlaylistManager.getCurrentPlaylist()));

		Audio519660_PlaylistManager.setCurrentPlaylist(null);
		// With no resource ids and no current playlist, the expand fails with ERROR_EXPANDING.
		run(intent(Audio519660_PlaylistManager.action.EXPAND, null));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		assertEquals("ERROR", lastBroadcast());
	}

	@Test
	public void savesTheCurrentPlaylist() {
		Audio519660_PlaylistManager.setCurrentPlaylist(mix());
		run(intent(Audio519660_PlaylistManager.action.SAVE, "saved"));
		assertEquals(PlaylistStatus.SAVED, status());
		assertEquals("PLAYLIST_SAVED", lastBroadcast());
		Audio519660_PlaylistManager.setCurrentPlaylist(null);
		run(Audio519660_PlaylistManager.loadIntent(Android.app(), "saved"));
		assertEquals(titles(mix()), titles(Audio519660_PlaylistManager.getCurrentPlaylist()));

		// Both an empty filename and, below, a null current playlist give ERROR_SAVING.
		run(intent(Audio519660_PlaylistManager.action.SAVE, ""));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		assertEquals("ERROR", lastBroadcast());
		Audio519660_PlaylistManager.setCurrentPlaylist(null);
		run(intent(Audio519660_PlaylistManager.action.SAVE, "saved"));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
	}

	@Test
	public void cancelDropsTheLoadOrExpandAndStatusIsStored() throws IOException {
		write(mix(), "mix");
		runCancelled(Audio519660_PlaylistManager.loadIntent(Android.app(), "mix"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		assertEquals("ERROR", lastBroadcast());
		assertNull(Audio519660_PlaylistManager.getCurrentPlaylist());
		// The stored status is cancelled, so the manager no longer reports a load or expand as
		// under way.
		assertFalse(Audio519660_PlaylistManager.isLoadingOrExpanding(Android.app()));

		// a cancel before the expand starts: one cancelled report
		Audio519660_PlaylistManager.setCurrentPlaylist(mix());
		runCancelled(intent(Audio519660_PlaylistManager.action.EXPAND, null));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		// Exactly one broadcast: the cancelled report, with no PLAYLIST_EXPANDED.
		assertEquals(1, broadcasts.size());

		// STATUS is written straight into the manager's preferences to test the predicates without
		// running an operation: EXPANDING satisfies all three, while SAVING satisfies only
		// isSavingOrExpanding.
		Android.app().getSharedPreferences("com.lanmerix.music.harmonyz.Audio519660.PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
		assertTrue(Audio519660_PlaylistManager.isExpanding(Android.app()) && Audio519660_PlaylistManager.isLoadingOrExpanding(Android.app()) && Audio519660_PlaylistManager.isSavingOrExpanding(Android.app()));
		Android.app().getSharedPreferences("com.lanmerix.music.harmonyz.Audio519660.PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", "SAVING").commit();
		assertTrue(!Audio519660_PlaylistManager.isLoadingOrExpanding(Android.app()) && Audio519660_PlaylistManager.isSavingOrExpanding(Android.app()));
	}
}
