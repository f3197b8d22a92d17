/*
 * Saves the in-memory map that AudioCacheService holds for the requested file name, one request at
 * a time on the IntentService worker. The outcome is broadcast locally with the request's extras.
 * The service runs in the foreground under notification id 2 on the "audio_cache" channel.
 */
package com.lanmerix.music.harmonyz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file and reports SAVED, ERROR or
 * CANCELLED. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(2, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// Stays ERROR when no map is registered under the name, or when write throws.
		String result = "ERROR";

		try
		{
			if (cancelled)
			{
				result = "CANCELLED";
			}
			else if (map != null)
			{
				map.write(this, filename);
				result = "SAVED";
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		Intent i = new Intent("com.lanmerix.music.harmonyz.AudioCacheSaver.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	@Override
	public void onDestroy()
	{
		// Set on destroy, so a request that has not reached its check yet reports CANCELLED
		// without writing.
		cancelled = true;
		super.onDestroy();
	}
}
