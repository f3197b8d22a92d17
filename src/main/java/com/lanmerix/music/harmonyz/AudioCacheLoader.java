/*
 * Handles each load request on the IntentService worker thread, one at a time. It reads the named
 * cache file into a fresh map and publishes it through AudioCacheService.putCacheMap only if the
 * service was not destroyed during the read. The outcome is broadcast locally, with the request's
 * extras copied onto the broadcast.
 */
package com.lanmerix.music.harmonyz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new AudioCacheMap, registers it with AudioCacheService and reports
 * LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * Written on the main thread in onDestroy while onHandleIntent may be running, hence volatile;
	 * it is checked once, after the read.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.FILENAME");
		String result;

		try
		{
			// The map has no delete callback. A file that fails the magic check raises IOException
			// and is reported as ERROR.
			AudioCacheMap map = new AudioCacheMap(null);
			map.read(this, filename);

			if (cancelled)
			{
				result = "CANCELLED";
			}
			else
			{
				AudioCacheService.putCacheMap(filename, map);
				result = "LOADED";
			}
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}

		// The action ends in the result name, for example ".broadcast.LOADED".
		Intent i = new Intent("com.lanmerix.music.harmonyz.AudioCacheLoader.broadcast." + result);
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
