/*
 * Tests AudioCacheService through its start-command actions and its controller methods, running
 * the IntentServices it starts on the test thread. Each test records the service's local
 * broadcasts and reads them back by action and extra, in arrival order. startProcess simulates a
 * restart with reset statics, a new service and a new recorder, so only files written earlier
 * carry state across.
 */
package com.lanmerix.music.harmonyz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of every broadcast action; received() appends names such as LOADED or ERROR.
	 */
	private static final String BROADCAST = "com.lanmerix.music.harmonyz.AudioCache.broadcast.";
	private HttpServer server;
	private AudioCacheService service;
	private List<Intent> broadcasts;

	@Before
	public void setUp() throws Exception {
		server = Android.serveAudio();
		startProcess();
	}

	private void startProcess() throws ReflectiveOperationException {
		Android.newProcess();
		service = bind();
		// A new list each time, so after a restart earlier broadcasts are no longer seen.
		broadcasts = Android.record(BROADCAST + "LOADED", BROADCAST + "SAVED", BROADCAST + "ERROR", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
				BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "STATUS_CHANGE");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@SuppressWarnings("unchecked")
	private static AudioCacheService bind() {
		final AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
		// Goes through onBind and the LocalBinder, the route a bound client takes to the service
		// object.
		return ((LocalBinder<AudioCacheService>) created.onBind(new Intent(Android.app(), AudioCacheService.class))).getService();
	}

	private static Intent action(final String name, final String extra, final String value) {
		// Builds e.g. AudioCache.action.LOAD_CACHE with extra.FILENAME under the package prefix,
		// the naming the service's actions use.
		return new Intent("com.lanmerix.music.harmonyz.AudioCache.action." + name).putExtra("com.lanmerix.music.harmonyz.extra." + extra, value);
	}

	private List<String> received(final String name, final String extra) {
		final List<String> values = new ArrayList<String>();
		for (final Intent intent : broadcasts) {
			if ((BROADCAST + name).equals(intent.getAction())) {
				// Intents lacking the extra add null, keeping one entry per matching broadcast.
				values.add(intent.getStringExtra("com.lanmerix.music.harmonyz.extra." + extra));
			}
		}
		return values;
	}

	private void open(final String cacheFilename) {
		// Selecting a cache starts loading it; running the services completes the load before the
		// test continues.
		service.selectCache(cacheFilename, false);
		Android.runStartedServices();
	}

	private String downloadedFile(final String uri) throws IOException {
		final String path = service.getPath(uri);
		assertTrue(service.isDownloaded(uri));
		// Compares the cached file byte for byte with the one in stubs/audio that the server sent.
		assertArrayEquals(Files.readAllBytes(new File("stubs/audio", fileName(uri)).toPath()), Files.readAllBytes(new File(path).toPath()));
		return path;
	}

	private static String fileName(final String uri) {
		return uri.substring(uri.lastIndexOf('/') + 1);
	}

	@Test
	public void savesAndLoadsTheCacheFile() throws Exception {
		service.onStartCommand(action("LOAD_CACHE", "FILENAME", "missing"), 0, 1);
		Android.runStartedServices();
		assertEquals(1, received("ERROR", "FILE").size());

		open("cache");
		// a.wav is downloaded at a fixed path and b.wav holds ERROR, so the saved file must carry
		// both flag and path.
		service.setDownloaded("http://h/a.wav", true);
		service.cacheMap.setPath("http://h/a.wav", "/music/a.wav");
		service.setStatus("http://h/b.wav", CacheItem.Status.ERROR);
		service.onStartCommand(action("SAVE_CACHE", "FILENAME", "cache"), 0, 1);
		Android.runStartedServices();
		assertEquals("[cache]", received("SAVED", "FILENAME").toString());

		// With nothing changed since the save, ONLY_IF_CHANGED starts no saver.
		service.onStartCommand(action("SAVE_CACHE", "FILENAME", "").putExtra("com.lanmerix.music.harmonyz.extra.ONLY_IF_CHANGED", true), 0, 1);
		assertNull(shadowOf(Android.app()).getNextStartedService());
		// The wait puts the next change in a later millisecond than the save, so a time comparison
		// sees it as newer.
		Thread.sleep(2);
		service.setStatus("http://h/b.wav", CacheItem.Status.READY);
		service.onStartCommand(action("SAVE_CACHE", "FILENAME", "").putExtra("com.lanmerix.music.harmonyz.extra.ONLY_IF_CHANGED", true), 0, 1);
		// getNextStartedService removes the saver intent, so it is checked but never run.
		assertEquals(AudioCacheSaver.class.getName(), shadowOf(Android.app()).getNextStartedService().getComponent().getClassName());

		// a new process: the file is all there is
		startProcess();
		open("cache");
		assertEquals("[cache]", received("LOADED", "FILENAME").toString());
		assertTrue(service.isDownloaded("http://h/a.wav"));
		assertEquals("/music/a.wav", service.getPath("http://h/a.wav"));
		// b.wav survives as an item, but its saved state is not downloaded.
		assertTrue(service.hasItem("http://h/b.wav") && !service.isDownloaded("http://h/b.wav"));

		// a file other than the one in use loads, and loads again when asked again
		service.onStartCommand(action("SAVE_CACHE", "FILENAME", "copy"), 0, 1);
		Android.runStartedServices();
		// Asking for the same file twice loads it twice; no repeat is skipped.
		for (int i = 0; i < 2; i++) {
			service.onStartCommand(action("LOAD_CACHE", "FILENAME", "copy"), 0, 1);
			Android.runStartedServices();
		}
		assertEquals("[cache, copy, copy]", received("LOADED", "FILENAME").toString());
	}

	@Test
	public void downloadsFromTheServer() throws IOException {
		open("cache");
		final List<String> statuses = new ArrayList<String>();
		// The listener is set through the AudioCacheController interface, the same one TrackLookup
		// uses.
		final AudioCacheController controller = service;
		controller.setStatusListener(new AudioCacheController.StatusListener() {
			@Override
			public void onStatusChanged(final String filename, final CacheItem.Status status) {
				statuses.add(fileName(filename) + " " + status);
			}
		});
		final String first = Android.url(server, "morning-tone.wav"), second = Android.url(server, "night-hum.wav");
		// The autoplay intent is a broadcast, so sending it shows up among the application's
		// broadcast intents, checked at the end.
		final PendingIntent autoplay = PendingIntent.getBroadcast(Android.app(), 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		service.onStartCommand(action("DOWNLOAD", "FROM_URI", first).putExtra("com.lanmerix.music.harmonyz.extra.AUTOPLAY", true)
				.putExtra("com.lanmerix.music.harmonyz.extra.AUTOPLAY_INTENT", autoplay), 0, 1);
		// A second download while the first is pending returns true: it is queued, not refused.
		assertTrue(service.download(second, false, false, null));

		// Running one service downloads the first file; mid-queue the notification names it and
		// the service stays in the foreground.
		assertTrue(Android.runNextService());
		final Notification progress = shadowOf((NotificationManager) Android.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
		assertEquals("morning-tone.wav", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertFalse(shadowOf(service).isForegroundStopped());
		Android.runStartedServices();

		// Both items are QUEUED before either downloads, and downloads run one after another in
		// request order.
		assertEquals("[morning-tone.wav QUEUED, night-hum.wav QUEUED, morning-tone.wav DOWNLOADING, morning-tone.wav DOWNLOADED, night-hum.wav DOWNLOADING, night-hum.wav DOWNLOADED]", statuses.toString());
		assertEquals("[QUEUED, QUEUED, DOWNLOADING, DOWNLOADED, DOWNLOADING, DOWNLOADED]", received("STATUS_CHANGE", "STATUS").toString());
		assertEquals("[" + first + ", " + second + "]", received("DOWNLOADED", "FROM_URI").toString());
		assertEquals("[" + downloadedFile(first) + ", " + downloadedFile(second) + "]", received("DOWNLOADED", "TO_PATH").toString());
		// Once the queue is empty the service leaves the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals("test.AUTOPLAY", shadowOf(Android.app()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void downloadRefusesWhatItCannotFetch() {
		open("cache");
		final String present = Android.url(server, "evening-chord.wav");
		service.download(present, false, false, null);
		Android.runStartedServices();
		// A repeat request still returns true but broadcasts ALREADY_IN_CACHE and never a second
		// DOWNLOADING.
		assertTrue(service.download(present, false, false, null));
		Android.runStartedServices();
		assertEquals("[" + present + "]", received("ALREADY_IN_CACHE", "FROM_URI").toString());
		assertEquals(1, received("DOWNLOADING", "FROM_URI").size());

		service.download(Android.url(server, "gone.wav"), false, false, null);
		// page.html answers 200 with text/html, so it fails on content type rather than HTTP
		// status.
		service.download(Android.url(server, "page.html"), false, false, null);
		Android.runStartedServices();
		assertEquals(CacheItem.Status.ERROR, service.getItem(Android.url(server, "gone.wav")).status);
		assertEquals(CacheItem.Status.ERROR, service.getItem(Android.url(server, "page.html")).status);
		final List<String> errors = received("ERROR", "FILE");
		// The two errors arrive in request order: the 404 first, then the content-type rejection.
		assertTrue(errors.get(errors.size() - 2), errors.get(errors.size() - 2).startsWith("HTTP 404"));
		assertTrue(errors.get(errors.size() - 1), errors.get(errors.size() - 1).startsWith("Unacceptable content type text/html"));

		shadowOf((ConnectivityManager) Android.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Offline, download returns false without adding an item, and the service leaves the
		// foreground.
		assertFalse(service.download(Android.url(server, "night-hum.wav"), false, false, null));
		assertFalse(service.hasItem(Android.url(server, "night-hum.wav")));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deletesADownloadedFile() throws IOException {
		open("cache");
		final String uri = Android.url(server, "night-hum.wav");
		service.download(uri, false, false, null);
		Android.runStartedServices();
		final String path = downloadedFile(uri);

		service.onStartCommand(action("DELETE", "FROM_URI", uri), 0, 1);
		// Deleting needs no started service; idling delivers the DELETED broadcast carrying the
		// removed path.
		Android.idle();
		assertFalse(new File(path).exists());
		assertFalse(service.isDownloaded(uri));
		assertEquals("[" + path + "]", received("DELETED", "TO_PATH").toString());

		// The file is already gone: deleteDownload still returns true and clears the flag, but
		// sends no second DELETED.
		service.setDownloaded(uri, true);
		assertTrue(service.deleteDownload(uri));
		Android.idle();
		assertFalse(service.isDownloaded(uri));
		assertEquals(1, received("DELETED", "TO_PATH").size());
	}

	@Test
	public void mergesAnOlderCacheFileAndDeletesIt() throws IOException {
		// Both files exist, so the merge has a real newer file to delete.
		final File older = File.createTempFile("older", ".wav"), newer = File.createTempFile("newer", ".wav");
		// The older cache file puts a.wav at the older temp path and has c.wav, which the current
		// map lacks.
		final AudioCacheMap old = new AudioCacheMap(null);
		old.setPath("http://h/a.wav", older.getPath());
		old.setDownloaded("http://h/a.wav", true);
		old.setPath("http://h/c.wav", "/music/c.wav");
		old.setDownloaded("http://h/c.wav", true);
		old.write(Android.app(), "old-cache");
		open("cache");
		// The current map points a.wav at the newer file and holds b.wav, which the older file
		// lacks.
		service.cacheMap.setPath("http://h/a.wav", newer.getPath());
		service.setDownloaded("http://h/a.wav", true);
		service.setStatus("http://h/b.wav", CacheItem.Status.QUEUED);

		// With MERGE_AND_DELETE, c.wav is added, b.wav kept, a.wav takes the older path, the
		// displaced newer file is deleted, and the old cache file is removed and recorded as not
		// found.
		Android.app().startService(new Intent(Android.app(), AudioCacheLoader.class).putExtra("com.lanmerix.music.harmonyz.extra.FILENAME", "old-cache")
				.putExtra("com.lanmerix.music.harmonyz.extra.MERGE_AND_DELETE", true));
		Android.runStartedServices();

		assertEquals("/music/c.wav", service.getPath("http://h/c.wav"));
		assertTrue(service.hasItem("http://h/b.wav"));
		assertEquals(older.getPath(), service.getPath("http://h/a.wav"));
		assertFalse(newer.exists());
		assertEquals("[" + newer.getPath() + "]", received("DELETED", "TO_PATH").toString());
		assertFalse(Android.app().getFileStreamPath("old-cache").exists());
		assertTrue(AudioCacheService.wasNotFound(Android.app(), "old-cache"));
	}

	@Test
	public void recordsADownloadForAnotherCacheFileThroughTheUpdater() {
		open("first");
		final String uri = Android.url(server, "evening-chord.wav");
		service.download(uri, false, false, null);
		// second is selected before any queued service runs, so the download finishes while
		// another cache is current.
		open("second");
		Android.runStartedServices();

		// The download still completes and broadcasts though its cache is no longer selected.
		assertEquals("[" + uri + "]", received("DOWNLOADED", "FROM_URI").toString());
		assertTrue(shadowOf(service).isForegroundStopped());
		// Dropping first's in-memory map makes the next selection read its file, showing the
		// download was recorded there.
		AudioCacheService.putCacheMap("first", null);
		service.selectCache("first", false);
		Android.runStartedServices();
		assertTrue(service.isDownloaded(uri));
		assertTrue(new File(service.getPath(uri)).exists());
	}
}
