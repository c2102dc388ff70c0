/*
 * Static dom4j helpers for pretty-printing XML, clearing or swapping element content, removing
 * attributes by name or pattern, copying or renaming an attribute, and stamping or checking an MD5
 * kept in the root's md5 attribute. markMd5 and checkMd5 must hash the same text, so both hash the
 * document with md5 set to an empty string. Parsing goes through createReader, which turns off
 * external entity and DTD loading.
 */
package com.lanvelix.cbframework.common.util;

import com.lanvelix.cbframework.log.CBLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * XML操作的工具类
 * 
 */
public class CBXMLUtil {

	/**
	 * 格式化XML字符串
	 * 
	 * @param xmlString
	 * @return
	 */
	public static String formatXML(String xmlString) {
		try {
			SAXReader reader = createReader();
			reader.setEncoding("UTF-8");
			// The text is encoded as UTF-8 and read back with the same charset, so non-ASCII
			// characters survive. On failure, the input is returned behind an error prefix.
			return formatXML(reader.read(new ByteArrayInputStream(xmlString
					.getBytes("UTF-8"))));
		} catch (Exception ex) {
			CBLogger.t(ex);
			return "格式化XML时出错:" + xmlString;
		}
	}

	private static SAXReader createReader() throws SAXException {
		SAXReader reader = new SAXReader();
		reader.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature(
				"http://xml.org/sax/features/external-parameter-entities",
				false);
		reader.setFeature(
				"http://apache.org/xml/features/nonvalidating/load-external-dtd",
				false);
		return reader;
	}

	/**
	 * 格式化XML
	 * 
	 * @param node
	 * @return
	 */
	public static String formatXML(Node node) {

		if (node == null) {
			return "";
		}

		// Sets the owning document's declared encoding to UTF-8, a change that stays on the
		// caller's document.
		if (node.getDocument() != null) {
			node.getDocument().setXMLEncoding("UTF-8");
		}

		StringBuilder result = new StringBuilder();
		OutputFormat format = null;
		XMLWriter writer = null;
		BufferedReader br = null;
		StringWriter sw = null;

		try {

			format = OutputFormat.createPrettyPrint();
			writer = new XMLWriter(format);
			sw = new StringWriter();
			writer.setWriter(sw);
			writer.write(node);
			br = new BufferedReader(new StringReader(sw.toString()));

			for (String line = br.readLine(); line != null; line = br
					.readLine()) {

				// Blank lines from the pretty printer are dropped. E.g. the lines "<a>", "", "
				// <b/>", "</a>" become "<a>\n  <b/>\n</a>".
				if (line.length() > 0) {
					result.append(line).append("\n");
				}

			}

			// Removes the newline appended after the last kept line.
			result.setLength(result.length() - 1);

		} catch (Exception ex) {
			CBLogger.t(ex);
		}
		return result.toString();
	}

	/**
	 * 删除XMLElement中的所有子Element
	 * 
	 * @param root
	 */
	@SuppressWarnings("rawtypes")
	public static void removeElementChildren(Element root) {

		// Only child elements match "*"; text, comments and attributes stay.
		List children = root.selectNodes("*");

		for (Iterator iterator = children.iterator(); iterator.hasNext();) {

			Node node = (Node) iterator.next();
			root.remove(node);

		}
	}

	/**
	 * 计算XML文档的MD5并写入根元素的md5属性
	 * 
	 * @param doc
	 */
	public static void markMd5(Document doc) {

		try {
			Element root = doc.getRootElement();
			if (root != null) {
				// md5 is set to an empty string first, so the hashed text has the same form that
				// checkMd5 rebuilds.
				root.addAttribute("md5", "");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.write(doc.asXML().getBytes("UTF-8"));
				out.close();
				// The serialized text is parsed again and the re-read document is hashed, so the
				// digest is of the document as it reads back from its text.
				root.addAttribute("md5", md5Hex(createReader().read(
						new ByteArrayInputStream(out.toByteArray())).asXML()
						.getBytes("UTF-8")));
			}
		} catch (Exception ex) {
			CBLogger.t(ex);
		}
	}

