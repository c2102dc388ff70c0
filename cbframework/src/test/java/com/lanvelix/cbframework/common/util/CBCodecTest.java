/*
 * Checks the small encoders and helpers: Base64 in the standard and URL-safe alphabets, hex and
 * BCD, byte array comparison, version codes, query strings, JSON pretty printing and keeping
 * objects in a Bundle. Where an inverse exists, each worked value is also decoded back.
 */
package com.lanvelix.cbframework.common.util;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.lanvelix.cbframework.common.exception.CBInvalidParameterException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class CBCodecTest {

	@Test
	public void base64() throws Exception {
		byte[] src = { (byte) 0xfb, (byte) 0xff };
		// 0xfb 0xff is 11111011 11111111; padded to six-bit groups 111110 111111 111100, that
		// gives +, / and 8, followed by one = for padding.
		assertEquals("+/8=", new String(CBBase64.encode(src)));
		// The URL-safe form swaps + for -, / for _ and the padding = for a dot.
		assertEquals("-_8.", new String(CBBase64.encode(src, true)));
		assertArrayEquals(src, CBBase64.decode("+/8=".getBytes()));
		assertArrayEquals(src, CBBase64.decode("-_8.".getBytes(), true));
		try {
			// A null input throws CBInvalidParameterException with its code rather than returning
			// null.
			CBBase64.decode(null);
			fail();
		} catch (CBInvalidParameterException e) {
			assertEquals("MPCM002", e.getMessage());
		}
	}

	@Test
	public void hexAndBcd() throws Exception {
		// Hex output is uppercase with two digits per byte, so -1 prints as FF.
		assertEquals("0AFF", CBHex.encode(new byte[] { 10, -1 }));
		// An odd-length string gets a leading zero nibble: abc is read as 0abc.
		assertArrayEquals(new byte[] { 10, (byte) 0xbc }, CBHex.decode("abc"));
		assertEquals("1290", CBBCD.encode(new byte[] { 0x12, (byte) 0x90 }));
		// BCD decoding pads 123 on the left to 0123, giving the bytes 01 and 23.
		assertArrayEquals(new byte[] { 0x01, 0x23 }, CBBCD.decode("123"));
		assertArrayEquals(new byte[] { 0x12, (byte) 0x90 }, CBBCD.decode(CBBCD.encode(new byte[] { 0x12, (byte) 0x90 })));
	}

	@Test
	public void arrayUtil() {
		byte[] abc = { 1, 2, 3 };
		assertTrue(CBArrayUtil.isEqual(abc, new byte[] { 1, 2, 3 }));
		assertFalse(CBArrayUtil.isEqual(abc, new byte[] { 2, 3 }));
		// With the flag false, {2,3} and {1,2} count as equal to {1,2,3}, while {1,3} does not.
		assertTrue(CBArrayUtil.isEqual(abc, new byte[] { 2, 3 }, false));
		assertTrue(CBArrayUtil.isEqual(abc, new byte[] { 1, 2 }, false));
		assertFalse(CBArrayUtil.isEqual(abc, new byte[] { 1, 3 }, false));
		// When the arrays agree over the shorter length, the longer one sorts after; with the flag
		// false only that common length is compared, giving 0. A null sorts first, and otherwise
		// the first differing byte decides, 2 against 3.
		assertTrue(CBArrayUtil.compare(abc, new byte[] { 1, 2 }) > 0);
		assertEquals(0, CBArrayUtil.compare(abc, new byte[] { 1, 2 }, false));
		assertTrue(CBArrayUtil.compare(null, abc) < 0);
		assertTrue(CBArrayUtil.compare(abc, new byte[] { 1, 3 }) < 0);
	}

	@Test
	public void versionCodes() {
		assertTrue(CBVersionCodeUtil.compareVersionCode("1.2.10", "1.2.3") > 0);
		// Missing segments count as zero, so 1.2 sorts before 1.2.0.0.0.1.
		assertTrue(CBVersionCodeUtil.compareVersionCode("1.2", "1.2.0.0.0.1") < 0);
		assertEquals(0, CBVersionCodeUtil.compareVersionCode(CBVersionCodeUtil.getVersionCode("1.0.3"), "1.0.3.0"));
		assertTrue(CBVersionCodeUtil.compareVersionCode("2", CBVersionCodeUtil.getVersionCode("1.9")) > 0);
		assertEquals("1.0.0.0.0.2", CBVersionCodeUtil.getVersionString(CBVersionCodeUtil.getVersionCode("1.0.0.0.0.2")));
		// A version code is six bytes long; a non-numeric part makes all six zero.
		assertArrayEquals(new byte[6], CBVersionCodeUtil.getVersionCode("1.x"));
		long t = 1500000000000L;
		// A version built from a timestamp grows with the time: one second later compares greater.
		assertTrue(CBVersionCodeUtil.compareVersionCode(CBVersionCodeUtil.getVersionCode(t + 1000),
				CBVersionCodeUtil.getVersionString(t)) > 0);
	}

	@Test
	public void queryString() {
		// Values are percent-decoded as UTF-8 and + becomes a space; a name without = maps to
		// null, and toQueryString rebuilds the same text in insertion order.
		Map<String, String> map = CBQueryStringUtil.toMap("a=1&b=%E4%B8%AD+x&c");
		Map<String, String> expected = new LinkedHashMap<String, String>();
		expected.put("a", "1");
		expected.put("b", "中 x");
		expected.put("c", null);
		assertEquals(expected, map);
		assertEquals("a=1&b=%E4%B8%AD+x&c", CBQueryStringUtil.toQueryString(map));
		assertNull(CBQueryStringUtil.toMap(null));
	}

	@Test
	public void formatJson() {
		// Indents with the given string and breaks lines only after commas outside strings; the
		// escaped quote is kept and an empty object prints as { }.
		assertEquals("{\n\t\"a\" : 1,\n\t\"b\" : [\n\t\t\"x,{\\\"\"\n\t],\n\t\"c\" : { }\n}",
				CBJSONTool.formatJson("{\"a\":1,\"b\":[\"x,{\\\"\"],\"c\":{}}", "\t"));
		// Blank input returns null.
		assertNull(CBJSONTool.formatJson(" ", "\t"));
	}

	@Test
	public void bundleUtil() {
		Bundle bundle = new Bundle();
		StringBuilder value = new StringBuilder("v");
		CBBundleUtil.putObject(StringBuilder.class, bundle, "k", value);
		// The Bundle hands back the same instance; asking with another class or for a missing key
		// returns null.
		assertSame(value, CBBundleUtil.getObject(StringBuilder.class, bundle, "k"));
		assertNull(CBBundleUtil.getObject(String.class, bundle, "k"));
		assertNull(CBBundleUtil.getObject(StringBuilder.class, bundle, "x"));
	}
}
