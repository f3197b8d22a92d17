package com.lanmerix.music.harmonyz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that runs in a background thread, responsible for loading, expanding and saving playlists.
 * <p>
 * The current status is kept in {@link SharedPreferences} and results are sent as local broadcasts.
 */
@SuppressWarnings("SameParameterValue")
public class Audio519660_PlaylistManager extends IntentService {
	public Audio519660_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio519660_PlaylistManager");
	}
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared by all instances and kept after the service is destroyed. Only
	 * successful LOAD or EXPAND, or setCurrentPlaylist, replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL start and never cleared in this class.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Creates an Intent that will be used to send information to the service.
	 * 
	 * @param context the current {@link Context}
	 * @param filename the playlist filename
	 * @return the configured Intent
	 */
	static Intent loadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(action.LOAD, null, context, Audio519660_PlaylistManager.class);
		intent.putExtra(extra.FILENAME, filename);
		// 0 disables the staleness check in load, overriding the one-day default.
		intent.putExtra(extra.MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Loads an existing playlist.
	 * 
	 * @param filename the name of the saved playlist file
	 * @param maxFileAgeMilliSeconds - the maximum age of the current file before needing to be refreshed
	 * @return the loaded {@link Playlist}
	 */
	private Playlist load(final String filename, final long maxFileAgeMilliSeconds) {
		// Returns null when the load is cancelled, fails, finds the file stale, finds no file, or
		// hits an IO error. On cancel or FAILED the status is left as the caller set it.
		Playlist loadedPlaylist = null;

		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// The clock is read before the read starts, so the time spent reading does not add
				// to the file's age.
				long fileAgeMilliSeconds = System.currentTimeMillis();
				store.read(this, filename);
				
				if (store.isCancelled() || store.state == Playlist.PlaylistStore.FileState.FAILED) {
					return loadedPlaylist;
				}
				fileAgeMilliSeconds -= store.timestampMillis;
				
				// A timestamp in the future gives a negative age, which also counts as stale.
				// Example: with a one-day limit, a file written 25 hours ago is 90,000,000 ms old,
				// which exceeds 86,400,000.
				if (maxFileAgeMilliSeconds > 0 && (fileAgeMilliSeconds < 0 || fileAgeMilliSeconds > maxFileAgeMilliSeconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				loadedPlaylist = new Playlist(store, this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the loaded broadcast.
				AudioService.onPlaylistLoaded(loadedPlaylist);
			}
			catch (final FileNotFoundException _fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException _ioe) {
				_ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}
	
	/**
	 * Saves the provided playlist to the playlist file specified.
	 * 
	 * @param tracklist The {@link Playlist} to save
	 * @param filename The name of the file to save the playlist as
	 */
	@SuppressWarnings("SameParameterValue")
	private void save(final Playlist tracklist, final String filename) {
		// A null or empty filename is reported as ERROR_SAVING with an error broadcast, and
		// nothing is written.
		if (tracklist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

		else {
			setStatus(PlaylistStatus.SAVING);

			store = new Playlist.PlaylistStore(tracklist);
			if (store != null) {
				try {
					DataOutputStream stream = null;

					// The store's state goes SAVING, then DONE or FAILED. onDestroy reads this
					// state.
					store.state = Playlist.PlaylistStore.FileState.SAVING;
					
					try {
						stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
						store.write(stream);
						store.state = Playlist.PlaylistStore.FileState.DONE;
					}
					catch (final IOException _ioe) {
						store.state = Playlist.PlaylistStore.FileState.FAILED;
						throw _ioe;
					}
					finally {
						// A failure while flushing or closing is rethrown to the outer catch and
						// reported as ERROR_SAVING.
						if (stream != null) {
							try {
								try {
									stream.flush();
								}
								finally {
									stream.close();
								}
							}
							catch (final IOException _e) {
								throw _e;
							}
						}
					}

					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(broadcast.PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(extra.FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (final IOException _ioe) {
					_ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}

		}
	}
	
	/**
	 * Sets the current playlist status.
	 * 
	 * @param state the new {@link PlaylistStatus} constant
	 */
	private void setStatus(final PlaylistStatus state) {
		status = state;
		// commit() writes synchronously, so readStatus in other components sees the new value once
		// this returns. The status is stored as the enum name, which readStatus parses back with
		// valueOf.
		final SharedPreferences prefs = getSharedPreferences("com.lanmerix.music.harmonyz.Audio519660.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(Audio519660_PlaylistManager.prefs.STATUS, state.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends a broadcast notification denoting a playlist error condition.
	 * 
	 * @param filename the file corresponding to the error
	 * @param playlistId the ID of the errant playlist
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(broadcast.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers set the status before broadcasting.
		intent.putExtra(extra.STATUS, status.name());

		if (filename != null) {
			intent.putExtra(extra.FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(extra.PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Expands a newly-loaded playlist.
	 * 
	 * @param tracklist An existing {@link Playlist} instance to be updated
	 * @param filesResId A resource id denoting an array of filenames
	 * @param titlesResId A resource id denoting an array of titles
	 * @param descriptionsResId A resource id denoting an array of descriptions
	 * @param trackTypesResId A resource id denoting an array of track types
	 */
	private Playlist expand(final Playlist tracklist, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
		// All four ids must name string arrays. getStringArray throws Resources.NotFoundException
		// for any other id, including the default 0.
		Playlist expandedPlaylist = null;

		final Resources res = getResources();
		if (tracklist == null || res == null) {
			return expandedPlaylist;
		}
		// The expanded playlist keeps the source's id and name, and the metadata below is copied
		// over.
		expander = new Playlist.PlaylistExpander(tracklist.id, tracklist.name);
		if (expander != null) {
			final String[] filesArray = res.getStringArray(filesResId), titlesArray = res.getStringArray(titlesResId), 
					descriptionsArray = res.getStringArray(descriptionsResId), trackTypesArray = res.getStringArray(trackTypesResId);
			expander.description = tracklist.description;
			expander.category = tracklist.category;
			expander.author = tracklist.author;
			expander.artwork = tracklist.artwork;
			expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
		}

		return expandedPlaylist;
	}
	
	@Override 
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Marks an unfinished store operation as cancelled, unless the status shows a save in
		// progress.
		if (status != PlaylistStatus.SAVING && store != null && (store.state == Playlist.PlaylistStore.FileState.LOADING || store.state == Playlist.PlaylistStore.FileState.SAVING)) {
			store.state = Playlist.PlaylistStore.FileState.CANCELLED;
		}
		
		if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (Audio519660_PlaylistManager.action.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(extra.FILENAME);

				// Without the extra, the one-day default applies. loadIntent always passes 0.
				final long maxAgeTime = intent.getLongExtra(extra.MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = load(filename, maxAgeTime);
					// Cancellation wins over a loaded result, and that playlist is dropped.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

					else if (playlist != null) {
						final Intent _intent = new Intent();
						_intent.setAction(broadcast.PLAYLIST_LOADED);
						_intent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						_intent.putExtra(extra.FILENAME, filename);
						_intent.putExtra(extra.PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(_intent);
					}

					else {
						final Intent _intent = new Intent();
						_intent.setAction(broadcast.PLAYLIST_NOT_LOADED);
						_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status explains the failure, for example STALE or NOT_FOUND.
						_intent.putExtra(extra.STATUS, status.name());
						_intent.putExtra(extra.FILENAME, filename);
						broadcastManager.sendBroadcast(_intent);
					}

				}
			}
			
			else if (Audio519660_PlaylistManager.action.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a prior successful LOAD or a setCurrentPlaylist call.
				final Playlist tracklist = currentPlaylist;
				if (tracklist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
				else {
					final String playlistId = tracklist.id;
					final int filesResId = intent.getIntExtra(extra.FILES_RES_ID, 0), titlesResId = intent.getIntExtra(extra.TITLES_RES_ID, 0), 
							descriptionsResId = intent.getIntExtra(extra.DESCRIPTIONS_RES_ID, 0), trackTypesResId = intent.getIntExtra(extra.TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(extra.FILENAME);
					// An empty filename disables saving. A null filename passes this check, and
					// save then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(extra.SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tracklist.id);
					}

					else {
						expandedPlaylist = expand(tracklist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}

					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						final Intent _intent = new Intent();
						_intent.setAction(broadcast.PLAYLIST_EXPANDED);
						_intent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						_intent.putExtra(extra.PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(_intent);

						if (saveAfterExpanding) {
							save(expandedPlaylist, filename);
						}
					}

					// A cancel seen before expanding began was reported above.
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			
			else if (Audio519660_PlaylistManager.action.SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, save reports ERROR_SAVING.
				save(currentPlaylist, intent.getStringExtra(extra.FILENAME));
			}
			
			else if (Audio519660_PlaylistManager.action.CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL reaches a job already
		// running. The queued CANCEL intent does nothing in onHandleIntent.
		if (intent != null && action.CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistStore.FileState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}

		// The superclass queues the intent for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Gets the current playlist status.
	 * 
	 * @param wrapper a {@link ContextWrapper} instance
	 * @return the current status of the playlist.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		// Returns UNKNOWN when no status has been stored. The stored value outlives the process.
		PlaylistStatus state = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences("com.lanmerix.music.harmonyz.Audio519660.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audio519660_PlaylistManager.prefs.STATUS)) {
			state = PlaylistStatus.valueOf(prefs.getString(Audio519660_PlaylistManager.prefs.STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return state;
	}
	
	/**
	 * Convenience method for returning the prefix used for the service's {@link Intent} actions and broadcasts.
	 * 
	 * @return the prefix String
	 */
	public static String prefix() {
		// Matches the start of the action and broadcast names. The extra keys use a different
		// prefix.
		return "com.lanmerix.music.harmonyz.Audio519660.PlaylistManager.";
	}
	
	/**
	 * Sets the current loaded playlist.
	 * 
	 * @param tracklist the {@link Playlist} instance
	 */
	static void setCurrentPlaylist(final Playlist tracklist) {
		currentPlaylist = tracklist;
	}
	
	/**
	 * Gets the current playlist.
	 * 
	 * @return the currently loaded {@link Playlist}
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Determines whether the stored status shows a playlist being expanded.
	 * 
	 * @param context the current {@link Context}
	 * @return whether the service is expanding a loaded playlist
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines whether a playlist is either loading or being expanded.
	 * 
	 * @param context the current {@link Context}
	 * @return whether the service is either loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus state = readStatus(context);
		return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Determines whether a playlist is either being saved or being expanded.
	 * 
	 * @param context the current {@link Context}
	 * @return whether the service is either saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus state = readStatus(context);
		return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
	}

	
	
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	/**
	 * Intent actions handled by this service. CANCEL is acted on in onStartCommand.
	 */
	static interface action {
		public static final String LOAD = "com.lanmerix.music.harmonyz.Audio519660.PlaylistManager.action.LOAD";
		public static final String SAVE = "com.lanmerix.music.harmonyz.Audio519660.PlaylistManager.action.SAVE";
		public static final String EXPAND = "com.lanmerix.music.harmonyz.Audio519660.PlaylistManager.action.EXPAND";
		public static final String CANCEL = "com.lanmerix.music.harmonyz.Audio519660.PlaylistManager.action.CANCEL";
	}
	static interface extra {
		public static final String FILENAME = "com.lanmerix.music.harmonyz.PlaylistManager.extra.FILENAME";
		public static final String MAX_AGE_MILLISECS = "com.lanmerix.music.harmonyz.PlaylistManager.extra.MAX_AGE_MILLISECS";
		public static final String FILES_RES_ID = "com.lanmerix.music.harmonyz.PlaylistManager.extra.FILES_RES_ID";
		public static final String TITLES_RES_ID = "com.lanmerix.music.harmonyz.PlaylistManager.extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = "com.lanmerix.music.harmonyz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = "com.lanmerix.music.harmonyz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String SAVE_AFTER_EXPANDING = "com.lanmerix.music.harmonyz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		public static final String PLAYLIST_ID = "com.lanmerix.music.harmonyz.PlaylistManager.extra.PLAYLIST_ID";
		public static final String STATUS = "com.lanmerix.music.harmonyz.PlaylistManager.extra.STATUS";
	}
	/**
	 * Key within the shared preferences file used by setStatus and readStatus.
	 */
	private static interface prefs {
		public static final String STATUS = "STATUS";
	}
	static interface broadcast {
		public static final String PLAYLIST_LOADED = "com.lanmerix.music.harmonyz.Audio519660.PlaylistManager.broadcast.PLAYLIST_LOADED";
		public static final String PLAYLIST_NOT_LOADED = "com.lanmerix.music.harmonyz.Audio519660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		public static final String PLAYLIST_EXPANDED = "com.lanmerix.music.harmonyz.Audio519660.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		public static final String PLAYLIST_SAVED = "com.lanmerix.music.harmonyz.Audio519660.PlaylistManager.broadcast.PLAYLIST_SAVED";
		public static final String ERROR = "com.lanmerix.music.harmonyz.Audio519660.PlaylistManager.broadcast.ERROR";
	}
}
