/*
 * Compares a menu's incoming version with the locally recorded version of the business behind its
 * url. When they differ, it records the new version, stores update params and sets the element's
 * update mark, and it returns true so the caller marks a change.
 */
package com.lanvelix.cbframework.menu;

import com.lanvelix.cbframework.common.menu.CBMenuConst;
import com.lanvelix.cbframework.common.util.CBVersionCodeUtil;

import org.dom4j.Element;
import org.json.JSONObject;

/**
 * 菜单版本处理，检测版本变化并标记更新
 */
public class CBMenuVersionHandler implements CBMenuConst, CBMenuMarker {
	
	@Override
	public boolean mark(Element e, JSONObject data, String key) {
		String version = data.optString(key, ""), targetUrl = CBBusinessManger.getUniformUrl(data.optString("url", null), "html", true);
		if(targetUrl != null && !"".equals(targetUrl)) {
			String localVersion = CBBusinessManger.getBusinessVersion(targetUrl);
			String markString = null;
			// With no local version recorded, nothing is marked.
			if(localVersion == null || "".equals(localVersion))
				return false;
			if(CBVersionCodeUtil.compareVersionCode(localVersion, version) != 0) {
				markString = "u";
				CBBusinessManger.setBusinessVersion(targetUrl, version);
			}
			if(markString != null) {
				//单一化更新参数信息
				CBBusinessManger.setUpdateParams(targetUrl, new String[] { markString, "r", "", "0" });
				CBMenuManager.markUpdate(e);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean matches(String key) {
		return key.equals("version");
	}

}
