/*
 * Keeps the encrypted business.xml manifest in memory and answers lookups on its item elements,
 * keyed by a normalized "html|path" url and carrying version and pipe-separated update attributes.
 * initialization() loads the file with a key from CBClientKeyStore, falls back to a backup copy
 * with a hashed name when loading fails, and refreshes that backup after a good load. The static
 * accessors read or change INSTANCE.manifest and rootElement, so initialization() must succeed
 * first. Edits stay in memory until storeManifest() writes them.
 */
package com.lanvelix.cbframework.menu;

import com.lanvelix.cbframework.CBConstant;
import com.lanvelix.cbframework.common.exception.CBInitializationException;
import com.lanvelix.cbframework.common.menu.CBMenuConst;
import com.lanvelix.cbframework.common.util.CBFileOperator;
import com.lanvelix.cbframework.common.util.CBXMLFile;
import com.lanvelix.cbframework.log.CBLogger;
import com.lanvelix.cbframework.security.CBClientKeyStore;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.dom.DOMElement;

public enum CBBusinessManger implements CBMenuConst {
	INSTANCE;
	
	private CBXMLFile				manifest;
	private Element					rootElement;
	/**
	 * XPath substring counts from 1, so this selects items whose update value has 'i' as its third
	 * character, as in "0|i|...".
	 */
	private final String			updatingItemsXPath	= String.format("//%s[substring(@%s,3,1)='%s']", "item", "update",
																"i");
	
	public static void initialization() throws CBInitializationException {
		byte[] businessKey = CBClientKeyStore.INSTANCE.getEncryptKey("business.xml");
		File business = new File(CBConstant.PATH_RELEASE + "business.xml");
		File businessBackup = new File(CBConstant.PATH_RELEASE + CBClientKeyStore.makeHashString(business.getAbsolutePath(),
																		"business.xml".getBytes()));
		
		// Trace: attempt 0 loads the file as it is. On failure, attempt 1 copies the backup over
		// it and loads again; if the copy throws, attempt jumps to 2 in the same pass. Attempt 2
		// loads without copying, and attempt 3 throws, so the file is loaded at most three times.
		int maxAttempt = 2;
		int attempt = 0;
		while (true) {
			if (attempt == 1) {
				// restore the manifest from its backup before the second load
				try {
					CBFileOperator.copyFile(businessBackup, business);
				} catch (IOException e) {
					attempt++;
				}
			}
			
			if (attempt > maxAttempt) {
				throw new CBInitializationException(INSTANCE.getClass().getName() + "初始化失败!");
			}
			
			if (INSTANCE.loadManifest(businessKey)) {
				// A load right after a restore skips the backup step, since the file was just
				// copied from the backup.
				if (attempt != 1) {
					try {
						CBFileOperator.copyFile(business, businessBackup);
					} catch (IOException e) {
						CBLogger.d("备份配置文件失败: " + e.getMessage());
					}
				}
				
				return;
			}
			
			attempt++;
		}
	}
	
	@SuppressWarnings("unchecked")
	private boolean loadManifest(byte[] businessKey) {
		// A new CBXMLFile is built on each call, so a failed load still replaces manifest, while
		// rootElement keeps its earlier value.
		manifest = new CBXMLFile(CBConstant.PATH_RELEASE + "business.xml", false, businessKey);
		if (manifest.isPass()) {
			String[] updateParams;
			// Every item whose update state is 'i' when the file loads is rewritten with state
			// 'r'. A value of another form than four fields is left as it is.
			for (Element businessNode : (List<Element>) manifest.selectNodes(updatingItemsXPath)) {
				updateParams = parseUpdateParams(businessNode.attributeValue("update"));
				if (updateParams == null) {
					continue;
				}
				updateParams[INDEX_UPDATE_STATE] = "r";
				
				businessNode.addAttribute("update", makeUpdateString(updateParams));
			}
			
			rootElement = manifest.getRootElement();
			
			return true;
		} else {
			return false;
		}
	}
	
	public static String[] getUpdateParams(String uniformUrl) {
		String[] updateParams = null;
		
		Element businessEntity = getBusinessInfo(uniformUrl);
		if (businessEntity != null) {
			updateParams = parseUpdateParams(businessEntity.attributeValue("update", null));
		}
		
		return updateParams;
	}
	
	private static String[] parseUpdateParams(String updateStr) {
		String[] updateParams = null;
		
		if (updateStr != null) {
			// String.split drops trailing empty strings, so "a|b||" yields fewer fields and is
			// rejected like any other wrong count or a null input.
			updateParams = updateStr.split("\\|");
			if (updateParams.length != INDEXCOUNT_UPDATE) {
				updateParams = null;
			}
		}
		
		return updateParams;
	}
	
