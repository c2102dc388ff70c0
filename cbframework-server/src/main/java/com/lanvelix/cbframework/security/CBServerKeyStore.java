/*
 * Builds three lookup tables from an XML key configuration under the web root: private keys,
 * public keys and raw encryption key bytes. Each table is keyed by the entry's id attribute, and
 * the single enum instance fills them once. The constructor walks six kinds of section in a fixed
 * order: Java keystores, Base64 RSA key files, SM2 key files, X.509 certificates, literal strings
 * and license-derived keys. An id repeated in a later section replaces the earlier entry. Any
 * exception is printed and ends loading, leaving whatever was already stored. The getters only
 * read these maps and return null for an unknown id.
 */
package com.lanvelix.cbframework.security;

import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.common.util.CBConverter;
import com.lanvelix.cbframework.common.util.CBFileOperator;
import com.lanvelix.cbframework.common.util.CBHash;
import com.lanvelix.cbframework.common.util.CBLicenseUtil;
import com.lanvelix.cbframework.common.util.CBStreamOperator;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Implement method interface to obtain keystore object
 */
public enum CBServerKeyStore implements CBKeyStore {
	INSTANCE;
	/**
	 * Holds the raw bytes from string and license entries, keyed by id.
	 */
	private Map<String, byte[]> encryptKeyMap = new HashMap<String, byte[]>();
	/**
	 * Values are typed Object because SM2 entries are stored as plain strings while the other
	 * sections store RSA key objects.
	 */
	private Map<String, Object> publicKeyMap = new HashMap<String, Object>();
	private Map<String, Object> privateKeyMap = new HashMap<String, Object>();

