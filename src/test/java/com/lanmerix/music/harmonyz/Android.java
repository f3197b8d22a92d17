/*
 * Drives the Android runtime for tests. newProcess wipes static state. bindCacheService makes one
 * AudioCacheService that every bindService reaches. runNextService drains queued startService
 * intents one at a time, running each IntentService to completion on the test thread. Work posted
 * to the main looper runs only when idle() is called. serveAudio and url give tests a loopback
 * HTTP server with known success and failure cases.
 */
package com.lanmerix.music.harmonyz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Plays Android's part under Robolectric: binds AudioCacheService, runs each service that the app
 * starts (on the test thread, in order) and delivers what they post to the main thread.
 */
final class Android {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * What a new process starts with: no local receivers, no registered cache maps, no playlist.
	 * AsyncTasks run at once; their results still arrive through the main looper.
	 */
	static void newProcess() throws ReflectiveOperationException {
		// Nulling these statics makes LocalBroadcastManager.getInstance build a new manager,
		// dropping earlier tests' receivers, and empties AudioCacheService's cache-map registry.
		for (final Class<?> owner : new Class<?>[] { LocalBroadcastManager.class, AudioCacheService.class }) {
			final Field field = owner.getDeclaredField(owner == LocalBroadcastManager.class ? "mInstance" : "cacheMaps");
			field.setAccessible(true);
			field.set(null, null);
		}
		Audio519660_PlaylistManager.setCurrentPlaylist(null);
		AudioService.playlist = null;
		// AsyncTask background work runs synchronously on the calling thread; the post-execute
		// step still goes through the main looper, so callers must idle().
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(final Runnable command) {
				command.run();
			}
		});
	}

	static AudioCacheService bindCacheService() {
		final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		// Registers this instance's binder for the service's component, so any bindService to
		// AudioCacheService reaches this same object.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioCacheService.class), service.onBind(null));
		return service;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean runNextService() {
		idle();
		final Intent intent = shadowOf(app()).getNextStartedService();
		if (intent == null) {
			return false;
		}
		final Class<?> service;
		try {
			service = Class.forName(intent.getComponent().getClassName());
		}
		catch (final ClassNotFoundException _cnfe) {
			throw new AssertionError(_cnfe);
		}
		// a bound service is already running: bindCacheService made it
		if (IntentService.class.isAssignableFrom(service)) {
			// Create, handle and destroy run the whole IntentService life synchronously; services
			// it starts join the queue for later calls.
			Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
		}
		// Delivers what the service posted to the main thread before the next service is taken.
		idle();
		return true;
	}

	static void runStartedServices() {
		while (runNextService()) {
		}
	}

	/**
	 * Collects the local broadcasts of the given actions.
	 */
	static List<Intent> record(final String... actions) {
		final List<Intent> received = new ArrayList<Intent>();
		final IntentFilter filter = new IntentFilter();
		for (final String action : actions) {
			filter.addAction(action);
		}
		// An intent matches only if the filter holds all of its categories, so adding the default
		// one keeps intents that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	/**
	 * Serves stubs/audio/ on 127.0.0.1 as audio/wav; a name ending in .html is a text/html page,
	 * any other name 404.
	 */
	static HttpServer serveAudio() throws IOException {
		// Port 0 asks the system for a free port and backlog 0 for its default; url reads the
		// chosen port back.
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(final HttpExchange exchange) throws IOException {
				// Drops the leading slash and resolves against stubs/audio in the working
				// directory, e.g. /night-hum.wav reads stubs/audio/night-hum.wav.
				final String name = exchange.getRequestURI().getPath().substring(1);
				final File file = new File("stubs/audio", name);
				final byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : "<html><body>no audio</body></html>".getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", file.isFile() ? "audio/wav" : "text/html");
				// A missing page.html answers 200 with the HTML body; any other missing name
				// answers 404 with that same body.
				exchange.sendResponseHeaders(file.isFile() || name.endsWith(".html") ? 200 : 404, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	static String url(final HttpServer server, final String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}
}
