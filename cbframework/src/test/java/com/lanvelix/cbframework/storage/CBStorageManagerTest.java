/*
 * Tests the storage manager. Keys are bound to storage classes before initialization, and values
 * put before the storages are registered are refused. Committed values must not appear readably in
 * the private file or the system setting, must be read back after reinitializing, and a storage
 * that fails to commit must not stop the others from committing.
 */
package com.lanvelix.cbframework.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.CBTestSupport;
import com.lanvelix.cbframework.common.util.CBConverter;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CBStorageManagerTest {

	@Test
	public void storesSealedValuesThatSurviveARestart() throws Exception {
		// Binds each key to one storage: user to the system-settings storage, count and flag to
		// the private file.
		Map<String, Class<? extends CBStorage>> config = new HashMap<String, Class<? extends CBStorage>>();
		config.put("user", CBSystemStorage.class);
		config.put("count", CBPrivateStorage.class);
		config.put("flag", CBPrivateStorage.class);
		CBStorageManager.config(config);

		CBTestSupport.startServer();
		CBTestSupport.initFramework();
		// the storages are registered when the handshake result is served on the main thread
		assertNull(CBStorageManager.INSTANCE.put("user", "x"));
		assertEquals("none", CBStorageManager.getString("user", "none"));

		CBTestSupport.initFrameworkOnline();
		// put returns the manager so that calls chain. flag is removed before commit, so it reads
		// false.
		assertNotNull(CBStorageManager.INSTANCE.put("user", "ann").put("count", 7).put("flag", true));
		CBStorageManager.remove("flag");
		assertTrue(CBStorageManager.commit());
		assertEquals("ann", CBStorageManager.getString("user"));
		assertEquals(7, CBStorageManager.getInt("count"));
		assertFalse(CBStorageManager.getBoolean("flag"));
		// A missing key returns the given default.
		assertEquals(3L, CBStorageManager.getLong("nokey", 3L));
		byte[] file = Files.readAllBytes(new File(CBFramework.getApplication().getFilesDir(), "private.storage").toPath());
		// The key name count must not appear in the bytes of private.storage, and the value ann
		// must not appear in the decoded system setting.
		assertFalse(new String(file, "ISO-8859-1").contains("count"));
		String setting = Settings.System.getString(CBFramework.getApplication().getContentResolver(),
				ReflectionHelpers.<String>getStaticField(CBSystemStorage.class, "settingKey"));
		assertFalse(new String(CBConverter.base64ToBytes(setting), "ISO-8859-1").contains("ann"));

		// Reinitializing reads the committed values back, and count, stored as 7, reads as 7.0
		// through getDouble.
		CBTestSupport.initFrameworkOnline();
		assertEquals("ann", new CBSystemStorage().getString("user"));
		assertEquals(7.0, CBStorageManager.getDouble("count"), 0);

		// a storage failing to commit, met first, keeps no other from committing
		Map<Class<? extends CBStorage>, CBStorage> storages = new LinkedHashMap<Class<? extends CBStorage>, CBStorage>();
		// A storage whose commit returns false is put first in a LinkedHashMap, ahead of the
		// manager's own storages, and swapped in through reflection so that it is met first.
		CBStorage failing = new CBPrivateStorage() {
			@Override
			public boolean commit() {
				return false;
			}
		};
		storages.put(failing.getClass(), failing);
		storages.putAll(ReflectionHelpers.<Map<Class<? extends CBStorage>, CBStorage>>getField(CBStorageManager.INSTANCE, "storages"));
		ReflectionHelpers.setField(CBStorageManager.INSTANCE, "storages", storages);
		CBStorageManager.INSTANCE.put("count", 8);
		// The manager reports failure, yet a fresh private storage reads 8, so the real storage
		// still committed.
		assertFalse(CBStorageManager.commit());
		assertEquals(8, new CBPrivateStorage().getInt("count"));
	}
}
