/*
 * Holds the decrypted menu XML as one in-memory dom4j document, loads it at startup with a
 * fallback to a backup copy, and applies server data to menu elements. initialization drives
 * loadMenu, restores the backup when the first load fails, and refreshes the backup after a good
 * load. refreshMenus and refreshMenus2 find menu elements by id, change them, set the
 * "_inner_mark_change" attribute through markChange, then call notifyChange. notifyChange folds
 * repeated calls into one delayed post of changeNotifier on the main looper, which strips the
 * marks and raises EVENT_MENUDATACHANGE. storeMenu writes a copy of the live tree back to the menu
 * file.
 */
package com.lanvelix.cbframework.menu;

import android.os.Handler;
import android.os.Looper;

import com.lanvelix.cbframework.CBConstant;
import com.lanvelix.cbframework.common.exception.CBInitializationException;
import com.lanvelix.cbframework.common.menu.CBMenuConst;
import com.lanvelix.cbframework.common.util.CBFileOperator;
import com.lanvelix.cbframework.common.util.CBVersionCodeUtil;
import com.lanvelix.cbframework.common.util.CBXMLFile;
import com.lanvelix.cbframework.log.CBLogger;
import com.lanvelix.cbframework.messagecenter.CBMessageCenter;
import com.lanvelix.cbframework.security.CBClientKeyStore;
import com.lanvelix.cbframework.templatemanager.CBTemplateManager;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.dom.DOMAttribute;
import org.dom4j.dom.DOMDocument;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Menu管理器<br>
 * 负责菜单的初始化加载，控制菜单动作，并在菜单更新时通知菜单的变更
 */
public enum CBMenuManager implements CBMenuConst {
	/**
	 * Enum singleton: every field lives on INSTANCE, and the static methods reach state only
	 * through it.
	 */
	INSTANCE;

	/**
	 * Attribute objects carrying the two marker names; they are never attached to a node and serve
	 * only as arguments to Element.remove.
	 */
	private final static Attribute updateMarkAttr;
	private final static Attribute changeMarkAttr;
	
	/**
	 * Bound to the main looper, so a delayed notification runs on the UI thread whatever thread
	 * called notifyChange.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	
	private CBXMLFile menuFile;
	private Document menuDocument =  new DOMDocument();
	private List<CBMenuAttrHandler> attrHandlers = new CopyOnWriteArrayList<CBMenuAttrHandler>(); 
	/**
	 * changed is set by notifyChange; notifyScheduled stops a second post while one is still
	 * pending.
	 */
	private boolean changed, notifyScheduled;
	
	private Runnable changeNotifier = new Runnable() {
		@Override
		public void run() {
			// A mark on the root means the document as a whole changed: only the root mark is
			// removed and the event carries null. Otherwise the event carries the list of marked
			// menu elements.
			if(changed) {
				if("true".equalsIgnoreCase(menuDocument.getRootElement().attributeValue("_inner_mark_change"))) {
					menuDocument.getRootElement().remove(changeMarkAttr);
					CBMessageCenter.riseFrameworkEvent(CBMessageCenter.EVENT_MENUDATACHANGE, null);
				} else {
					List<?> changeMarks = menuDocument.selectNodes(String.format("//%s[@%s='true']", "menu", "_inner_mark_change"));
					if(changeMarks.size() > 0) {
						changed = false;
						for (@SuppressWarnings("unchecked") Iterator<Element> i = (Iterator<Element>) changeMarks.iterator(); i.hasNext();) {
							(i.next()).remove(changeMarkAttr);
						}
						// The listeners receive the same elements whose marks were just removed.
						CBMessageCenter.riseFrameworkEvent(CBMessageCenter.EVENT_MENUDATACHANGE, changeMarks);
					}
				}
			}
			// Cleared on every run so the next notifyChange can post again.
			notifyScheduled = false;
		}
	};

