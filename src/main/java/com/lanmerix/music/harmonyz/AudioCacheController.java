/*
 * Lets a bound caller register one listener that is told when a uri's CacheItem status changes.
 */
package com.lanmerix.music.harmonyz;

/**
 * What a bound caller of the audio cache may set on it.
 */
interface AudioCacheController
{
	interface StatusListener
	{
		void onStatusChanged(String uri, CacheItem.Status status);
	}

	void setStatusListener(StatusListener listener);
}
