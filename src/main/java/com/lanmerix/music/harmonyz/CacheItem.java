/*
 * The defaults are path "", not downloaded, READY and progress 0, and empty() returns a new object
 * each time. AudioCacheMap stores only path and downloaded in its file.
 */
package com.lanmerix.music.harmonyz;

/**
 * One entry of an AudioCacheMap: where a uri's audio is stored, whether it is downloaded, and its
 * download status and progress.
 */
final class CacheItem
{
	enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	volatile String path = "";
	volatile boolean downloaded;
	volatile Status status = Status.READY;
	volatile int progress;

	static CacheItem empty()
	{
		return new CacheItem();
	}
}
