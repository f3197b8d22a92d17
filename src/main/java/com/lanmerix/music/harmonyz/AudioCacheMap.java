/*
 * Holds one CacheItem per uri in a concurrent map. The setters create entries on demand through
 * obtain, while lookups of a missing or null uri return a fresh empty item instead of null. Status
 * changes reach the volatile statusListener only when the status really changes. merge deletes a
 * duplicate download's file through FileDeleteTask and reports the result to deleteCallback. Only
 * path and downloaded are written to and read from the file, so status and progress restart at
 * their defaults after a load.
 */
package com.lanmerix.music.harmonyz;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: a CacheItem for each uri. The loader, saver and updater read and write it as a
 * cache file with read and write.
 */
final class AudioCacheMap
{
	interface DeleteCallback
	{
		void onDeleted(String uri, String path, boolean success);
	}

	/**
	 * A single shared instance; any setter called on it changes it for every holder.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	/**
	 * read checks this value before reading any entry, and write always puts it first.
	 */
	private static final int MAGIC = 0x41434d31;

	volatile AudioCacheController.StatusListener statusListener;
	volatile DeleteCallback deleteCallback;
	/**
	 * ConcurrentHashMap rejects null keys, which is why hasItem and getItem test uri for null
	 * first.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	AudioCacheMap(DeleteCallback deleteCallback)
	{
		this.deleteCallback = deleteCallback;
	}

	/**
	 * Adds the other map's items that this one lacks. Where both hold a uri downloaded to two
	 * different files, this map's file is kept and the other one is deleted.
	 */
	void merge(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			final String uri = entry.getKey();
			CacheItem own = items.get(uri);
			final CacheItem theirs = entry.getValue();

			if (own == null)
			{
				// The same CacheItem object then sits in both maps, so a later change made through
				// either map shows in both.
				items.put(uri, theirs);
			}
			else if (own.downloaded && theirs.downloaded && !own.path.equals(theirs.path) && new File(theirs.path).exists())
			{
				// Every other pair, for example own not downloaded, keeps own unchanged and drops
				// theirs. FileDeleteTask is an AsyncTask, and AsyncTask.execute must be called on
				// the main thread.
				new FileDeleteTask(new FileDeleteTask.FileDeleteListener()
				{
					@Override
					public void onComplete(boolean success)
					{
						// The callback is read when the delete finishes, so whichever one is set
						// at that moment is used; if none is set, the result is dropped.
						DeleteCallback callback = deleteCallback;

						if (callback != null)
						{
							callback.onDeleted(uri, theirs.path, success);
						}
					}
				})
						.execute(theirs.path);
			}
		}
	}

	boolean hasItem(String uri)
	{
		return uri != null && items.containsKey(uri);
	}

	CacheItem getItem(String uri)
	{
		CacheItem item = uri != null ? items.get(uri) : null;
		// A miss returns a new item that is not stored, so setting fields on it changes nothing in
		// the map; use the setters instead.
		return item != null ? item : CacheItem.empty();
	}

	boolean isDownloaded(String uri)
	{
		return getItem(uri).downloaded;
	}

	String getPath(String uri)
	{
		return getItem(uri).path;
	}

	void setPath(String uri, String path)
	{
		obtain(uri).path = path;
	}

	void setDownloaded(String uri, boolean downloaded)
	{
		obtain(uri).downloaded = downloaded;
	}

	void setProgress(String uri, int progress)
	{
		obtain(uri).progress = progress;
	}

	void setStatus(String uri, CacheItem.Status status)
	{
		CacheItem item = obtain(uri);
		CacheItem.Status previous = item.status;
		item.status = status;
		AudioCacheController.StatusListener listener = statusListener;

		// Example: changing READY to QUEUED notifies once, and setting QUEUED again does not
		// notify.
		if (previous != status && listener != null)
		{
			listener.onStatusChanged(uri, status);
		}
	}

	/**
	 * Creates, stores and returns a default item (path "", READY) when the uri has none.
	 */
	private CacheItem obtain(String uri)
	{
		CacheItem item = items.get(uri);

		if (item == null)
		{
			item = new CacheItem();
			items.put(uri, item);
		}

		return item;
	}

	/**
	 * The app's music folder on external storage, which needs no permission from API 19 on.
	 */
	String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.lanmerix.music.harmonyz/files/" + Environment.DIRECTORY_MUSIC).getPath();
	}

	/**
	 * Example: "http://host/a/song.mp3" gives "song.mp3" in the directory, or "song-1.mp3" when a
	 * file or another item already takes that path.
	 */
	String generatePath(String uri)
	{
		String name = Uri.parse(uri).getLastPathSegment();

		// A uri with no path segment, or an empty last segment, falls back to "audio".
		if (name == null || name.length() == 0)
		{
			name = "audio";
		}

		int dot = name.lastIndexOf('.');
		// Requiring dot > 0 keeps a leading dot in the stem: ".mp3" has an empty extension and
		// gives ".mp3-1". "song.tar.gz" splits into "song.tar" and ".gz" and gives
		// "song.tar-1.gz".
		String stem = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);

		// Both the files on disk and the paths held by items are checked, and n grows until a path
		// is free of both.
		for (int n = 1; file.exists() || isPathTaken(file.getPath()); n++)
		{
			file = new File(getDirectory(), stem + "-" + n + extension);
		}

		return file.getPath();
	}

	private boolean isPathTaken(String path)
	{
		for (CacheItem item : items.values())
		{
			if (path.equals(item.path))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * The cache file: a magic number, the item count, then each uri with its path and downloaded
	 * flag.
	 */
	void read(Context context, String filename) throws IOException
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));

		try
		{
			// A wrong magic number throws before any entry is added, leaving items as they were.
			if (in.readInt() != MAGIC)
			{
				throw new IOException(filename + " is not an audio cache file");
			}

			// Entries are added on top of the existing ones, so a uri found in the file replaces
			// the map's item; a count of zero or less adds nothing.
			for (int count = in.readInt(); count > 0; count--)
			{
				String uri = in.readUTF();
				CacheItem item = new CacheItem();
				item.path = in.readUTF();
				item.downloaded = in.readBoolean();
				items.put(uri, item);
			}
		}
		finally
		{
			in.close();
		}
	}

	void write(Context context, String filename) throws IOException
	{
		// Works from a copy, so the count written always matches the number of entries written
		// even if other threads change items meanwhile.
		Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));

		try
		{
			out.writeInt(MAGIC);
			out.writeInt(snapshot.size());

			for (Map.Entry<String, CacheItem> entry : snapshot.entrySet())
			{
				out.writeUTF(entry.getKey());
				out.writeUTF(entry.getValue().path);
				out.writeBoolean(entry.getValue().downloaded);
			}
		}
		finally
		{
			out.close();
		}
	}
}
