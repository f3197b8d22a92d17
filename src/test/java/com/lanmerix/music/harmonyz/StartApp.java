/*
 * Binds the cache service, builds and sets up the main activity, and runs the services it started.
 * It then prints each row of the activity's list, numbered from 1.
 */
package com.lanmerix.music.harmonyz;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, as Android would, and prints the list a user sees. The
 * README's start command runs it; the test command does not.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		Android.bindCacheService();
		final Audio519660 activity = Robolectric.buildActivity(Audio519660.class).setup().get();
		Android.runStartedServices();
		final ListView list = activity.findViewById(R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			// Each row prints as its position plus one, then the item's string form.
			System.out.println((i + 1) + ". " + list.getItemAtPosition(i));
		}
	}
}
