package com.lanvelix.cbframework.menu;

import org.dom4j.Element;
import org.json.JSONObject;

/**
 * 菜单标记处理器，处理匹配的属性并决定菜单是否被标记为变更
 */
public interface CBMenuMarker extends CBMenuAttrHandler {
	
	/**
	 * 处理菜单属性
	 * @param e 菜单节点
	 * @param data 菜单的更新数据
	 * @param key 属性名
	 * @return 菜单是否发生变更
	 */
	public boolean mark(Element e, JSONObject data, String key);

}
