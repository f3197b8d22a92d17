/*
 * Keeps the download state of cached audio items for one selected cache file and coordinates the
 * helper services that load, save, download into and update such files. Requests arrive as
 * onStartCommand actions or through the binder. The service starts the loader, saver, downloader
 * and updater services and learns their outcome only from local broadcasts. Four inner receivers
 * turn those broadcasts into changes of the active map and the pending set, and into fresh
 * AudioCache broadcasts. Maps are published in a static registry keyed by file name. A counter of
 * active downloads keeps the service in the foreground and triggers a save once it drops to zero.
 */
package com.lanmerix.music.harmonyz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController
{
	/**
	 * URIs whose download or update this service is waiting on; the set is null rather than empty
	 * when nothing is pending, so every read checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Stamped on every status change and completed load; isChanged compares it with lastSaveTime.
	 */
	private long lastUpdateTime;
	/**
	 * Stamped when the saver reports SAVED for savingFilename; a later lastUpdateTime means there
	 * are unsaved changes.
	 */
	private long lastSaveTime;
	/**
	 * Created lazily by getNotificationBuilder and reused for both the foreground notification and
	 * the progress updates.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Optional external listener; internalListener forwards each status change to it after
	 * broadcasting.
	 */
	private AudioCacheController.StatusListener statusListener;
	/**
	 * Name of the file the loader is working on, or empty. loadCache refuses to start a second
	 * load of that name, and cancel or error results for any other name are ignored.
	 */
	private String loadingFilename;
	/**
	 * Name of the file the saver is writing, or empty. startSaver skips a second save of that
	 * name, and saver results for any other name are ignored.
	 */
	private String savingFilename;

	/**
	 * Handles loader outcomes. A LOADED file is merged into the current map and deleted, adopted
	 * as the current map, or just announced when it was a background load. Each branch that
	 * handles loadingFilename clears it so the same name can be loaded again.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.lanmerix.music.harmonyz.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.FILENAME");

				if (filename != null && filename.length() > 0)
				{
					// MERGE_AND_DELETE loads fold another file's map into the current one, and
					// only a successful merge counts as an update.
					if (intent.getBooleanExtra("com.lanmerix.music.harmonyz.extra.MERGE_AND_DELETE", false))
					{
						if (mergeAndDelete(filename))
						{
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename))
					{
						// With startOver, the map in use during the load is passed to the merge of
						// the newly registered map before that map replaces it.
						selectCache(filename, true);

						// A queued request for this same file is satisfied by this load.
						if (filename.equals(queuedFilename))
						{
							queuedFilename = "";
						}

						lastUpdateTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
					// Another file's map is registered by the loader and used once it is selected.
					else if (filename.equals(loadingFilename))
					{
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			}
			else if ("com.lanmerix.music.harmonyz.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.FILENAME");

				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.lanmerix.music.harmonyz.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.FILENAME");

				// A missing source for a merge is recorded so wasNotFound reports it later; a
				// missing file for a normal load is reported as a generic error.
				if (intent.getBooleanExtra("com.lanmerix.music.harmonyz.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
			else if ("com.lanmerix.music.harmonyz.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.FILENAME");

				// Errors of merge loads produce no broadcast; only the tracked normal load reports
				// ERROR.
				if (!intent.getBooleanExtra("com.lanmerix.music.harmonyz.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles saver outcomes for savingFilename. On SAVED, CANCELLED and ERROR alike,
	 * savingFilename is cleared and a queued file name, if any, is loaded, so that load starts
	 * only after the save ends.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.lanmerix.music.harmonyz.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename))
				{
					// Stamping the save time makes isChanged false until the next status change.
					// For example, an update at 1000 ms and a save at 1500 ms give 1000 > 1500,
					// which is false.
					lastSaveTime = System.currentTimeMillis();

					Intent i = new Intent();
					i.setAction("com.lanmerix.music.harmonyz.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.lanmerix.music.harmonyz.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);
					savingFilename = "";

					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.lanmerix.music.harmonyz.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);
					savingFilename = "";

					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.lanmerix.music.harmonyz.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename))
				{
					broadcastError();
					savingFilename = "";

					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles downloader progress for items. A broadcast counts when its AUDIO_CACHE_FILENAME
	 * matches currentFilename or when the current map already has the URI; isCurrent evaluates the
	 * first test once for all branches.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = filename != null && filename.equals(currentFilename);

			if ("com.lanmerix.music.harmonyz.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uriFrom = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.FROM_URI");

				// Marking the URI pending lets the later DOWNLOADED, CANCELLED or ERROR broadcast
				// release its slot through onDownloadFinished.
				if (uriFrom != null && uriFrom.length() > 0 && (isCurrent || cacheMap.hasItem(uriFrom)))
				{
					String pathToFile = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.TO_PATH");

					cacheMap.setStatus(uriFrom, CacheItem.Status.DOWNLOADING);
					addPending(uriFrom);

					Intent i = new Intent();
					i.setAction("com.lanmerix.music.harmonyz.AudioCache.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.lanmerix.music.harmonyz.extra.FROM_URI", uriFrom);
					i.putExtra("com.lanmerix.music.harmonyz.extra.TO_PATH", pathToFile);
					broadcastManager.sendBroadcast(i);
				}
			}

			if ("com.lanmerix.music.harmonyz.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uriFrom = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.FROM_URI");

				if (uriFrom != null && uriFrom.length() > 0)
				{
					if (isCurrent || cacheMap.hasItem(uriFrom))
					{
						String pathToFile = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.TO_PATH");

						cacheMap.setDownloaded(uriFrom, true);
						cacheMap.setStatus(uriFrom, CacheItem.Status.DOWNLOADED);

						// The autoplay PendingIntent supplied with the download request is fired
						// once the file is in place; a cancelled PendingIntent is ignored.
						if (intent.getBooleanExtra("com.lanmerix.music.harmonyz.extra.AUTOPLAY", false))
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanmerix.music.harmonyz.extra.AUTOPLAY_INTENT");

							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ignored)
								{
								}
							}
						}

						// Pending state is read before removePending clears it. For the current
						// file the slot is released even without a pending entry, and
						// onDownloadFinished clamps the counter at zero.
						boolean wasPending = isCurrent || isPending(uriFrom);
						removePending(uriFrom);
						broadcastDownloaded(uriFrom, pathToFile);

						if (wasPending)
						{
							onDownloadFinished();
						}
					}

					// downloads for another cache file are recorded in that file by the updater
					if (!isCurrent)
					{
						String pathToFile = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.TO_PATH");
						// startUpdater copies every extra of this broadcast, so autoplay flags and
						// the intent travel on to the updater and return with its SAVED result.
						startUpdater(filename, uriFrom, pathToFile, intent);
					}
				}
			}
			else if ("com.lanmerix.music.harmonyz.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uriFrom = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.FROM_URI");

				if (uriFrom != null && uriFrom.length() > 0 && (isCurrent || cacheMap.hasItem(uriFrom)))
				{
					// Only the file's base name is shown; for example, a TO_PATH of /x/audio/a.mp3
					// shows a.mp3.
					long current = intent.getLongExtra("com.lanmerix.music.harmonyz.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.lanmerix.music.harmonyz.extra.TOTAL_BYTES", 0);
					String pathToFile = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.TO_PATH");
					String filePart = "";

					if (pathToFile != null)
					{
						filePart = AudioCacheService.baseName(pathToFile);
					}

					// The shared builder is updated in place and posted under the same id as the
					// foreground notification, which replaces it rather than adding another.
					Notification progressNotification = getNotificationBuilder()
							.setContentText(filePart)
							.setProgress((int)total, (int)current, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, progressNotification);
				}
			}
			else if ("com.lanmerix.music.harmonyz.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uriFrom = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.FROM_URI");

				if (uriFrom != null && uriFrom.length() > 0)
				{
					if (isCurrent || cacheMap.hasItem(uriFrom))
					{
						// For another file's item the status becomes CANCELLED, but the active
						// slot is released only for the current file or a pending URI.
						cacheMap.setStatus(uriFrom, CacheItem.Status.CANCELLED);

						if (isCurrent || isPending(uriFrom))
						{
							removePending(uriFrom);
							onDownloadFinished();
						}
					}
				}
			}
			else if ("com.lanmerix.music.harmonyz.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uriFrom = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.FROM_URI");

				if (uriFrom != null && uriFrom.length() > 0)
				{
					if (isCurrent || cacheMap.hasItem(uriFrom))
					{
						cacheMap.setStatus(uriFrom, CacheItem.Status.ERROR);
						String errorMessage = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.ERROR_MESSAGE");

						// A non-empty error message from the downloader is forwarded as it is;
						// otherwise the generic ERROR broadcast with an empty FILE extra is sent.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							Intent i = new Intent();
							i.setAction("com.lanmerix.music.harmonyz.AudioCache.broadcast.ERROR");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.lanmerix.music.harmonyz.extra.FILE", errorMessage);
							broadcastManager.sendBroadcast(i);
						}
						else
						{
							broadcastError();
						}

						if (isCurrent || isPending(uriFrom))
						{
							removePending(uriFrom);
							onDownloadFinished();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles results of the updater that startUpdater runs for downloads belonging to other cache
	 * files. SAVED always announces the download. SAVED, CANCELLED and ERROR release the active
	 * slot only when the URI is pending here. Each branch returns, so only one runs.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.lanmerix.music.harmonyz.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String uriKey = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.KEY");

				if (uriKey != null && uriKey.length() > 0)
				{
					String path = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.PATH");

					if (intent.getBooleanExtra("com.lanmerix.music.harmonyz.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanmerix.music.harmonyz.extra.AUTOPLAY_INTENT");

						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ignored)
							{
							}
						}
					}

					if (isPending(uriKey))
					{
						removePending(uriKey);
						broadcastDownloaded(uriKey, path);
						onDownloadFinished();
					}
					else
					{
						broadcastDownloaded(uriKey, path);
					}
				}

				return;
			}

			if ("com.lanmerix.music.harmonyz.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String uriKey = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.KEY");

				if (uriKey != null && uriKey.length() > 0)
				{
					if (isPending(uriKey))
					{
						removePending(uriKey);
						onDownloadFinished();
					}
				}

				return;
			}

			if ("com.lanmerix.music.harmonyz.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String uriKey = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.KEY");

				if (uriKey != null && uriKey.length() > 0)
				{
					if (isPending(uriKey))
					{
						removePending(uriKey);
						onDownloadFinished();
					}
				}
			}
		}
	}

	/**
	 * Each receiver is registered in onCreate only while its field is null and unregistered in
	 * onDestroy, so it is registered at most once per service instance.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Set in onCreate, and every broadcast method uses it, so none of them may run before
	 * onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * File name to load after the running save ends. The saver receiver loads and clears it, and
	 * loadCache or a matching LOADED result clears it too.
	 */
	private String queuedFilename = "";
	/**
	 * Name of the cache file whose map is cacheMap; it stays empty until selectCache runs.
	 * Downloads carry this name so that their broadcasts can be matched back to it.
	 */
	String currentFilename = "";
	/**
	 * Count of download calls not yet balanced by onDownloadFinished; the service stays in the
	 * foreground while it is above zero.
	 */
	private int activeDownloads;
	/**
	 * Shared by every map this service adopts. It turns map delete results into DELETED
	 * broadcasts, or into an error that carries the localized message with the path.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
	{
		@Override
		public void onDeleted(String uri, String path, boolean success)
		{
			if (success)
			{
				broadcastDeleted(uri, path);
			}
			else
			{
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Map of the selected file. selectCache and mergeAndDelete replace it and onDestroy sets it to
	 * null, which is why the public accessors check for null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
	/**
	 * Attached to every adopted map. Each status change stamps lastUpdateTime, which makes
	 * isChanged true and a later save due. It then broadcasts STATUS_CHANGE with the status name
	 * and URI before calling the external listener.
	 */
	private AudioCacheController.StatusListener internalListener = new AudioCacheController.StatusListener()
	{
		@Override
		public void onStatusChanged(String uri, CacheItem.Status status)
		{
			lastUpdateTime = System.currentTimeMillis();

			Intent i = new Intent();
			i.setAction("com.lanmerix.music.harmonyz.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.lanmerix.music.harmonyz.extra.STATUS", status.name());
			i.putExtra("com.lanmerix.music.harmonyz.extra.FILE", uri);
			broadcastManager.sendBroadcast(i);

			if (statusListener != null)
			{
				statusListener.onStatusChanged(uri, status);
			}
		}
	};

	/**
	 * Starts the updater for a download into another cache file, and a null or empty file name,
	 * key or path aborts the call. The original broadcast's extras are copied first, so the three
	 * explicit extras set afterwards override any of the same name.
	 */
	private void startUpdater(String cacheFilename, String uriKey, String path, Intent intent)
	{
		if (cacheFilename == null || cacheFilename.isEmpty())
		{
			return;
		}

		if (uriKey == null || uriKey.isEmpty())
		{
			return;
		}

		if (path == null || path.isEmpty())
		{
			return;
		}

		Intent updateIntent = new Intent("com.lanmerix.music.harmonyz.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

		if (intent != null)
		{
			updateIntent.putExtras(intent.getExtras());
		}

		updateIntent.putExtra("com.lanmerix.music.harmonyz.extra.AUDIO_CACHE_FILENAME", cacheFilename);
		updateIntent.putExtra("com.lanmerix.music.harmonyz.extra.KEY", uriKey);
		updateIntent.putExtra("com.lanmerix.music.harmonyz.extra.PATH", path);
		// On Android 8.0 and later this starts the updater as a foreground service, which must
		// then call startForeground promptly.
		ContextCompat.startForegroundService(this, updateIntent);
	}

	/**
	 * Static registry shared by all instances of this service. ConcurrentHashMap rejects null keys
	 * and values, which putCacheMap avoids by removing the entry instead.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Registers cacheMap under filename, or removes the entry when cacheMap is null, and ignores
	 * null or empty names. The registry is created on first use.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}

			if (cacheMaps != null)
			{
				if (cacheMap != null)
				{
					cacheMaps.put(filename, cacheMap);
				}
				else
				{
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Reads the marker that markNotFound writes under notfound_ plus the file name; an empty name
	 * always yields false.
	 */
	static boolean wasNotFound(Context context, String filename)
	{
		boolean result = false;

		if (filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (prefs != null)
			{
				result = prefs.getBoolean("notfound_" + filename, false);
			}
		}

		return result;
	}

	/**
	 * Saves under currentFilename only when isChanged. It is called from onDestroy and when the
	 * last active download finishes.
	 */
	private void saveIfChanged()
	{
		if (isChanged())
		{
			saveCache(currentFilename);
		}
	}

	/**
	 * The map is put in the registry before the saver starts, because only the file name goes into
	 * the intent. Setting savingFilename both blocks a second save of the same file and lets the
	 * saver receiver match the result.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap)
	{
		if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(filename, cacheMap);
			intent.putExtra("com.lanmerix.music.harmonyz.extra.FILENAME", filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Returns null for a null or empty name, before any map has been registered, or when no map is
	 * registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		if (filename != null && filename.length() > 0 && cacheMaps != null)
		{
			return cacheMaps.get(filename);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Persists, via apply, a flag that a file was not found or has been merged away; nothing in
	 * this class clears it.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * For example, a status change at 2000 ms after a save at 1500 ms gives 2000 > 1500, so a save
	 * is due. Both values start at 0, so no save is due before the first update.
	 */
	private boolean isChanged()
	{
		return lastUpdateTime > lastSaveTime;
	}

	// Takes over the loaded cache map of another file, then deletes that file.
	private boolean mergeAndDelete(String fromFilename)
	{
		boolean deleted = false;

		// A file cannot be merged into the current file of the same name, and without a registered
		// map for the source nothing happens and false is returned.
		if (fromFilename != null && fromFilename.length() > 0 && !fromFilename.equals(currentFilename))
		{
			AudioCacheMap fromCacheMap = getCacheMap(fromFilename);

			if (fromCacheMap != null)
			{
				// The adopted map must report to this service, so its callbacks are rewired before
				// it becomes current.
				fromCacheMap.deleteCallback = deleteCallback;
				fromCacheMap.statusListener = internalListener;

				if (fromCacheMap != cacheMap && cacheMap != null)
				{
					fromCacheMap.merge(cacheMap);
				}

				// The merged map takes over the current file's registry entry, and the source
				// entry is removed below.
				cacheMap = fromCacheMap;
				putCacheMap(currentFilename, cacheMap);

				// deleted is true once the map has been taken over, even if the source file no
				// longer exists. getFileStreamPath resolves the name inside the app's private
				// files directory.
				deleted = true;
				File deleteFile = getFileStreamPath(fromFilename);
				String deleteFilePath = deleteFile.getAbsolutePath();

				if (deleteFile.exists())
				{
					// The deletion runs in a FileDeleteTask whose result is not used.
					new FileDeleteTask(new FileDeleteTask.FileDeleteListener()
					{
						@Override
						public void onComplete(boolean success)
						{
						}
					})
							.execute(deleteFilePath);
				}

				// Marking the source lets wasNotFound report it once the file is gone.
				markNotFound(this, fromFilename);

				if (fromFilename != null && fromFilename.length() > 0 && cacheMaps != null)
				{
					cacheMaps.remove(fromFilename);
				}
			}
		}

		return deleted;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Every bind returns a new LocalBinder wrapping this instance.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// ConnectivityChecker gets the application context here, before download and
		// deleteDownload query it.
		ConnectivityChecker.context = getApplicationContext();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Android 8.0 and later require a channel. Its id, audio_cache, is the one
		// getNotificationBuilder uses, with low importance and no lights, vibration, badge or
		// lockscreen display.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer already created a map; this replaces it only if it is null or the
		// shared EMPTY map, and then attaches internalListener.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(deleteCallback);
		}

		cacheMap.statusListener = internalListener;


		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lanmerix.music.harmonyz.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.lanmerix.music.harmonyz.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.lanmerix.music.harmonyz.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.lanmerix.music.harmonyz.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.lanmerix.music.harmonyz.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			if ((downloaderReceiver = new FileDownloaderReceiver()) != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lanmerix.music.harmonyz.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.lanmerix.music.harmonyz.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.lanmerix.music.harmonyz.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			if ((saverReceiver = new AudioCacheSaverReceiver()) != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// savingFilename has no initializer, so it starts as empty here, and the same is
				// done for loadingFilename below.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lanmerix.music.harmonyz.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.lanmerix.music.harmonyz.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.lanmerix.music.harmonyz.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.lanmerix.music.harmonyz.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			if ((loaderReceiver = new AudioCacheLoaderReceiver()) != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lanmerix.music.harmonyz.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.lanmerix.music.harmonyz.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.lanmerix.music.harmonyz.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			if ((updaterReceiver = new AudioCacheUpdaterReceiver()) != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// saveIfChanged must run before cacheMap is set to null, because saveCache hands the
		// current map to the saver.
		saveIfChanged();

		if (cacheMap != null)
		{
			// Detaching the callbacks stops a map that stays in the registry from calling into
			// this destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}

		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Each action is matched exactly. START and SET_ITEM do nothing beyond starting the
		// service, and other actions are ignored.
		String action = intent.getAction();

		if (action.equals("com.lanmerix.music.harmonyz.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.lanmerix.music.harmonyz.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.FILENAME");

			// An absent or empty FILENAME falls back to currentFilename; if both are empty,
			// startSaver ignores the call.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
			{
				filename = currentFilename;
			}

			// Without ONLY_IF_CHANGED the save always starts; with it, the save starts only when
			// isChanged.
			if (intent.getBooleanExtra("com.lanmerix.music.harmonyz.extra.ONLY_IF_CHANGED", false) == false || isChanged())
			{
				saveCache(filename);
			}
		}
		else if (action.equals("com.lanmerix.music.harmonyz.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.FILENAME");

			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
			{
				filename = currentFilename;
			}

			loadCache(filename);
		}
		else if (action.equals("com.lanmerix.music.harmonyz.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.lanmerix.music.harmonyz.AudioCache.action.DOWNLOAD"))
		{
			download(intent.getStringExtra("com.lanmerix.music.harmonyz.extra.FROM_URI"), intent.getBooleanExtra("com.lanmerix.music.harmonyz.extra.OVERWRITE", false), intent.getBooleanExtra("com.lanmerix.music.harmonyz.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.lanmerix.music.harmonyz.extra.AUTOPLAY_INTENT")
			);
		}
		else if (action.equals("com.lanmerix.music.harmonyz.AudioCache.action.DELETE"))
		{
			deleteDownload(intent.getStringExtra("com.lanmerix.music.harmonyz.extra.FROM_URI"));
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// start intents are still pending.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again after all of them
		// have unbound.
		return true;
	}

	final void broadcastError()
	{
		Intent i = new Intent();
		i.setAction("com.lanmerix.music.harmonyz.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The generic error carries an empty FILE extra, unlike errors that name an item.
		i.putExtra("com.lanmerix.music.harmonyz.extra.FILE", "");
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastErrorMessage(String uri, String errorMessage)
	{
		Intent i = new Intent();
		i.setAction("com.lanmerix.music.harmonyz.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.lanmerix.music.harmonyz.extra.ERROR_MESSAGE", errorMessage);
		i.putExtra("com.lanmerix.music.harmonyz.extra.FILE", uri);
		broadcastManager.sendBroadcast(i);
	}

	final void saveCache(String filename)
	{
		startSaver(filename, cacheMap);
	}

	/**
	 * Starts the loader unless the name is null, empty or already loading. loadingFilename is set
	 * first so that the loader receiver accepts the result.
	 */
	final void loadCache(String filename)
	{
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.lanmerix.music.harmonyz.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);

			if (filename.equals(queuedFilename))
			{
				queuedFilename = "";
			}
		}
	}

	/**
	 * With no map registered yet, an empty one is registered and used while the loader runs.
	 */
	final void selectCache(String filename, boolean startOver)
	{
		AudioCacheMap newMap = getCacheMap(filename);

		if (newMap == null)
		{
			cacheMap = new AudioCacheMap(deleteCallback);
			cacheMap.statusListener = internalListener;
			putCacheMap(filename, cacheMap);
			loadCache(filename);
		}
		else
		{
			// A registered map is adopted after its callbacks are rewired; with startOver, the
			// previous map is first passed to its merge.
			newMap.deleteCallback = deleteCallback;
			newMap.statusListener = internalListener;

			if (startOver && cacheMap != null && newMap != cacheMap)
			{
				newMap.merge(cacheMap);
			}

			cacheMap = newMap;
		}

		// currentFilename changes in both branches, so downloads started afterwards are tagged
		// with the new name.
		currentFilename = filename;
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent i = new Intent();
		i.setAction("com.lanmerix.music.harmonyz.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.lanmerix.music.harmonyz.extra.FROM_URI", fromUri);
		i.putExtra("com.lanmerix.music.harmonyz.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent i = new Intent();
		i.setAction("com.lanmerix.music.harmonyz.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.lanmerix.music.harmonyz.extra.FROM_URI", fromUri);
		i.putExtra("com.lanmerix.music.harmonyz.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastLoaded(String filename)
	{
		Intent i = new Intent();
		i.setAction("com.lanmerix.music.harmonyz.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.lanmerix.music.harmonyz.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastCancelled(String filename)
	{
		Intent i = new Intent();
		i.setAction("com.lanmerix.music.harmonyz.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.lanmerix.music.harmonyz.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	public boolean startDownload(String uri)
	{
		// A plain download without overwrite, autoplay or a PendingIntent.
		return download(uri, false, false, null);
	}

	/**
	 * Each call that gets past the pending check raises activeDownloads and enters the foreground.
	 * The call itself rebalances the counter when it starts no download; otherwise a receiver does
	 * so when the download ends. For example, a cached file gives downloading true with nothing
	 * pending, so the counter goes from 1 back to 0 at once.
	 */
	public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent onEnded)
	{
		boolean downloading = false;

		// A URI that is already pending returns true without touching the counter, so a repeated
		// request takes no extra slot.
		if (isPending(uri))
		{
			return true;
		}

		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);

		if (cacheMap != null && uri != null && uri.length() > 0)
		{
			// An existing file for a downloaded item is reused unless overwrite is set, and READY
			// plus ALREADY_IN_CACHE report it. If the item is flagged but its file is gone, the
			// code falls through to a new download.
			if (!overwrite && cacheMap.isDownloaded(uri))
			{
				String path = cacheMap.getPath(uri);
				File file = new File(path);

				if (file.exists())
				{
					downloading = true;
					cacheMap.setStatus(uri, CacheItem.Status.READY);

					Intent i = new Intent();
					i.setAction("com.lanmerix.music.harmonyz.AudioCache.broadcast.ALREADY_IN_CACHE");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.lanmerix.music.harmonyz.extra.FROM_URI", uri);
					i.putExtra("com.lanmerix.music.harmonyz.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(i);
				}
			}

			// When offline, nothing is started and false is returned.
			if (!downloading && ConnectivityChecker.isConnected())
			{
				downloading = true;
				cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
				// The directory is created and the generated path is stored on the item before the
				// downloader starts, so TO_PATH is read back from the map.
				File audioPath = new File(cacheMap.getDirectory());
				audioPath.mkdirs();
				String downloadPath = cacheMap.generatePath(uri);
				cacheMap.setPath(uri, downloadPath);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.lanmerix.music.harmonyz.extra.FROM_URI", uri);
				intent.putExtra("com.lanmerix.music.harmonyz.extra.TO_PATH", cacheMap.getPath(uri));
				intent.putExtra("com.lanmerix.music.harmonyz.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.lanmerix.music.harmonyz.extra.AUTOPLAY", autoplay);
				// currentFilename travels with the download so the receiver can tell whether the
				// result belongs to the file that is still selected.
				intent.putExtra("com.lanmerix.music.harmonyz.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.lanmerix.music.harmonyz.extra.TIMESTAMP", System.currentTimeMillis());

				if (onEnded != null)
				{
					intent.putExtra("com.lanmerix.music.harmonyz.extra.AUTOPLAY_INTENT", onEnded);
				}

				intent.putExtra("com.lanmerix.music.harmonyz.extra.OVERWRITE", false);
				// text/html is listed as an unacceptable MIME type for this download.
				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("com.lanmerix.music.harmonyz.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				startService(intent);
				// The URI is marked pending after the start request, so the check below leaves the
				// counter raised.
				addPending(uri);
			}
		}

		// A call that started no download (cached, offline or no map) is balanced here.
		if (!isPending(uri))
		{
			onDownloadFinished();
		}

		return downloading;
	}

	/**
	 * Acts only when cacheMap and the URI are present, the checker reports a connection and the
	 * item is flagged as downloaded; the return value is true in exactly that case. An existing
	 * file is deleted asynchronously, and the flags change and DELETED is sent only on success. If
	 * the file is missing, the flags are cleared at once without a broadcast.
	 */
	public boolean deleteDownload(String uri)
	{
		boolean busy = false;

		if (cacheMap != null && uri != null && uri.length() > 0)
		{
			if (ConnectivityChecker.isConnected())
			{
				if (cacheMap.isDownloaded(uri))
				{
					busy = true;
					String path = cacheMap.getPath(uri);

					if (path != null && path.length() > 0)
					{
						File file = new File(path);

						if (file.exists())
						{
							new FileDeleteTask(new FileDeleteTask.FileDeleteListener()
							{
								@Override
								public void onComplete(boolean success)
								{
									if (success)
									{
										cacheMap.setDownloaded(uri, false);
										cacheMap.setStatus(uri, CacheItem.Status.READY);
										broadcastDeleted(uri, path);
									}
									else
									{
										broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
									}
								}
							})
									.execute(path);
						}
						else
						{
							cacheMap.setDownloaded(uri, false);
							cacheMap.setStatus(uri, CacheItem.Status.READY);
						}
					}
				}
			}
		}

		return busy;
	}

	@Override
	public void setStatusListener(AudioCacheController.StatusListener listener)
	{
		statusListener = listener;
	}

	public CacheItem getItem(String uri)
	{
		// This and the accessors below fall back to an empty item, false or an empty path, or do
		// nothing, once onDestroy has set cacheMap to null.
		return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
	}

	public boolean hasItem(String uri)
	{
		return cacheMap != null ? cacheMap.hasItem(uri) : false;
	}

	public boolean isDownloaded(String uri)
	{
		return cacheMap != null ? cacheMap.isDownloaded(uri) : false;
	}

	public String getPath(String uri)
	{
		return cacheMap != null ? cacheMap.getPath(uri) : "";
	}

	public void setDownloaded(String uri, boolean downloaded)
	{
		if (cacheMap != null)
		{
			cacheMap.setDownloaded(uri, downloaded);
		}
	}

	public void setProgress(String uri, int progress)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(uri, progress);
		}
	}

	public void setStatus(String uri, CacheItem.Status status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(uri, status);
		}
	}

	/**
	 * Strips everything up to the last '/', or up to the last backslash if there is no '/'. For
	 * example, /data/audio/a.mp3 gives a.mp3, dir\b.mp3 gives b.mp3, and c.mp3 is returned
	 * unchanged.
	 */
	private static String baseName(String pathToFile)
	{
		if (pathToFile == null)
		{
			return "";
		}

		int position = pathToFile.lastIndexOf('/');

		if (position < 0)
		{
			position = pathToFile.lastIndexOf('\\');
		}

		if (position >= 0)
		{
			pathToFile = pathToFile.substring(position + 1);
		}

		return pathToFile;
	}

	/**
	 * Built once and then mutated; setOnlyAlertOnce keeps repeated progress updates silent, and
	 * setOngoing keeps the notification from being dismissed.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Resets the set to null once it is empty, keeping the rule that null means nothing is
	 * pending.
	 */
	private void removePending(String uri)
	{
		if (pendingDownloads != null)
		{
			pendingDownloads.remove(uri);

			if (pendingDownloads.isEmpty())
			{
				pendingDownloads = null;
			}
		}
	}

	/**
	 * Decrements the active count; at zero or below it clamps to 0, saves pending changes and
	 * leaves the foreground, removing the notification. For example, two downloads give 2, the
	 * first end gives 1 and nothing else happens, and the second end gives 0 and triggers the
	 * save.
	 */
	private void onDownloadFinished()
	{
		activeDownloads--;

		if (activeDownloads <= 0)
		{
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	final boolean isPending(String uri)
	{
		// A null URI is never pending.
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}

	/**
	 * Creates the set lazily; adding a URI twice keeps a single entry, so one removePending clears
	 * it.
	 */
	private void addPending(String uri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<String>();
		}

		pendingDownloads.add(uri);
	}
}
