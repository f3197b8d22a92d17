/*
 * Marks one key as downloaded at the given path. It uses the map that AudioCacheService already
 * holds for the file if there is one; otherwise it reads the file into a map of its own, or starts
 * empty if the file does not exist. The whole map is then written back. It runs in the foreground
 * under notification id 3.
 */
package com.lanmerix.music.harmonyz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY is marked
 * downloaded at PATH in AUDIO_CACHE_FILENAME, and SAVED, ERROR or CANCELLED is reported with the
 * request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	private volatile boolean cancelled;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(3, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.KEY");
		// A registered map is changed in memory, so the update is visible to the map's other users
		// even when the write fails or the service is cancelled.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";

		try
		{
			if (map == null)
			{
				// This map is never registered with the service; only the written file keeps the
				// change.
				map = new AudioCacheMap(null);

				try
				{
					map.read(this, filename);
				}
				catch (FileNotFoundException e)
				{
					// a new cache file
				}
			}

			// setPath creates the entry through obtain when the key is new.
			map.setPath(key, intent.getStringExtra("com.lanmerix.music.harmonyz.extra.PATH"));
			map.setDownloaded(key, true);

			// Cancellation is checked only after the map has been changed; a cancelled request
			// skips just the write.
			if (cancelled)
			{
				result = "CANCELLED";
			}
			else
			{
				map.write(this, filename);
				result = "SAVED";
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		Intent i = new Intent("com.lanmerix.music.harmonyz.AudioCacheUpdater.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
