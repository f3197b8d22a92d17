/*
 * isConnected reads the active network through the static context, which must be set first; a
 * missing ConnectivityManager or no active network gives false.
 */
package com.lanmerix.music.harmonyz;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected. The application context is set once by AudioCacheService.
 */
final class ConnectivityChecker
{
	static volatile Context context;

	static boolean isConnected()
	{
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
