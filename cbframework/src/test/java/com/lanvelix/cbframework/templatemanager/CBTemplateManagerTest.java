/*
 * Fetches, verifies and decrypts templates through CBMenuManager and CBTemplateManager. The state
 * of the "account" menu is read from index 1 of its update params. A deleted file is fetched and
 * reaches state "d". A business version mismatch makes reads return the damaged-file message, sets
 * index 0 to "b" and raises a 5002 menu change. A file overwritten on disk fails the same way.
 */
package com.lanvelix.cbframework.templatemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvelix.cbframework.CBConstant;
import com.lanvelix.cbframework.CBTestSupport;
import com.lanvelix.cbframework.menu.CBBusinessManger;
import com.lanvelix.cbframework.menu.CBMenuManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.dom4j.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CBTemplateManagerTest {

	@Test
	public void updateVerifiesAndDecryptsTemplates() throws Exception {
		CBTestSupport.Events events = CBTestSupport.initFrameworkOnline();
		// convertTemplateUrl gives the stored file name under the release directory; deleting that
		// file forces updateTemplate to fetch it.
		File file = new File(CBConstant.PATH_RELEASE + CBTemplateManager.convertTemplateUrl("account.html"));
		file.delete();
		CBMenuManager.updateTemplate("account");
		waitState("d");
		assertTrue(file.isFile());
		assertTrue(CBTemplateManager.getTemplateByUrl("html|account.html").contains("<h1>Account</h1>"));

		// stale: the business version no longer matches the file
		CBBusinessManger.setBusinessVersion("account.html", "1.0.0.0.0.9");
		// Clearing the recorded events makes the 5002 awaited below come from this mismatch alone.
		events.ids.clear();
		events.results.clear();
		assertEquals("文件损坏!", CBTemplateManager.getTemplateByUrl("account.html"));
		assertEquals("b", CBMenuManager.getUpdateParams(CBMenuManager.getMenu("account"))[0]);
		CBTestSupport.waitFor(() -> {
			// The 5002 event needs the main looper to run, so the looper advances 100 ms per poll.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return events.has(5002);
		});
		@SuppressWarnings("unchecked")
		List<Element> changed = (List<Element>) events.result(5002);
		// Both the home and account menus are reported as changed, in that order.
		assertEquals(Arrays.asList(CBMenuManager.getMenu("home"), CBMenuManager.getMenu("account")), changed);
		// With index 1 set to "r", the next update ends in state "f".
		CBBusinessManger.setUpdateParams("account.html", 1, "r");
		CBMenuManager.updateTemplate("account");
		waitState("f");

		// Overwriting the home template with "x" breaks verification, so the read returns the
		// damaged-file message instead of content.
		Files.write(new File(CBConstant.PATH_RELEASE + CBTemplateManager.convertTemplateUrl("home.html")).toPath(), "x".getBytes());
		assertEquals("文件损坏!", CBTemplateManager.getTemplateByUrl("home.html"));
	}

	/**
	 * Polls index 1 of the account menu's update params until it equals state.
	 */
	private static void waitState(String state) throws Exception {
		CBTestSupport.waitFor(() -> state.equals(CBMenuManager.getUpdateParams(CBMenuManager.getMenu("account"))[1]));
	}
}
