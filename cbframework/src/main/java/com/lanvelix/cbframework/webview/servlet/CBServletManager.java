/*
 * Keeps one process-wide map from a key to a servlet. The register and unregister calls return the
 * enum constant so they can be chained, registering an existing key replaces its servlet, and
 * getServlet returns null for unknown keys.
 */
package com.lanvelix.cbframework.webview.servlet;

import java.util.HashMap;
import java.util.Map;

public enum CBServletManager {
	INSTANCE;
	private Map<String, CBServlet> servlets = new HashMap<String, CBServlet>();
	public static void loadServices() {
	}
	
	public CBServletManager registServlet(String key, CBServlet servlet) {
		INSTANCE.servlets.put(key, servlet);
		return INSTANCE;
	}
	public CBServletManager unregistServlet(String key) {
		INSTANCE.servlets.remove(key);
		return INSTANCE;
	}
	public static CBServlet getServlet(String key) {		
		return INSTANCE.servlets.get(key);
	}
}
