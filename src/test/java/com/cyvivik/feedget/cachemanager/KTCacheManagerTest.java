/*
 * Checks that the cache manager writes its key dictionary and objects to disk, so a fresh manager
 * on the same key reads them back. It also checks that keys whose expiration date has passed are
 * dropped, with their files, when a manager loads. Managers are freed after each test, so the next
 * getCacheManager call builds a new one.
 */
package com.cyvivik.feedget.cachemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.raldebex.stubs.host.CityTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(CityTestRunner.class)
public class KTCacheManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void freeManagers() {
		// getCacheManager hands back a kept manager until it is freed, so freeing keeps one test's
		// state out of the next.
		KTCacheManager.freeAllCachesManagers();
	}

	/** A new manager on the same key reads the dictionary from disk, as after a restart. */
	private KTCacheManager reload(KTCacheManager manager) {
		// Must come before freeing: the new manager reads only what synchronizeKeys has written to
		// disk.
		manager.synchronizeKeys();
		KTCacheManager.freeAllCachesManagers();
		KTCacheManager reloaded = KTCacheManager.getCacheManager("test", context);
		assertNotSame(manager, reloaded);
		return reloaded;
	}

	@Test
	public void cachedObjectIsReadBackByANewManagerOnTheSameKey() {
		KTCacheManager manager = KTCacheManager.getCacheManager("test", context);
		manager.cacheObject(new ArrayList<String>(Arrays.asList("1.0", "2.0")), "operations");

		KTCacheManager reloaded = reload(manager);

		assertEquals(Arrays.asList("1.0", "2.0"), reloaded.decacheObject("operations"));
	}

	@Test
	public void expiredKeysAreRemovedWhenAManagerLoads() {
		KTCacheManager manager = KTCacheManager.getCacheManager("test", context);
		manager.cacheObject("old", "expired");
		manager.cacheObject("new", "fresh");
		// The file name is captured before expiry so the test can check afterwards that the file
		// itself is deleted, not only the key.
		File expiredFile = new File(context.getCacheDir(), manager.keyFileNameDic.get("expired"));
		// One second in the past against one minute ahead, so at reload only "expired" has passed
		// its date.
		manager.addExpirationDate(new Date(System.currentTimeMillis() - 1000), "expired");
		manager.addExpirationDate(new Date(System.currentTimeMillis() + 60000), "fresh");

		KTCacheManager reloaded = reload(manager);

		assertFalse(reloaded.isCachedObjectExist("expired"));
		assertNull(reloaded.expirationDate("expired"));
		assertFalse(expiredFile.exists());
		assertTrue(reloaded.isCachedObjectExist("fresh"));
		assertEquals("new", reloaded.decacheObject("fresh"));
	}
}