	public static void initialization() throws CBInitializationException {
		// 加载
		byte[] keyBytes = CBClientKeyStore.INSTANCE.getEncryptKey("menu.xml");
		
		File menuFile = new File(new StringBuilder(CBConstant.PATH_RELEASE).append("menu.xml").toString());
		// The backup sits in the same directory under a name hashed from the main file's absolute
		// path.
		File backupFile = new File(new StringBuilder(CBConstant.PATH_RELEASE).append(CBClientKeyStore.makeHashString(menuFile.getAbsolutePath(), "menu.xml".getBytes())).toString());
		// 首次加载失败时用备份文件恢复
		int state = 0, maxState = 2;
		
		// Trace: state 0 loads the file. On failure, state 1 copies the backup over it and loads
		// again. If that copy throws, state becomes 2 and the load is still tried. A further
		// failure pushes state past 2 and throws, so at most three loads happen.
		do {
			switch (state) {
			case 1:
				try {
					// 恢复备份文件
					CBFileOperator.copyFile(backupFile, menuFile);
				} catch (IOException e) {
					++state;
				}
				break;
			}
			if(state > maxState)
				throw new CBInitializationException(INSTANCE.getClass().getName() + "初始化失败!");
			if(INSTANCE.loadMenu(keyBytes))
				break;
			++state;
		} while (true);
		
		// State 1 means the file was just restored from the backup, so copying it back is skipped.
		// After a load at state 0 or 2, the loaded file replaces the backup.
		if(state != 1) {
			try {
				CBFileOperator.copyFile(menuFile, backupFile);
			} catch (IOException e) {
				CBLogger.d("备份配置文件失败: " + e.getMessage());
			}
		}
	}
	
	/**
	 * The CBXMLFile is kept in menuFile because storeMenu writes through it later.
	 */
	private boolean loadMenu(byte[] key) {
		// 读入菜单解密
		menuFile = new CBXMLFile(new StringBuilder(CBConstant.PATH_RELEASE).append("menu.xml").toString(), false, key);
		if(INSTANCE.menuFile.isPass()) {
			// 取根作为menu文档
			Element root = INSTANCE.menuFile.getRootElement();
			// A dom4j node can have only one parent, so the root is detached from the file's
			// document before it becomes the root of menuDocument.
			root.detach();
			INSTANCE.menuDocument.setRootElement(root);
			CBMessageCenter.riseFrameworkEvent(CBMessageCenter.EVENT_MENUREADY, root);
			
			return true;
		}
		return false;
	}
	
	/**
	 * Only the "version" key is handled here, and a true result from the marker sets a change
	 * mark.
	 */
	private void markVersion(Element root, String menuId, JSONObject json) {
		if(root != null && menuId != null && json != null) {
			// The element is found by XPath //menu[@id='menuId'] anywhere in the tree.
			Element e = (Element) root.selectSingleNode(String.format("//%s[@%s='%s']", "menu", "id", menuId));
			if(e != null) {
				CBMenuVersionHandler versionHandler = new CBMenuVersionHandler();
				for(Iterator<?> i = json.keys(); i.hasNext();) {
					String key = (String) i.next();
					if("version".equals(key) && versionHandler.mark(e, json, key))
						markChange(e);
				}
			}
		}
	}
	
	/**
	 * For each key, registered CBMenuMarker handlers that match decide the change. Keys no marker
	 * claims are written as attributes when the value is a String, Integer, Long or Double; other
	 * types such as nested objects, arrays and Boolean are ignored. Example:
	 * {"id":"m1","title":"B"} on an element with title="A" rewrites title and marks it, while "id"
	 * equals the stored value and is skipped.
	 */
	private void applyAttributes(Element root, String menuId, JSONObject json) {
		if(root != null && menuId != null && json != null) {
			Element e = (Element) root.selectSingleNode(String.format("//%s[@%s='%s']", "menu", "id", menuId));
			if(e != null) {
				for(Iterator<?> i = json.keys(); i.hasNext();) {
					// 遍历键值设置属性
					String key = (String) i.next();
					Object value = json.opt(key);
					// 是否已被标记处理器处理过
					boolean handledByMarker = false;
					// Every matching marker runs, not only the first, and each true result marks
					// the element.
					for (int j = 0, listSize = attrHandlers.size(); j < listSize; ++j) {
						CBMenuAttrHandler handler = attrHandlers.get(j);
						if(handler.matches(key) && handler instanceof CBMenuMarker) {
							handledByMarker = true;
							if(((CBMenuMarker)handler).mark(e, json, key)) {
								markChange(e);
							}
						}
					}
					// A handler that matches but is not a CBMenuMarker does not stop the plain
					// attribute write.
					if(!handledByMarker && (value instanceof String || value instanceof Integer || value instanceof Long || value instanceof Double)) {
						String oldValue = e.attributeValue(key), newValue = value + "";
						if(oldValue != null && oldValue.equals(newValue))
							continue;
						e.addAttribute(key, newValue);
						markChange(e);
					}
				}
			}
		}
	}

