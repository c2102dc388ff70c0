/*
 * Drives the communication helper once the test support has brought the framework online. It
 * covers business requests under three strategy values, the hash check and reuse of a
 * communication package, bitmap fetches, a download timeout, and template file sync and download
 * with progress reporting. The shared timeout is lowered to 300 ms for one case and then set back
 * to 30000 ms.
 */
package com.lanvelix.cbframework.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvelix.cbframework.CBConstant;
import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.CBTestSupport;
import com.lanvelix.cbframework.common.exception.CBException;
import com.lanvelix.cbframework.common.exception.CBParseException;
import com.lanvelix.cbframework.common.util.CBFileOperator;
import com.lanvelix.cbframework.security.CBClientKeyStore;
import com.lanvelix.cbframework.security.CBComPackage;
import com.lanvelix.cbframework.security.CBSessionManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CBCommunicationHelperTest {

	@Test
	public void businessRequests() throws Exception {
		CBTestSupport.businessForms();
		CBTestSupport.initFrameworkOnline();
		// Each strategy value goes through the same round trip. The echo service returns the sent
		// business under "request", so equal JSON strings show that the text, non-ASCII characters
		// included, survived the chosen strategy both ways.
		for (int strategy : new int[] { 1, 4, 0 }) {
			JSONObject business = new JSONObject().put("text", "汉字 " + strategy);
			CBComPackage answer = CBCommunicationHelper.businessRequest("echo.do", business, strategy);
			// The reply's business bytes are decoded as UTF-8 explicitly, so the comparison does
			// not depend on the platform's default charset.
			JSONObject echo = new JSONObject(new String(answer.getDataPackage().getBusiness(), "UTF-8"));
			assertEquals(business.toString(), echo.getJSONObject("request").toString());
		}

		// A package with encryption flag 0 and hash flag 1 is serialized and then parsed by a
		// fresh package, which shows that an unaltered message passes the hash check.
		CBComPackage plain = new CBComPackage(CBSessionManager.INSTANCE, CBClientKeyStore.INSTANCE);
		plain.getDataPackage().setEncryptFlag(0);
		plain.getDataPackage().setHashFlag(1);
		plain.getDataPackage().setBusiness("{\"sum\":1}".getBytes());
		String sent = plain.toJSONString();
		new CBComPackage(CBSessionManager.INSTANCE, CBClientKeyStore.INSTANCE).parseJSONString(sent);
		try {
			// Changing the sum from 1 to 9 after serialization must make parsing throw
			// CBParseException, so the hash covers the business content.
			new CBComPackage(CBSessionManager.INSTANCE, CBClientKeyStore.INSTANCE).parseJSONString(sent.replace(":1}", ":9}"));
			fail("hash not checked");
		} catch (CBParseException expected) {
		}
		CBComPackage other = new CBComPackage(CBSessionManager.INSTANCE, CBClientKeyStore.INSTANCE);
		other.getDataPackage().setEncryptFlag(0);
		other.getDataPackage().setHashFlag(1);
		other.getDataPackage().setBusiness("{\"sum\":2}".getBytes());
		// Parsing into a package that was already used replaces its business, changing sum 1 to
		// sum 2, so one package object can carry a second message.
		plain.parseJSONString(other.toJSONString());
		assertEquals("{\"sum\":2}", new String(plain.getDataPackage().getBusiness()));
		// With encryption flag 99, serialization must throw IllegalStateException instead of
		// producing a package without its business.
		plain.getDataPackage().setEncryptFlag(99);
		try {
			plain.toJSONString();
			fail("a package without its business was built");
		} catch (IllegalStateException expected) {
		}

		// The logo is expected to be 16 pixels wide, and a missing image path yields null rather
		// than an exception.
		assertEquals(16, CBCommunicationHelper.bitmapRequest("images/logo.png", new JSONObject()).getWidth());
		assertNull(CBCommunicationHelper.bitmapRequest("images/none.png", new JSONObject()));

		// This socket accepts connections but never answers, so with a 300 ms timeout the download
		// must fail with CBException well under 5 seconds. Port 0 lets the system pick a free
		// port.
		try (ServerSocket silent = new ServerSocket(0)) {
			CBCommunicationHelper.setTimeout(300);
			long start = System.currentTimeMillis();
			try {
				CBCommunicationHelper.fileDownload("http://127.0.0.1:" + silent.getLocalPort() + "/", CBConstant.PATH_RELEASE + "x", null);
				fail("no timeout");
			} catch (CBException expected) {
			}
			assertTrue(System.currentTimeMillis() - start < 5000);
		}
		// Puts back the 30000 ms timeout so that later requests do not inherit the short one.
		CBCommunicationHelper.setTimeout(30000);
	}

	@Test
	public void fileSyncAndDownload() throws Exception {
		CBTestSupport.businessForms();
		CBTestSupport.initFrameworkOnline();
		String release = CBConstant.PATH_RELEASE;
		// The first KEY entry of FILELIST in resource.json names the template used for the sync
		// checks, and its current content is the expected payload.
		JSONObject manifest = new JSONObject(new String(CBFramework.getFileContent("resource.json")));
		String template = manifest.getJSONObject("FILELIST").getJSONArray("KEY").getString(0);
		byte[] served = CBFramework.getFileContent(template);
		// Overwriting the released copy with "damaged" makes the local file differ. fileSync must
		// then return the served bytes and rewrite the file, which the next assertion reads back.
		CBFileOperator.saveToFileByString(release + template, "damaged", null);
		assertArrayEquals(served, CBCommunicationHelper.fileSync(template));
		assertArrayEquals(served, CBFramework.getFileContent(template));
		// After each deletion, fileSync with false and then fileDownload with a null listener must
		// each bring back the same bytes.
		new File(release + template).delete();
		assertArrayEquals(served, CBCommunicationHelper.fileSync(template, false));
		new File(release + template).delete();
		CBCommunicationHelper.fileDownload(template, null);
		assertArrayEquals(served, CBFramework.getFileContent(template));

		// The local HTTP server answers every path with 40960 zero bytes and declares that length,
		// so the listener's total can be checked exactly.
		final byte[] big = new byte[40960];
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, big.length);
			exchange.getResponseBody().write(big);
			exchange.close();
		});
		http.start();
		final File target = new File(release + "big.bin");
		// Collects each done value passed to onData, plus the file length seen in onFinish.
		final List<Long> progress = new ArrayList<Long>();
		try {
			CBCommunicationHelper.fileDownload("http://127.0.0.1:" + http.getAddress().getPort() + "/big.bin", target.getPath(), new CBFileDownloadListener() {
				@Override
				public void onData(long total, long done) {
					assertEquals(big.length, total);
					progress.add(done);
				}

				@Override
				public void onFinish() {
					progress.add(target.length());
				}
			});
		} finally {
			// Stopping the server in finally releases its port even when the download throws.
			http.stop(0);
		}
		// 21 entries means 20 onData calls and one onFinish. The 20th data call already reports
		// all 40960 bytes, and onFinish finds a file of that same size.
		assertEquals(21, progress.size());
		assertEquals(big.length, (long) progress.get(19));
		assertEquals(big.length, (long) progress.get(20));
		// No file with the .tmp~ suffix may remain once the download has finished.
		assertFalse(new File(target.getPath() + ".tmp~").exists());
	}
}
