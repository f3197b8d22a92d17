/*
 * Runs the Audio519660 activity end to end against a fresh process, a bound cache service and a
 * loopback server of test audio. Helpers launch the activity and drain the services it starts,
 * read the list's items, tap or long-press rows, and read the info dialog. The tests then check
 * the playlist shown, the error text a track lookup leaves in trackInfoError, and the details
 * dialog.
 */
package com.lanmerix.music.harmonyz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio519660Test {
	private HttpServer server;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// newProcess comes first so the service binds into freshly reset static state.
		Android.newProcess();
		cache = Android.bindCacheService();
		server = Android.serveAudio();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Launches the app as Android does and runs the services it starts. */
	private static Audio519660 launch() {
		final Audio519660 activity = Robolectric.buildActivity(Audio519660.class).setup().get();
		// Launching starts services; running them here finishes their work before any assertion.
		Android.runStartedServices();
		return activity;
	}

	private static ListView list(final Audio519660 activity) {
		return activity.findViewById(R.id.list);
	}

	private static List<Object> shown(final Audio519660 activity) {
		final List<Object> titles = new ArrayList<Object>();
		for (int i = 0; i < list(activity).getCount(); i++) {
			titles.add(list(activity).getItemAtPosition(i));
		}
		return titles;
	}

	/** A saved playlist whose tracks are served by the test's server: two files and a missing one. */
	private Audio519660 launchWithServedPlaylist() throws Exception {
		// The playlist file is written before launch so the activity reads it; gone.wav has no
		// file in stubs/audio, so the server answers 404.
		final DataOutputStream stream = new DataOutputStream(Android.app().openFileOutput(Audio519660.PLAYLIST_FILENAME, Context.MODE_PRIVATE));
		new Playlist.PlaylistStore(new Playlist.PlaylistExpander("served", "Served").addTracks(
				new String[] { Android.url(server, "morning-tone.wav"), Android.url(server, "night-hum.wav"), Android.url(server, "gone.wav") },
				new String[] { "Morning", "Night", "Gone" }, new String[] { "early", "late", "never" }, new String[] { "audio/wav", "audio/wav", "audio/wav" }).build()).write(stream);
		stream.close();
		return launch();
	}

	private static TextView overlayCard(final Audio519660 activity) {
		return activity.findViewById(R.id.overlay_card);
	}

	private static void tap(final Audio519660 activity, final int position) {
		// Running started services after the click lets the cache download the tapped track.
		shadowOf(list(activity)).performItemClick(position);
		Android.runStartedServices();
	}

	private static void longPress(final Audio519660 activity, final int position) {
		// The listener is called directly with a null view and the position as id; idling then
		// delivers the info read back to the main thread.
		list(activity).getOnItemLongClickListener().onItemLongClick(list(activity), null, position, position);
		Android.idle();
	}

	private static String dialogText() {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		final StringBuilder text = new StringBuilder();
		for (final int id : new int[] { R.id.info_title, R.id.info_subtitle, R.id.info_heading, R.id.info_subheading, R.id.info_text }) {
			// Each field is followed by '|', so empty fields show as adjacent bars, as in
			// Night|late||||.
			text.append(((TextView) dialog.findViewById(id)).getText()).append('|');
		}
		return text.toString();
	}

	@Test
	public void listsTheBundledPlaylistThenLoadsItFromItsFile() {
		final List<Object> bundled = new ArrayList<Object>(java.util.Arrays.asList(Android.app().getResources().getStringArray(R.array.playlist_titles)));
		assertEquals(bundled, shown(launch()));

		// Clearing the in-memory playlist makes the second launch rebuild it from its file,
		// reporting FRESH with the same titles.
		Audio519660_PlaylistManager.setCurrentPlaylist(null);
		final Audio519660 again = launch();
		assertEquals(PlaylistStatus.FRESH, Audio519660_PlaylistManager.readStatus(again));
		assertEquals(bundled, shown(again));
	}

	@Test
	public void tapLooksTheTrackUpInTheCache() throws Exception {
		final Audio519660 activity = launchWithServedPlaylist();
		tap(activity, 0);
		// morning-tone downloads, so the lookup succeeds: no overlay card and no error.
		assertEquals(View.GONE, overlayCard(activity).getVisibility());
		assertTrue(cache.isDownloaded(Android.url(server, "morning-tone.wav")));
		assertNull(activity.trackInfoError);

		tap(activity, 2);
		// gone.wav answers 404, the download ends in ERROR and the lookup reports its failed
		// message.
		assertEquals(Android.app().getString(R.string.track_lookup_failed), activity.trackInfoError);

		// With no active network, download refuses, so the lookup reports offline and the card
		// shows the tapped track's title.
		shadowOf((ConnectivityManager) Android.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tap(activity, 1);
		assertEquals(Android.app().getString(R.string.track_lookup_offline), activity.trackInfoError);
		assertEquals(View.VISIBLE, overlayCard(activity).getVisibility());
		assertEquals("Night", overlayCard(activity).getText().toString());
	}

	@Test
	public void longPressShowsTrackInfo() throws Exception {
		final Audio519660 activity = launchWithServedPlaylist();
		// Tapping first downloads the file, so the metadata added below is keyed by its real cache
		// path.
		tap(activity, 0);
		final String path = cache.getPath(Android.url(server, "morning-tone.wav"));
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lan");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
		longPress(activity, 0);
		// Title and subtitle come from the playlist; album, artist and genre come from the file,
		// in heading, subheading, text order.
		assertEquals("Morning|early|Dawn|Lan|Ambient|", dialogText());
		final ImageView artwork = ShadowDialog.getLatestDialog().findViewById(R.id.info_artwork);
		assertTrue(artwork instanceof AspectRatioImageView);
		assertEquals(R.drawable.artwork_placeholder, shadowOf(artwork.getDrawable()).getCreatedFromResId());

		ShadowDialog.getLatestDialog().dismiss();
		// night-hum was never downloaded, so only the playlist fields are filled.
		longPress(activity, 1);
		assertEquals("Night|late||||", dialogText());

		ShadowDialog.getLatestDialog().dismiss();
		// Making the retriever throw for this path turns the long press into the
		// unable-to-get-info toast.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
		longPress(activity, 0);
		assertEquals(Android.app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