	/**
	 * 由更新后台数据触发，处理特定属性
	 * @param value 命令JSONArray或者JSONObject
	 * @return 菜单根节点，参数类型不符时返回null
	 */
	public static Element refreshMenus(Object value) {
		// Accepts either an object keyed by menu id or an array of objects with an "id" field.
		// notifyChange runs for both shapes even when nothing was marked; the notifier then raises
		// no event.
		Element root = INSTANCE.menuDocument.getRootElement();
		if (value instanceof JSONObject) {
			JSONObject menusById = (JSONObject) value;
			for (Iterator<?> i = menusById.keys(); i.hasNext();) {
				String menuId = (String) i.next();
				INSTANCE.markVersion(root, menuId, menusById.optJSONObject(menuId));
			}
		} else if (value instanceof JSONArray) {
			JSONArray menuList = (JSONArray) value;
			for (int i = 0, size = menuList.length(); i < size; ++i) {
				JSONObject menuJson = menuList.optJSONObject(i);
				if(menuJson != null) {
					// An entry without "id" yields null, and markVersion then does nothing.
					String menuId = menuJson.optString("id", null);
					INSTANCE.markVersion(root, menuId, menuJson);
				}
			}
		} else
			return null;
		
		notifyChange();
		
		return root;
	}
	
	/**
	 * Takes the same input shapes as refreshMenus but goes through applyAttributes, so all scalar
	 * keys and registered handlers apply, not just "version".
	 */
	public static Element refreshMenus2(Object value) {
		Element root = INSTANCE.menuDocument.getRootElement();
		if (value instanceof JSONObject) {
			JSONObject menusById = (JSONObject) value;
			for (Iterator<?> i = menusById.keys(); i.hasNext();) {
				String menuId = (String) i.next();
				INSTANCE.applyAttributes(root, menuId, menusById.optJSONObject(menuId));
			}
		} else if (value instanceof JSONArray) {
			JSONArray menuList = (JSONArray) value;
				for (int i = 0, size = menuList.length(); i < size; ++i) {
					JSONObject menuJson = menuList.optJSONObject(i);
					if(menuJson != null) {
						String menuId = menuJson.optString("id", null);
						INSTANCE.applyAttributes(root, menuId, menuJson);
					}
				}
		} else
			return null;
		
		notifyChange();
		
		return root;
	}
	
	public void addMenuAttrHandler(CBMenuAttrHandler handler) {
		addMenuAttrHandler(INSTANCE.attrHandlers.size(), handler);
	}
	
	public void addMenuAttrHandler(int location, CBMenuAttrHandler handler) {
		// The index must be between 0 and size inclusive, and a handler already in the list is
		// dropped silently. Because of this, insertBefore with an unknown target (index -1) is
		// rejected, while insertAfter with an unknown target gets -1+1 = 0 and inserts at the
		// front.
		if(location > -1 && location<INSTANCE.attrHandlers.size()+1 && !INSTANCE.attrHandlers.contains(handler))
			INSTANCE.attrHandlers.add(location, handler);
	}
	
	public void insertMenuAttrHandlerBefore(CBMenuAttrHandler target, CBMenuAttrHandler handler) {
		addMenuAttrHandler(INSTANCE.attrHandlers.indexOf(target), handler);
	}
	
	public void insertMenuAttrHandlerAfter(CBMenuAttrHandler target, CBMenuAttrHandler handler) {
		addMenuAttrHandler(INSTANCE.attrHandlers.indexOf(target)+1, handler);
	}

	public static void markVisit(Element e) {
		if(e != null)
			e.addAttribute("visit", CBVersionCodeUtil.getVersionString(System.currentTimeMillis()));
	}

	public static boolean isVisited(Element e) {
		if(e != null) {
			String visit = e.attributeValue("visit", "0");
			// A missing "visit" reads as "0", and a missing "lastUpdate" defaults to the visit
			// value, so the compare gives 0 and an element with no lastUpdate counts as visited.
			if(CBVersionCodeUtil.compareVersionCode(visit, e.attributeValue("lastUpdate", visit)) >= 0) {
				return true;
			}
		} else
			return true;
		
		return false;
	}
	
	public static void markChange(Element e) {
		markChange(e, false, false);
	}

	public static void markChange(Element e, boolean force) {
		markChange(e, force, false);
	}

	/**
	 * 标记属性或元素改变
	 * @param e 任何需要的元素，CBMenuManager.getRootMenu()标记文档本身是否改变
	 * @param force 是否强制发送菜单变更事件，最终执行CBMenuManager.notifyChange
	 * @param notifyNowIfForced 强制发送时，立即即时发送，CBMenuManager.notifyChange(boolean)
	 */
	public static void markChange(Element e, boolean force, boolean notifyNowIfForced) {
		// Without force only the mark is set, and the event waits for the next notifyChange.
		if(e != null)
			e.addAttribute("_inner_mark_change", "true");
		
		if(force)
			notifyChange(notifyNowIfForced);
	}

