/*
 * Serves one download at a time on the IntentService worker thread. It opens an HTTP connection,
 * sends an Accept header if one is given, and rejects a response that is not 200 or whose content
 * type is on the refused list. Otherwise it streams the body into the target file in chunks of up
 * to 8192 bytes. Every report is a local broadcast whose action ends in the event name.
 * Cancellation comes only from onDestroy, and a cancelled or failed transfer deletes the file.
 */
package com.lanmerix.music.harmonyz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH. Every report (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED,
 * ERROR) carries the request's extras.
 */
public class FileDownloader extends IntentService
{
	private volatile boolean cancelled;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fromUri = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.FROM_URI");
		File file = new File(intent.getStringExtra("com.lanmerix.music.harmonyz.extra.TO_PATH"));
		HttpURLConnection connection = null;

		try
		{
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.lanmerix.music.harmonyz.extra.ACCEPT_HEADER");

			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}

			int code = connection.getResponseCode();
			String type = connection.getContentType();
			// A null list means no content type is refused; types are compared exactly, parameters
			// stripped.
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.lanmerix.music.harmonyz.extra.UNACCEPTABLE_MIME_TYPES");

			if (code != HttpURLConnection.HTTP_OK)
			{
				// Example: a 404 gives the message "HTTP 404 Not Found: " followed by the uri, and
				// the target file is never opened.
				send(report(intent, "ERROR").putExtra("com.lanmerix.music.harmonyz.extra.ERROR_MESSAGE", "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri));
			}
			// "text/html; charset=utf-8" is text/html
			else if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
			{
				send(report(intent, "ERROR").putExtra("com.lanmerix.music.harmonyz.extra.ERROR_MESSAGE", "Unacceptable content type " + type + ": " + fromUri));
			}
			else
			{
				send(report(intent, "DOWNLOADING"));
				// -1 when the server sends no length, so TOTAL_BYTES may be -1 in every PROGRESS
				// report.
				long total = connection.getContentLengthLong();
				long done = 0;
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file);

				try
				{
					byte[] buffer = new byte[8192];

					// cancelled is checked before each read. One PROGRESS report is sent per
					// chunk, so a 20000-byte body read in full chunks reports 8192, 16384 and then
					// 20000.
					for (int n; !cancelled && (n = in.read(buffer)) != -1; )
					{
						out.write(buffer, 0, n);
						done += n;
						send(report(intent, "PROGRESS").putExtra("com.lanmerix.music.harmonyz.extra.PROGRESS_BYTES", done).putExtra("com.lanmerix.music.harmonyz.extra.TOTAL_BYTES", total));
					}
				}
				finally
				{
					// Both streams are closed before CANCELLED or DOWNLOADED is reported.
					out.close();
					in.close();
				}

				if (cancelled)
				{
					file.delete();
					send(report(intent, "CANCELLED"));
				}
				else
				{
					send(report(intent, "DOWNLOADED"));
				}
			}
		}
		catch (IOException e)
		{
			// If the file was never created, delete just returns false.
			file.delete();
			send(report(intent, "ERROR").putExtra("com.lanmerix.music.harmonyz.extra.ERROR_MESSAGE", e.toString()));
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}

	/**
	 * Copies every request extra, including FROM_URI, TO_PATH and any the caller added, so
	 * receivers can match each event to their request.
	 */
	private Intent report(Intent request, String event)
	{
		Intent i = new Intent("com.lanmerix.music.harmonyz.FileDownloader.broadcast." + event);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtras(request);
		return i;
	}

	private void send(Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
