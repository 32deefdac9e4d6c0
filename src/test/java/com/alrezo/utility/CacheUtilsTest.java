/*
 * Checks that CacheUtils returns a saved body for the same URL, returns nothing for a different
 * URL, and returns nothing once the stored entry is more than ten minutes old.
 */
package com.alrezo.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheUtilsTest {

	@Test
	public void freshEntryIsServedAndExpiredOneIsNot() {
		CacheUtils cache = new CacheUtils(RuntimeEnvironment.getApplication());
		cache.save("http://h/a", "{\"x\":1}");
		assertEquals("{\"x\":1}", cache.load("http://h/a"));
		assertNull(cache.load("http://h/other"));

		// Backdates an entry to one millisecond past ten minutes ago. It is written straight into
		// the default shared preferences under the same prefixed key, so expiry is tested without
		// waiting.
		String old = new CacheRepoItem("{}", System.currentTimeMillis() - 10 * 60 * 1000 - 1).toJSONObject().toString();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("com.alrezo.cache.http://h/a", old).commit();
		assertNull(cache.load("http://h/a"));
	}
}