	/**
	 * 用根元素的md5属性验证XML文档
	 * 
	 * @param doc
	 * @return
	 */
	public static boolean checkMd5(Document doc) {
		try {
			Element root = doc.getRootElement();
			if (root != null) {
				String md5 = root.attributeValue("md5");
				// Blanks md5 while hashing, as markMd5 did, then restores the stored value so the
				// document is left as found.
				root.addAttribute("md5", "");
				String curMd5 = md5Hex(doc.asXML().getBytes("UTF-8"));
				root.addAttribute("md5", md5);
				// A missing md5 attribute yields null here, and the check fails.
				if (curMd5.equals(md5)) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception ex) {
			CBLogger.t(ex);
			return false;
		}
	}

	/**
	 * 用MD5算法摘要
	 * 
	 * @param data
	 * @return
	 */
	private static String md5Hex(byte[] data) {

		final char HEX_CHAR[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
				'9', 'a', 'b', 'c', 'd', 'e', 'f' };

		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(data);
			byte[] bytes = md5.digest();
			char[] chs = new char[32];
			int k = 0;
			// Each of the 16 digest bytes becomes two lowercase hex digits, high nibble first. The
			// mask after the shift drops the sign bits, so byte 0xA3 gives "a" then "3".
			for (int i = 0; i < 16; i++) {
				byte b = bytes[i];
				chs[k++] = HEX_CHAR[b >>> 4 & 0xf];
				chs[k++] = HEX_CHAR[b & 0xf];
			}

			return new String(chs);

		} catch (Exception ex) {
			// On error the message is printed and null is returned.
			System.err.println(ex);
		}
		return null;
	}

	/**
	 * <p>
	 * 交换兩個元素內容
	 * <p>
	 * 
	 * @param e1
	 * @param e2
	 */
	public static void swapElement(Element e1, Element e2) {

		if ((e1 != null) && (e2 != null)) {
			Element copyE1, copyE2;

			// Copies are taken before clearing, because clearContent wipes what is swapped in.
			// Only attributes, text and content move; the element names stay.
			copyE1 = e1.createCopy();
			copyE2 = e2.createCopy();

			// 清內容
			e1.clearContent();
			e2.clearContent();

			// 設置e2給e1
			e1.setAttributes(copyE2.attributes());
			e1.setText(copyE2.getText());
			e1.setContent(copyE2.content());

			// 設置e1內內容給e2
			e2.setAttributes(copyE1.attributes());
			e2.setText(copyE1.getText());
			e2.setContent(copyE1.content());
		}
	}

	/**
	 * <p>
	 * 清除所有属性
	 * <p>
	 * 
	 * @param element
	 */
	public static void clearAttribute(Element element) {
		// Removes index 0 repeatedly until none remain, so no iteration runs over a list that
		// shrinks.
		while (element.attributeCount() > 0) {
			element.remove(element.attribute(0));
		}
	}

	/**
	 * <p>
	 * 清除缺省属性
	 * <p>
	 * 
	 * @param node
	 *            XML节点
	 * @param attName
	 *            缺省属性名字
	 * @param attValue
	 *            缺省属性值（正则表达式）
	 */
	public static void clearDefalutAttribute(Element node, String attName,
			String attValue) {
		// A name starting with "@" is a regex over attribute names, and a null name matches all;
		// any other name is matched exactly. Values must match attValue as a whole string. E.g.
		// "@data-.*" with ".*" removes every attribute whose name starts with "data-".
		if ((attName == null) || attName.startsWith("@")) {
			String name = null;
			if (attName != null)
				name = attName.substring(1);
			// Iterates over an array copy so that attributes can be removed inside the loop.
			for (Object att : node.attributes().toArray()) {
				Attribute attribute = (Attribute) att;
				if (((name == null) || attribute.getName().matches(name))
						&& attribute.getValue().matches(attValue))
					node.remove(attribute);
			}
		} else {
			Attribute attribute = node.attribute(attName);
			if ((attribute != null) && (attribute.getValue().matches(attValue)))
				node.remove(attribute);
		}
	}

	/**
	 * <p>
	 * 映射属性
	 * </p>
	 * 
	 * @param inName
	 *            映射前属性
	 * @param outName
	 *            映射后属性
	 * @param in
	 *            映射前元素
	 * @param out
	 *            映射后元素
	 */
	public static void mapAttribute(String inName, String outName, Element in,
			Element out) {
		if ((in == null) && (out == null))
			return;

		// With both elements, out's outName (inName by default) gets in's value, or loses that
		// attribute when in lacks it.
		if ((in != null) && (out != null)) {
			// 有新元素
			if (outName == null)
				outName = inName;
			String value = in.attributeValue(inName);
			if (value != null)
				out.addAttribute(outName, value);
			else {
				Attribute attribute = out.attribute(outName);
				if (attribute != null)
					out.remove(attribute);
			}
		} else {
			// 只有一个元素
			if (in == null)
				in = out;
			// With one element, the attribute is renamed in place when both names are given and
			// differ. E.g. mapAttribute("a","b",null,e) with a="1" leaves b="1" and no a.
			if ((outName != null) && (inName != null)
					&& (!outName.equals(inName))) {
				Attribute attribute = in.attribute(inName);
				if (attribute != null) {
					attribute.detach();
					in.addAttribute(outName, attribute.getValue());
				}

			}
		}

	}

}
