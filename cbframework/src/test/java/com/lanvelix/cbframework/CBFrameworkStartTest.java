/*
 * Runs the whole framework start-up against the stub server and checks each stage it reports: data
 * preparation, the menu document and its released file, session events, handshake, bind key,
 * storage and the resource manifest check. Every event is read from the recorder that
 * initFrameworkOnline returns, after it has waited for the init to leave its doing state and for
 * event 1004.
 */
package com.lanvelix.cbframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanvelix.cbframework.security.CBSessionManager;
import com.lanvelix.cbframework.storage.CBPrivateStorage;
import com.lanvelix.cbframework.storage.CBStorageManager;
import com.lanvelix.cbframework.templatemanager.CBResourceManager;

import java.io.File;
import java.util.Collections;

import org.dom4j.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CBFrameworkStartTest {

	@Test
	public void startUnpacksVerifiesHandshakesAndChecksResources() throws Exception {
		CBTestSupport.Events events = CBTestSupport.initFrameworkOnline();

		assertEquals(Boolean.TRUE, events.result(1001));
		// The menu-ready event carries the root element of the menu document, named menus.
		assertEquals("menus", ((Element) events.result(5001)).getName());
		assertTrue(new File(CBConstant.PATH_RELEASE + CBConstant.FILE_MENU).isFile());
		// Compares the first occurrence of each id, so session event 3003 has to arrive before
		// 3004.
		assertTrue(events.ids.indexOf(3003) < events.ids.indexOf(3004));
		assertEquals(Boolean.TRUE, events.result(1002));
		assertEquals(CBSessionManager.STATE_UNLOGIN, CBFramework.getSessionState());
		assertNotNull(CBSessionManager.getBindKey());
		// Storage needs a key-to-class map before put; here userName is routed to private storage.
		CBStorageManager.config(Collections.singletonMap("userName", CBPrivateStorage.class));
		assertNotNull(CBStorageManager.INSTANCE.put("userName", "demo"));
		assertEquals(CBConstant.STATE_DONE, CBResourceManager.getResourceManifestUpdateState());
		assertEquals(Boolean.TRUE, events.result(1004));
		assertEquals(CBConstant.STATE_DONE, CBFramework.getInitState());
	}
}