	/**
	 * 等同于notifyChange(false)
	 */
	public static void notifyChange() {
		notifyChange(false);
	}
	/**
	 * 提交变更通知事件
	 * @param notifyNow 是否及时通知
	 */
	synchronized public static void notifyChange(boolean notifyNow) {
		// The immediate path runs the notifier on the caller's thread. A delayed post made earlier
		// still fires later and then finds no marks left.
		INSTANCE.changed = true;
		if(notifyNow) {
			INSTANCE.changeNotifier.run();
			INSTANCE.notifyScheduled = false;
		} else {
			if(!INSTANCE.notifyScheduled) {
				INSTANCE.mainHandler.postDelayed(INSTANCE.changeNotifier, 100);
				INSTANCE.notifyScheduled = true;
			}
		}
	}

	/**
	 * 获得菜单文档的根节点
	 * @return 根节点，为了方便没有用Document
	 */
	public static Element getRootMenu() {
		// Before a menu is loaded, the DOMDocument has no root and this returns null.
		return INSTANCE.menuDocument != null ? INSTANCE.menuDocument.getRootElement() : null;
	}

	/**
	 * 按id取菜单节点
	 * @param id 菜单id
	 * @param replaceRef 是否替换为引用的菜单
	 * @return 找到的菜单节点，没有则为null
	 */
	public static Element getMenuById(String id, boolean replaceRef) {
		// The ref hop goes only one level, because getFinalMenu looks up the target with
		// replaceRef false. A ref to an unknown id gives null.
		Element menu = getMenuByXPath(String.format("//%s[@%s='%s']", "menu", "id", id), false);
		return replaceRef ? getFinalMenu(menu) : menu;
	}
	
	public static Element getMenuByXPath(String xpath, boolean replaceRef) {
		Element e = (Element) INSTANCE.menuDocument.selectSingleNode(xpath);
		return replaceRef ? getFinalMenu(e) : e;
	}
	
	public static List<Element> getMenusByXPath(String xpath) {
		return INSTANCE.menuDocument.selectNodes(xpath);
	}

	public static Element getMenu(String id) {
		return getMenuById(id, true);
	}

	public static Element getFinalMenu(Element menu) {
		if(menu == null)
			return null;
		String id = menu.attributeValue("ref");
		return id != null ? getMenuById(id, false) : menu;
	}

	public static void doAction(Element menu, int menuActionMask) {
		CBMenuActionProcessor.doAction(menu, menuActionMask);
	}

	public static String makeUpdateString(String[] updateParams) {
		return CBBusinessManger.makeUpdateString(updateParams);
	}
	
	public static void updateTemplate(String id) {
		updateTemplate(id, null);
	}

	public static void updateTemplate(String id, String version) {
		final Element menu = getMenu(id);
		if(menu == null) {
			CBLogger.d("找不到指定的菜单!");
			return;
		}
		
		// onStart notifies at once, while the other callbacks schedule a delayed notification.
		// onSuccess clears the update mark before marking the change so listeners see the cleared
		// state.
		CBTemplateManager.updateTemplate(menu.attributeValue("url", null), version, new CBTemplateManager.TemplateUpdateListener() {

			@Override
			public void onStart() {
				CBMenuManager.markChange(menu, true, true);
			}

			@Override
			public void onProgress(int progress) {
				CBMenuManager.markChange(menu, true);
			}

			@Override
			public void onFailed(int reason) {
				CBMenuManager.markChange(menu, true);
				CBLogger.d(reason + "");
			}

			@Override
			public void onSuccess() {
				// 成功后去除更新标记
				menu.remove(updateMarkAttr);
				CBMenuManager.markChange(menu, true);
			}
		});
	}
	
	
	public static String[] getUpdateParams(Element menu) {
		return menu != null ? CBBusinessManger.getUpdateParams(menu.attributeValue("url", null)) : null;
	}

	public static void storeMenu() {
		if(INSTANCE.menuFile != null) {
			Element root = getRootMenu();
			if(root != null) {
				// A copy is handed over because the live root must stay in menuDocument, and a
				// dom4j node cannot belong to two documents.
				INSTANCE.menuFile.setRootElement(root.createCopy());
				INSTANCE.menuFile.store();
			}
		}
		
		// The manifest is stored even when no menu file was loaded.
		CBBusinessManger.storeManifest();
	}
	
	/**
	 * e must not be null.
	 */
	public static void markUpdate(Element e) {
		// 标记更新
		e.addAttribute("_inner_mark_update", "true");
	}
	
	private CBMenuManager() {}
	
	static {
		updateMarkAttr = new DOMAttribute(new QName("_inner_mark_update"));
		changeMarkAttr = new DOMAttribute(new QName("_inner_mark_change"));
	}
}
