package com.lanvelix.cbframework.menu;

/**
 * 菜单属性处理器
 */
public interface CBMenuAttrHandler {
	
	/**
	 * 判断是否处理该属性
	 * @param key 属性名
	 * @return 是否处理
	 */
	public boolean matches(String key);

}
