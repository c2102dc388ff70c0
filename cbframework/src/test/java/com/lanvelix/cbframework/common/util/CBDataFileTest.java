/*
 * Exercises the data mapping, merging and file helpers: key and value mapping from a table the
 * framework loads from a raw resource, mapping tables built in code, attribute merging between
 * JSON and XML, digest-sealed XML files, and JSON and properties files in writable and read-only
 * modes. The first test starts the framework before mapping, and the file tests work in a
 * temporary folder.
 */
package com.lanvelix.cbframework.common.util;

import static org.junit.Assert.*;

import com.lanvelix.cbframework.CBTestSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CBDataFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void dataMappingFromRawResource() throws Exception {
		CBTestSupport.initFramework();
		JSONObject in = new JSONObject("{acctNo:'6222',acctState:'1',amt:5,list:[{acctState:'0'},{acctState:'9'}]}");
		// Keys are renamed, acctNo to accountNo, and coded values translated, 1 to frozen and 0 to
		// normal, inside nested arrays too; the unlisted 9 and the amt field pass through
		// unchanged.
		JSONObject out = CBDataMappingUtil.mapping("account.query", in);
		assertEquals("{\"accountNo\":\"6222\",\"accountState\":\"frozen\",\"amt\":5,"
				+ "\"list\":[{\"accountState\":\"normal\"},{\"accountState\":\"9\"}]}", out.toString());
		// An unknown mapping id returns the input object itself, and a non-JSON value comes back
		// as it is.
		assertSame(in, CBDataMappingUtil.mapping("unknown", in));
		assertEquals("text", CBDataMappingUtil.mapping("account.query", "text"));
	}

	@Test
	public void jsonMappingTables() throws Exception {
		// Manifest entries either name their tables under a mapping array or are a bare array, and
		// c names a table that does not exist. For a, t1's x to y wins over t2's x to z, and the
		// value 1 of s is looked up in its value table, whose object {p:1,q:true} replaces s in
		// the element.
		CBJSONMapping mapping = new CBJSONMapping(new JSONObject("{manifest:{a:{mapping:['t1','t2']},b:['t2'],c:['none']},"
				+ "mapping:{t1:{x:'y',s:{mapping:{'1':{p:1,q:true}}}},t2:{x:'z',n:{key:'m'}}}}"));
		// tables merge in order, the first one listed wins
		assertEquals("{\"y\":[{\"p\":1,\"q\":true}]}", mapping.mapping("a", new JSONObject("{x:[{s:1}]}")).toString());
		JSONObject in = new JSONObject("{n:'v'}");
		// For b and c the very input object is returned.
		assertSame(in, mapping.mapping("b", in));
		assertSame(in, mapping.mapping("c", in));
	}

	@Test
	public void dataMerge() throws Exception {
		JSONObject to = new JSONObject("{a:1}");
		// With overwrite false an existing a keeps 1 and only b is added; the two-argument form
		// overwrites, so a becomes 2.
		CBDataMergeUtil.mergeAttribute(new JSONObject("{a:2,b:3}"), to, false);
		assertEquals("{\"a\":1,\"b\":3}", to.toString());
		CBDataMergeUtil.mergeAttribute(new JSONObject("{a:2}"), to);
		assertEquals(2, to.getInt("a"));

		Element e = DocumentHelper.createElement("m");
		e.addAttribute("id", "7");
		// XML attributes follow the same rule: id stays 7 and name is added.
		CBDataMergeUtil.mergeAttribute(new JSONObject("{id:8,name:'n'}"), e, false);
		assertEquals("7", e.attributeValue("id"));
		assertEquals("n", e.attributeValue("name"));
		// Merging an element into JSON copies its attributes as strings, so id becomes the text 7.
		CBDataMergeUtil.mergeAttribute(e, to);
		assertEquals("7", to.get("id"));

		// With the flag true, a source s equal to the rule's value 0 is not written to d; with the
		// flag false and no s in the source, d receives the value 0.
		JSONArray rules = new JSONArray("[{srcKey:'s',deskKey:'d',value:'0'}]");
		JSONObject dest = new JSONObject();
		CBDataMergeUtil.mergeAttribute(rules, new JSONObject("{s:'0'}"), dest, true);
		assertFalse(dest.has("d"));
		CBDataMergeUtil.mergeAttribute(rules, new JSONObject(), dest, false);
		assertEquals("0", dest.get("d"));
		CBDataMergeUtil.mergeAttribute(rules, e, dest, true);
		// The rule writes only under deskKey and never under the source name s.
		assertFalse(dest.has("s"));
	}

	@Test
	public void xmlUtil() throws Exception {
		Document doc = DocumentHelper.parseText("<menus><menu id='1' a='0' b='0' c='1'/></menus>");
		// markMd5 stamps a digest of the document, and any later attribute change makes checkMd5
		// fail.
		CBXMLUtil.markMd5(doc);
		assertTrue(CBXMLUtil.checkMd5(doc));
		Element menu = doc.getRootElement().element("menu");
		menu.addAttribute("id", "2");
		assertFalse(CBXMLUtil.checkMd5(doc));
		// Removes each attribute the pattern matches whose value is 0, here a and b, and then
		// renames id to ref.
		CBXMLUtil.clearDefalutAttribute(menu, "@.*", "0");
		CBXMLUtil.mapAttribute("id", "ref", menu, null);
		assertEquals("<menu c=\"1\" ref=\"2\"/>", menu.asXML());
		// Malformed XML gives back an error text instead of throwing.
		assertTrue(CBXMLUtil.formatXML("<a>").startsWith("格式化XML时出错:"));
	}

	@Test
	public void xmlFileSealedAndReadOnly() throws Exception {
		File f = tmp.newFile("menu.xml");
		Files.write(f.toPath(), "<?xml version='1.0' encoding='GBK'?><menus><menu name='菜单'/></menus>".getBytes("GBK"));
		byte[] key = "menu".getBytes();
		// The four-argument constructor with false opens the file writable, and store writes the
		// document sealed with the hash key.
		CBXMLFile writable = new CBXMLFile(f.getPath(), false, "GBK", null);
		writable.setDomHashKey(key);
		writable.store();

		// The three-argument constructor opens the file read-only and checks the seal with the
		// key; the hash attribute is gone from the loaded root, and a wrong key fails the check.
		CBXMLFile sealed = new CBXMLFile(f.getPath(), "GBK", key);
		assertTrue(sealed.isPass());
		assertEquals("菜单", sealed.getRootElement().element("menu").attributeValue("name"));
		assertNull(sealed.getRootElement().attribute("_inner_dom_hash"));
		assertFalse(new CBXMLFile(f.getPath(), "GBK", "other".getBytes()).isPass());
		// read-only: nothing is written, removed or deleted
		byte[] before = Files.readAllBytes(f.toPath());
		// Changes made in memory to a read-only file are never stored; remove and delete return
		// false and the bytes on disk stay the same.
		sealed.getRootElement().addAttribute("x", "1");
		sealed.store();
		assertFalse(sealed.remove(sealed.getRootElement()));
		assertFalse(sealed.delete());
		assertArrayEquals(before, Files.readAllBytes(f.toPath()));

		// Changing one attribute value in the file breaks the seal: isPass is false and no root
		// element is exposed.
		Files.write(f.toPath(), new String(before, "GBK").replace("菜单", "menu").getBytes("GBK"));
		CBXMLFile damaged = new CBXMLFile(f.getPath(), "GBK", key);
		assertFalse(damaged.isPass());
		assertNull(damaged.getRootElement());
	}

	@Test
	public void jsonAndPropertiesFiles() throws Exception {
		String json = new File(tmp.getRoot(), "d/c.json").getPath();
		// A writable file on a path that does not exist yet starts empty; after store it can be
		// read back from inside folder d.
		CBJSONFile jf = new CBJSONFile(json, false);
		assertEquals(0, jf.length());
		jf.put("k", 1).put("s", "中");
		jf.store();
		// The one-argument constructor is read-only, so put leaves k at 1 and delete returns
		// false; a file read from a stream also keeps its value.
		CBJSONFile ro = new CBJSONFile(json);
		assertEquals("中", ro.getString("s"));
		ro.put("k", 2);
		assertEquals(1, ro.getInt("k"));
		assertFalse(ro.delete());
		assertEquals(1, new CBJSONFile(new ByteArrayInputStream("{k:1}".getBytes())).put("k", 3).getInt("k"));

		String props = new File(tmp.getRoot(), "p.properties").getPath();
		// put with false keeps the existing a and adds only b.
		CBPropertiesFile pf = new CBPropertiesFile(props, false, "UTF-8");
		pf.setProperty("a", "值");
		Properties more = new Properties();
		more.put("a", "x");
		more.put("b", "y");
		pf.put(more, false);
		pf.store();
		CBPropertiesFile pro = new CBPropertiesFile(props, "UTF-8");
		assertEquals("值", pro.get("a"));
		assertEquals("y", pro.get("b"));
		// On a read-only file setProperty returns the current value without changing it.
		assertEquals("值", pro.setProperty("a", "z"));
		assertEquals("值", pro.getProperty("a"));
		// Deleting through the writable instance removes the file from disk.
		assertTrue(pf.delete());
		assertFalse(new File(props).exists());
	}
}
