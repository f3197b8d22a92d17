/*
 * Wraps a service so a bound caller in the same process gets it back through getService.
 */
package com.lanmerix.music.harmonyz;

import android.os.Binder;

/**
 * Hands a bound caller in the same process the service itself.
 */
final class LocalBinder<T> extends Binder
{
	private final T service;

	LocalBinder(T service)
	{
		this.service = service;
	}

	T getService()
	{
		return service;
	}
}
