/*
 * Checks resource upkeep against the stub server. A manifest whose MD5 matches the server's is not
 * rewritten, and checkResource refetches a damaged template. An in-memory manifest newer than the
 * server's restores the release directory from the backup directory. Offline restarts rebuild a
 * damaged manifest from its hashed backup copy, and the framework's init fails once that copy is
 * damaged too.
 */
package com.lanvelix.cbframework.templatemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvelix.cbframework.CBConstant;
import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.CBTestSupport;
import com.lanvelix.cbframework.common.util.CBFileOperator;
import com.lanvelix.cbframework.security.CBClientKeyStore;
import com.lanvelix.cbframework.stubserver.CBStubServer;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CBResourceManagerTest {

	@Test
	public void damagedFilesAreFetchedRestoredOrFail() throws Exception {
		CBTestSupport.businessForms();
		CBTestSupport.initFrameworkOnline();
		String manifestPath = CBConstant.PATH_RELEASE + "resource.json";
		byte[] manifest = CBFramework.getFileContent("resource.json");
		// same MD5 as the server's: nothing is fetched
		new File(manifestPath).setLastModified(1000);
		CBResourceManager.updateResourceManifest();
		assertEquals(CBConstant.STATE_DONE, CBResourceManager.getResourceManifestUpdateState());
		assertEquals(1000, new File(manifestPath).lastModified());

		// The first name under FILELIST.KEY in the manifest is the template that gets damaged.
		String template = new JSONObject(new String(manifest)).getJSONObject("FILELIST").getJSONArray("KEY").getString(0);
		byte[] served = CBFramework.getFileContent(template);
		// Overwriting the file with "damaged" breaks its content, so checkResource must fetch it
		// again and the bytes must equal the served ones.
		CBFileOperator.saveToFileByString(CBConstant.PATH_RELEASE + template, "damaged", null);
		CBResourceManager.checkResource();
		assertEquals(CBConstant.STATE_DONE, CBResourceManager.getResourceCheckState());
		assertArrayEquals(served, CBFramework.getFileContent(template));

		// a server manifest older than the one in use brings the release back from its backup
		CBFileOperator.copyDirectiory(CBConstant.PATH_RELEASE, CBConstant.PATH_BACKUP, false);
		CBFileOperator.saveToFileByString(CBConstant.PATH_BACKUP + "kept.txt", "kept", null);
		// Reflection raises the manager's in-memory manifest version, so the server's manifest
		// counts as the older one.
		ReflectionHelpers.setField(CBResourceManager.INSTANCE, "manifest", new JSONObject("{VERSION:'9.0.0.0.0.0'}"));
		CBResourceManager.updateResourceManifest();
		assertTrue(new File(CBConstant.PATH_RELEASE + "kept.txt").exists());

		// offline, the next start restores a damaged manifest from its backup
		String backup = CBConstant.PATH_RELEASE + CBClientKeyStore.makeHashString(new File(manifestPath).getAbsolutePath(), "resource.json".getBytes());
		byte[] saved = CBFileOperator.getFileContent(backup);
		CBStubServer.stop();
		// Queued main looper work runs before the offline restart begins.
		ShadowLooper.idleMainLooper();
		CBFileOperator.saveToFileByString(manifestPath, "damaged", null);
		CBTestSupport.Events events = CBTestSupport.initFramework();
		// Waiting for event 1004 ensures that the 1001 data-prepare result has been reported; it
		// is true because the backup was good.
		events.waitFor(1004);
		assertEquals(Boolean.TRUE, events.result(1001));
		assertArrayEquals(saved, CBFramework.getFileContent("resource.json"));

		// With both the manifest and its backup damaged, data preparation reports false and the
		// init state becomes STATE_FAILED.
		CBFileOperator.saveToFileByString(backup, "damaged", null);
		CBFileOperator.saveToFileByString(manifestPath, "damaged", null);
		events = CBTestSupport.initFramework();
		events.waitFor(1001);
		assertEquals(Boolean.FALSE, events.result(1001));
		assertEquals(CBConstant.STATE_FAILED, CBFramework.getInitState());
	}
}
