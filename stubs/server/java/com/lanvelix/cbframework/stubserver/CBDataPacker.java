/*
 * Bundle packer of the framework server stand-in (stubs/): replaces the release tooling of a real
 * framework server. It signs stubs/data's resource.json, menu.xml and business.xml with the
 * stand-in's private key, as CBResourceFile reads them, and writes them into
 * cbframework/src/main/assets/data.zip.
 *
 * Run from the project root:
 * mvn -q test-compile exec:java -Dexec.mainClass=com.lanvelix.cbframework.stubserver.CBDataPacker -Dexec.classpathScope=test
 */
package com.lanvelix.cbframework.stubserver;

import java.io.FileOutputStream;
import java.security.interfaces.RSAPrivateKey;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CBDataPacker {

	/** Version code signed into the bundled files */
	static final String BUNDLE_VERSION = "1.0.0.0.0.1";

	public static void main(String[] args) throws Exception {
		RSAPrivateKey key = CBStubServer.loadPrivateKey();
		String[][] entries = { { "resource.json", "/*", "*/" }, { "menu.xml", "<!--", "-->" }, { "business.xml", "<!--", "-->" } };
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream("cbframework/src/main/assets/data.zip"))) {
			for (String[] entry : entries) {
				ZipEntry zipEntry = new ZipEntry(entry[0]);
				// a fixed time keeps the bundle the same for the same sources
				zipEntry.setTime(0L);
				zip.putNextEntry(zipEntry);
				zip.write(CBStubServer.signText(CBStubServer.read(CBStubServer.DATA + entry[0]), entry[1], entry[2], BUNDLE_VERSION, key));
				zip.closeEntry();
			}
		}
	}
}