	CBServerKeyStore() {
		FileInputStream fis = null;
		try {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			fis = new FileInputStream(CBFramework.WEBROOT
					+ "WEB-INF/cbframework/keyConfig.xml");
			Document doc = reader.read(fis);
			Element root = doc.getRootElement();
			List<Element> listElement = root.selectNodes("keystore");
			for (Element element : listElement) {
				// Only children that carry both id and alias are picked, and a keystore with none
				// is skipped before its file is opened.
				List<Element> list = element
						.selectNodes("privatekey[@id and @alias]|publickey[@id and @alias]");
				if (list.size() == 0) {
					continue;
				}
				// This path, like every path attribute below, is relative to the web root.
				FileInputStream in = new FileInputStream(CBFramework.WEBROOT
						+ element.attributeValue("path"));
				String pwd = element.attributeValue("pwd");
				KeyStore ks = KeyStore.getInstance(element
						.attributeValue("type"));
				try {
					// The stream is closed even when loading fails, for example on a wrong
					// password, but the failure still ends the whole constructor.
					ks.load(in, pwd.toCharArray());
				} finally {
					CBStreamOperator.close(in);
				}
				for (Element el : list) {
					String alias = el.attributeValue("alias");
					String id = el.attributeValue("id");
					if ("privatekey".equals(el.getName())) {
						// A private key uses its own pwd attribute when present and the keystore
						// password otherwise. The cast requires the stored key to be RSA.
						privateKeyMap
								.put(id,
										(RSAPrivateKey) ks
												.getKey(alias, el.attributeValue("pwd",pwd).toCharArray()));
					} else if("publickey".equals(el.getName())){
						// The public key comes from the certificate stored under the alias.
						publicKeyMap.put(id,
								(RSAPublicKey) ks.getCertificate(alias)
										.getPublicKey());
					}
				}
			}
			listElement = root.selectNodes("file[@type='Base64']");
			for (Element element : listElement) {
				// Lines of the file are joined with no separator, then Base64-decoded: a private key
				// as a PKCS#8 spec, a public key as an X.509 spec.
				List<Element> list = element
						.selectNodes("privatekey[@id and @path]|publickey[@id and @path]");
				if (list.size() == 0) {
					continue;
				}
				for (Element el : list) {
					String path = CBFramework.WEBROOT + el.attributeValue("path");
					String id = el.attributeValue("id");
					FileReader fr = new FileReader(path);
					BufferedReader br = new BufferedReader(fr);
					String str;
					StringBuilder sb = new StringBuilder();
					while((str = br.readLine()) !=null){
						sb.append(str);
					}          
					br.close();
					String key = sb.toString();
					KeyFactory keyFac = KeyFactory.getInstance("RSA");
					PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(CBConverter.base64ToBytes(key));
					if ("privatekey".equals(el.getName())) {
						RSAPrivateKey privateKey = (RSAPrivateKey) keyFac.generatePrivate(keySpec);
						privateKeyMap.put(id, privateKey);
					} else if("publickey".equals(el.getName())){
						// a public key is an X.509 SubjectPublicKeyInfo, not a PKCS#8 key
						RSAPublicKey publicKey = (RSAPublicKey) keyFac.generatePublic(
								new X509EncodedKeySpec(keySpec.getEncoded()));
						publicKeyMap.put(id, publicKey);
					}
				}
			}
			listElement = root.selectNodes("file[@type='SM2']");
			for (Element element : listElement) {
				List<Element> list = element
						.selectNodes("privatekey[@id and @path]|publickey[@id and @path]");
				if (list.size() == 0) {
					continue;
				}
				for (Element el : list) {
					String path = el.attributeValue("path");
					String id = el.attributeValue("id");
					// SM2 key files are not parsed. Their bytes become a String in the platform
					// default charset and are stored as is, so the getters return a String for
					// these ids.
					String key = new String(CBFileOperator.getFileContent(CBFramework.WEBROOT + path));
					if ("privatekey".equals(el.getName())) {
						privateKeyMap.put(id, key);
					} else if("publickey".equals(el.getName())){
						publicKeyMap.put(id, key);
					}
				}
			}
			listElement = root.selectNodes("file[@type='X.509']");
			for (Element element : listElement) {
				List<Element> list = element
						.selectNodes("cert[@id and @path]");
				if (list.size() == 0) {
					continue;
				}
				for (Element el : list) {
					String path = CBFramework.WEBROOT + el.attributeValue("path");
					String id = el.attributeValue("id");
					CertificateFactory certFac = CertificateFactory.getInstance("X.509");
					FileInputStream in = new FileInputStream(path);
					Certificate cert = certFac.generateCertificate(in);
					CBStreamOperator.close(in);
					// A certificate whose key is not RSA makes this cast throw, which stops all
					// further loading.
					RSAPublicKey publicKey = (RSAPublicKey)cert.getPublicKey();
					publicKeyMap.put(id, publicKey);
				}
			}
			listElement = root.selectNodes("string");
			for (Element element : listElement) {
				List<Element> list = element
						.selectNodes("encryptkey[@id and @value]");
				if (list.size() == 0) {
					continue;
				}
				for (Element el : list) {
					// The value text is stored as its UTF-8 bytes, so the value abc becomes three
					// bytes.
					encryptKeyMap.put(el.attributeValue("id"),
							el.attributeValue("value").getBytes("UTF8"));
				}
			}
			listElement = root.selectNodes("license");
			for (Element element : listElement) {
			
				List<Element> list = element
						.selectNodes("encryptkey[@id and @value]");
				// The license file is hashed before the empty-list check, so it is read, and must
				// exist, even when the section names no keys.
				byte[] fileHash = CBHash
						.getHashByBytes(
								2,
								CBFileOperator
										.getFileContent(CBFramework.WEBROOT
												+ element
														.attributeValue("path")));
				if (list.size() == 0) {
					continue;
				}
				for (Element el : list) {
					String keyName = el.attributeValue("value");
					// Every key in this section is derived from the same file hash combined with
					// the entry's own value text.
					encryptKeyMap.put(el.attributeValue("id"),
							CBLicenseUtil.getKey(fileHash, keyName));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			CBStreamOperator.close(fis);
		}
	}

	@Override
	public Object getPublicKey(String key) {
		return publicKeyMap.get(key);
	}

	@Override
	public Object getPrivateKey(String key) {
		return privateKeyMap.get(key);
	}

	@Override
	public byte[] getEncryptKey(String key) {

		return encryptKeyMap.get(key);
	}

	@Override
	public Object getPublicKey() {
		// Reads the entry stored under the fixed id CBFrameworkPublicKey.
		return getPublicKey("CBFrameworkPublicKey");
	}

	@Override
	public Object getPrivateKey() {
		// Reads the entry stored under the fixed id CBFrameworkPrivateKey.
		return getPrivateKey("CBFrameworkPrivateKey");
	}

	@Override
	public byte[] getEncryptKey() {
		return getEncryptKey(null);
	}
}
