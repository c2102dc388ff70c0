/*
 * Holds an XML document loaded from a stream or a file as a dom4j document, optionally checked
 * against a keyed hash stored in the root attribute _inner_dom_hash. Construction parses the input
 * and detaches its root. When a key is given, it verifies the stored hash and drops the root if
 * the hash doesn't match. The read-only flag is set by the stream constructors and chosen by the
 * file ones, and it makes store, delete, setContent and the remove overrides do nothing. store
 * rewrites the hash, or strips it when no key is set, before saving the serialized text under the
 * file name.
 */
package com.lanvelix.cbframework.common.util;

import com.lanvelix.cbframework.log.CBLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Comment;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.dom.DOMAttribute;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultDocument;
import org.xml.sax.SAXException;

public class CBXMLFile extends DefaultDocument {

	/**
	 * Used to take the hash attribute off the root before hashing, and when storing without a key.
	 */
	private static final Attribute hashAttribute = new DOMAttribute(
			new QName("_inner_dom_hash"));

	private String fileName;

	/**
	 * Set to true by the stream constructor; the file constructors overwrite it afterwards with
	 * their own choice.
	 */
	private boolean readOnly;

	/**
	 * True when no key was given at load, or when the stored hash matched.
	 */
	private boolean hashVerified;

	/**
	 * Appended to the serialized text before hashing. When null, store strips the hash attribute
	 * instead of writing one.
	 */
	private byte[] hashKey;

	public CBXMLFile(InputStream inputStream) {
		this(inputStream, null, null);
	}

	public CBXMLFile(InputStream inputStream, byte[] hashKey) {
		this(inputStream, null, hashKey);
	}

	public CBXMLFile(InputStream inputStream, String encoding, byte[] hashKey) {

		super(loadRootElement(inputStream));
		// encoding must be set before verifyHash runs, because computeHash picks the charset from
		// it.
		this.encoding = encoding;
		hashVerified = hashKey == null || verifyHash(hashKey);

		if (!hashVerified) {

			// A failed check leaves the document with no root element.
			setRootElement(null);

		}

		this.readOnly = true;
		this.hashKey = hashKey;
	}

	public CBXMLFile(String fileName) {
		this(fileName, true, null, null);
	}

	public CBXMLFile(String fileName, byte[] hashKey) {
		this(fileName, true, null, hashKey);
	}

	public CBXMLFile(String fileName, String encoding, byte[] hashKey) {
		this(fileName, true, encoding, hashKey);
	}

	public CBXMLFile(String fileName, boolean readOnly, byte[] hashKey) {
		this(fileName, readOnly, null, hashKey);

	}

	public CBXMLFile(String fileName, boolean readOnly) {
		this(fileName, readOnly, null, null);
	}

	public CBXMLFile(String fileName, boolean readOnly, String encoding,
			byte[] hashKey) {
		this(CBFileOperator.getFileStream(fileName), encoding, hashKey);
		// Only this path knows a file name; documents built from a stream stay read-only, so store
		// returns before saving them.
		this.fileName = fileName;
		this.readOnly = readOnly;
	}

	/**
	 * Returns null for a null stream or any parse error, and the stream is closed in every case.
	 * The root is detached from its parsed document so that it can become this document's root.
	 */
	private static Element loadRootElement(InputStream inputStream) {

		Element rootElement = null;
		Document document = null;

		if (inputStream != null) {

			try {

				document = createReader().read(inputStream);
				rootElement = document.getRootElement();

				rootElement.detach();

			} catch (Exception ex) {
				CBLogger.t(ex);
			} finally {
				CBStreamOperator.close(inputStream);
			}

		}
		return rootElement;
	}

	private static SAXReader createReader() throws SAXException {
		// External general and parameter entities and external DTDs are not loaded while parsing.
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

	public boolean isPass() {
		// False only when a key is currently set and load-time verification failed. A key set
		// later through setDomHashKey on a document loaded without one leaves this true, because
		// hashVerified was already true.
		return !(hashKey != null && !hashVerified);
	}

	public void setDomHashKey(byte[] hashKey) {
		// Affects later store and isPass calls only; the document is not verified again.
		this.hashKey = hashKey;
	}

	public void store() {

		if (readOnly) {
			CBLogger.d("Can't store in read only mode!");
			return;
		}

		try {
			if (hashKey != null) {
				storeHash(hashKey);
			} else {

				// Without a key, any old hash is stripped, so the saved file carries none.
				Element rootElement = getRootElement();
				if (rootElement != null) {
					rootElement.remove(hashAttribute);
				}
			}

			// Saves the serialized text, hash attribute included, using the document's encoding.
			CBFileOperator.saveToFileByString(fileName, asXML(), encoding);
		} catch (Exception ex) {
			CBLogger.t(ex);
		}
	}

	public boolean delete() {
		if (readOnly) {
			return false;
		}
		// Returns File.delete's result and leaves the in-memory document unchanged.
		return new File(fileName).delete();
	}

	@Override
	public void setContent(List content) {
		// Read-only documents silently ignore content replacement and every remove overload.
		if (readOnly) {
			return;
		}
		super.setContent(content);
	}

	@Override
	public boolean remove(Comment comment) {
		if (readOnly) {
			return false;
		}
		return super.remove(comment);
	}

	@Override
	public boolean remove(Element element) {
		if (readOnly) {
			return false;
		}
		return super.remove(element);
	}

	@Override
	public boolean remove(Node node) {
		if (readOnly) {
			return false;
		}
		return super.remove(node);
	}

	/**
	 * Hashes the serialized document bytes followed by the key and returns hex text, or null on
	 * any error. With no encoding set, the platform default charset is used.
	 */
	private String computeHash(byte hashKey[]) {

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			if (encoding == null) {
				os.write(asXML().getBytes());
			} else {
				os.write(asXML().getBytes(encoding));
			}

			if (hashKey != null) {
				os.write(hashKey);
			}

			return CBConverter.bytesToHex(CBHash.getHashByBytes(2, os.toByteArray()));
		} catch (Exception ex) {

			CBLogger.t(ex);
			return null;
		} finally {
			CBStreamOperator.close(os);
		}
	}

	/**
	 * Reads the stored hash and removes it, then recomputes over the document without it. Returns
	 * false when there is no root, no stored hash, or a null computed hash. Case is ignored, so
	 * upper- or lower-case hex both match.
	 */
	private boolean verifyHash(byte hashKey[]) {
		Element rootElement = getRootElement();
		if (rootElement != null) {
			String oldHash = rootElement.attributeValue("_inner_dom_hash",
					null);

			rootElement.remove(hashAttribute);
			if (oldHash != null) {
				String currentHash = computeHash(hashKey);
				return oldHash.equalsIgnoreCase(currentHash);
			}
		}
		return false;

	}

	/**
	 * Removes the old hash first, so the new digest covers the same text that verifyHash later
	 * rebuilds. The new hash is added only if hashing succeeded.
	 */
	private void storeHash(byte hashKey[]) {

		Element rootElement = getRootElement();
		if (rootElement != null) {
			rootElement.remove(hashAttribute);

			String currentHash = computeHash(hashKey);

			if (currentHash != null) {
				rootElement.addAttribute("_inner_dom_hash", currentHash);
			}

		}
	}

}
