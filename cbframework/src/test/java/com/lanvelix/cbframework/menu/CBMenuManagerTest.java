/*
 * Drives the menu manager over the menu tree loaded when the framework goes online. It covers
 * lookups by name, id and XPath; menu actions reported to a framework listener; refreshes from
 * JSON that raise event 5002 with the changed nodes; and storing and reloading the tree. Refresh
 * results are read from the events the test support records, so each check clears them before the
 * next one.
 */
package com.lanvelix.cbframework.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.CBTestSupport;
import com.lanvelix.cbframework.taskexecutor.CBTaskExecuteService;
import com.lanvelix.cbframework.taskexecutor.CBTaskGroup;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CBMenuManagerTest {
	/**
	 * Holds the action codes passed to onMenuAction. It is a copy-on-write list because codes may
	 * be added from threads other than the test's.
	 */
	private final List<Integer> actions = new CopyOnWriteArrayList<Integer>();
	private CBTestSupport.Events events;

	@Test
	public void lookupsActionsRefreshAndStore() throws Exception {
		events = CBTestSupport.initFrameworkOnline();
		CBFramework.addListener(new CBTestSupport.Events() {
			@Override
			public void onMenuAction(int action, Element menuNode) {
				actions.add(action);
			}
		});
		assertEquals("menus", CBMenuManager.getRootMenu().getName());
		// getMenu and getMenuById resolve "start" differently: the first returns the node whose id
		// is home, the second the node whose id is start.
		assertEquals("home", CBMenuManager.getMenu("start").attributeValue("id"));
		assertEquals("start", CBMenuManager.getMenuById("start", false).attributeValue("id"));
		assertEquals("Scan", CBMenuManager.getMenuByXPath("//menu[@url='native|scan']", false).attributeValue("title"));
		assertEquals(5, CBMenuManager.getMenusByXPath("//menu[@id='main']/menu").size());

		Element scan = CBMenuManager.getMenu("scan");
		// An old lastUpdate makes scan count as not yet visited, and running its action marks it
		// visited.
		scan.addAttribute("lastUpdate", "1.0.0.0.0.0");
		assertFalse(CBMenuManager.isVisited(scan));
		CBMenuManager.doAction(CBMenuManager.getMenu("website"), CBMenuActionProcessor.MAKS_DEFAULT);
		CBMenuManager.doAction(scan, CBMenuActionProcessor.MAKS_DEFAULT);
		assertTrue(CBMenuManager.isVisited(scan));
		Element home = CBMenuManager.getMenu("home");
		// the download task writes the update state once more after its listener: wait for its end
		ExecutorService templateUpdates = Executors.newSingleThreadExecutor();
		// Registering a single-thread group under "templateupdate" lets the test wait for every
		// queued download task by shutting that group down.
		CBTaskExecuteService.addTaskGroup("templateupdate", new CBTaskGroup(templateUpdates));
		CBMenuManager.doAction(home, CBMenuActionProcessor.MAKS_DEFAULT);
		// Two 5002 events are awaited before shutdown, and awaitTermination bounds the remaining
		// wait at ten seconds.
		await(() -> Collections.frequency(events.ids, 5002) == 2);
		templateUpdates.shutdown();
		assertTrue(templateUpdates.awaitTermination(10, TimeUnit.SECONDS));
		assertEquals("d", CBMenuManager.getUpdateParams(home)[1]);
		// Setting the second update parameter to "i" and then back to "d" sends the two further
		// home actions down different paths.
		CBBusinessManger.setUpdateParams(home.attributeValue("url"), 1, "i");
		CBMenuManager.doAction(home, CBMenuActionProcessor.MAKS_DEFAULT);
		CBBusinessManger.setUpdateParams(home.attributeValue("url"), 1, "d");
		CBMenuManager.doAction(home, CBMenuActionProcessor.MAKS_DEFAULT);
		CBMenuManager.doAction(CBMenuManager.getMenu("account"), CBMenuActionProcessor.MAKS_NONE);
		CBTestSupport.waitFor(() -> actions.size() == 5);
		// open url, native, template update under way, web view; login and template update required
		assertEquals(Arrays.asList(1024, 4096, 8, 2048, 16 | 4), actions);

		events.ids.clear();
		events.results.clear();
		Element account = CBMenuManager.getMenu("account");
		// Refreshing account with a newer version returns the root and reports account as the only
		// changed node. The node gets the update mark, its update parameters become u, r, empty
		// and 0, and the business version follows.
		assertEquals(Arrays.asList(account), changed(CBMenuManager.refreshMenus(new JSONArray()
				.put(new JSONObject("{id:'account',url:'html|account.html',version:'1.0.0.0.0.2'}")))));
		assertEquals("true", account.attributeValue("_inner_mark_update"));
		assertEquals(Arrays.asList("u", "r", "", "0"), Arrays.asList(CBMenuManager.getUpdateParams(account)));
		assertEquals("1.0.0.0.0.2", CBBusinessManger.getBusinessVersion("account.html"));

		CBMenuManager.INSTANCE.addMenuAttrHandler(new CBMenuVersionHandler());
		// With the version handler added, refreshMenus2 takes an object keyed by menu id. title
		// and n are copied onto scan, on:true leaves no on attribute, and home's new version sets
		// its second update parameter to r.
		List<Element> nodes = this.<List<Element>>changed(CBMenuManager.refreshMenus2(new JSONObject(
				"{scan:{title:'Scan2',n:3,on:true},home:{url:'html|home.html',version:'1.0.0.0.0.3'}}")));
		assertEquals(2, nodes.size());
		assertEquals("3", scan.attributeValue("n"));
		assertNull(scan.attributeValue("on"));
		assertEquals("r", CBMenuManager.getUpdateParams(home)[1]);

		// Marking changes directly raises 5002 with an empty string as its result, which changed
		// returns.
		CBMenuManager.markChange(CBMenuManager.getRootMenu());
		CBMenuManager.markChange(scan, true, true);
		assertEquals("", changed(CBMenuManager.getRootMenu()));

		// an update value of another form than four fields is passed over when the manifest loads
		CBBusinessManger.getBusinessInfo(CBMenuManager.getMenu("home").attributeValue("url")).addAttribute("update", "1|i");
		// After storing and reinitializing, the checks read the reloaded tree. The refreshed
		// title, the visited mark and the account version all persist, and the two-field update
		// value does not stop the load.
		CBMenuManager.storeMenu();
		CBBusinessManger.initialization();
		CBFramework.initialization(RuntimeEnvironment.getApplication());
		scan = CBMenuManager.getMenu("scan");
		assertEquals("Scan2", scan.attributeValue("title"));
		assertTrue(CBMenuManager.isVisited(scan));
		assertEquals("1.0.0.0.0.2", CBBusinessManger.getBusinessVersion("account.html"));
	}

	/**
	 * Confirms that the call returned the root menu, waits for event 5002 while idling the main
	 * looper, and returns its result cast to the caller's type. It clears the recorded events so
	 * the next call sees only new ones.
	 */
	@SuppressWarnings("unchecked")
	private <T> T changed(Element root) throws Exception {
		assertEquals(CBMenuManager.getRootMenu(), root);
		await(() -> events.has(5002));
		T nodes = (T) events.result(5002);
		events.ids.clear();
		events.results.clear();
		return nodes;
	}

	/**
	 * Idles the main looper for 100 ms before each check, because events posted to the main thread
	 * are delivered only while the looper runs.
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		CBTestSupport.waitFor(() -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return condition.call();
		});
	}
}