	public static String makeUpdateString(String[] updateParams) {
		String updateString = null;
		
		// Expects a non-null array; a wrong length gives null. Each field gets a trailing '|' and
		// the last bar is cut, leaving single bars between fields.
		if (updateParams.length == INDEXCOUNT_UPDATE) {
			StringBuilder updateBuilder = new StringBuilder();
			for (int i = 0; i < INDEXCOUNT_UPDATE; i++) {
				updateBuilder.append(updateParams[i]).append("|");
			}
			updateBuilder.setLength(updateBuilder.length() - 1);
			
			updateString = updateBuilder.toString();
		}
		
		return updateString;
	}

	public static Element getBusinessInfo(String uniformUrl) {
		// Because of normalization, "html|/a/b.html?x=1" and "/a/b.html" both find the item whose
		// url is "html|/a/b.html".
		String businessUrl = getUniformUrl(uniformUrl, "html", true);
		return (Element) INSTANCE.manifest.selectSingleNode(String.format("//%s[@%s='%s']", "item", "url",
																			businessUrl));
	}
	
	public static String getBusinessVersion(String businessUrl) {
		Element businessEntity = getBusinessInfo(businessUrl);
		
		String version = null;
		if (businessEntity != null) {
			version = businessEntity.attributeValue("version", null);
		}
		
		return version;
	}
	
	public static void setBusinessVersion(String uniformUrl, String version) {
		Element businessEntity = getBusinessInfo(uniformUrl);
		// A missing item is created with the normalized url and appended under the root, so a
		// later lookup with the same url finds it.
		if (businessEntity == null) {
			businessEntity = new DOMElement("item");
			businessEntity.addAttribute("url", getUniformUrl(uniformUrl, "html", true));
			
			INSTANCE.rootElement.add(businessEntity);
		}
		
		businessEntity.addAttribute("version", version);
	}
	
	/**
	 * With prefix "html", "html|/a/b.html?x=1" becomes "html|/a/b.html". A different prefix, or
	 * an unparsable URI, returns null. A value without exactly one '|' is parsed whole.
	 */
	public static String getUniformUrl(String url, String urlPrefix, boolean isQualifiedUrl) {
		String uniformUrl = null;
		
		if (url != null) {
			uniformUrl = url.trim();
			
			String urlParts[] = uniformUrl.split("\\|");
			if (urlParts.length == 2 && urlPrefix != null) {
				if (urlPrefix.equals(urlParts[0])) {
					uniformUrl = urlParts[1];
				} else {
					return null;
				}
			}
			
			try {
				URI uri = new URI(uniformUrl);
				
				// When not qualified, only the URI path is returned; query and fragment are
				// dropped in every case.
				if (urlPrefix != null && isQualifiedUrl) {
					uniformUrl = urlPrefix + "|" + uri.getPath();
				} else {
					uniformUrl = uri.getPath();
				}
			} catch (URISyntaxException e) {
				CBLogger.t(e);
				
				uniformUrl = null;
			}
		}
		
		return uniformUrl;
	}
	
	public static void setUpdateParams(String uniformUrl, int updateParamIndex, String updateParamValue) {
		Element businessEntity = getBusinessInfo(uniformUrl);
		
		// Nothing changes when the item is missing or its update value does not split into the
		// expected field count. updateParamIndex must be below INDEXCOUNT_UPDATE, or the
		// assignment throws.
		String[] updateParams = businessEntity != null
				? parseUpdateParams(businessEntity.attributeValue("update", null)) : null;
		if (businessEntity != null && updateParams != null) {
			updateParams[updateParamIndex] = updateParamValue;
			
			businessEntity.addAttribute("update", makeUpdateString(updateParams));
		}
	}
	
	public static void setUpdateParams(String uniformUrl, String[] updateParams) {
		Element businessEntity = getBusinessInfo(uniformUrl);
		
		// A null array leaves the manifest untouched. Otherwise the item is created if needed and
		// its whole update value is replaced.
		if (updateParams != null) {
			if (businessEntity == null) {
				businessEntity = new DOMElement("item");
				businessEntity.addAttribute("url", getUniformUrl(uniformUrl, "html", true));
				
				INSTANCE.rootElement.add(businessEntity);
			}
			
			businessEntity.addAttribute("update", makeUpdateString(updateParams));
		}
	}
	
	public static boolean hasUpdatingBusiness() {
		// Uses the same XPath as loadManifest, so it is true only while some item still has 'i' as
		// the third character of its update value.
		if (INSTANCE.manifest.selectSingleNode(INSTANCE.updatingItemsXPath) != null) {
			return true;
		} else {
			return false;
		}
	}

	public static void storeManifest() {
		// Does nothing until a manifest object exists.
		if (INSTANCE.manifest != null) {
			INSTANCE.manifest.store();
		}
	}
}
