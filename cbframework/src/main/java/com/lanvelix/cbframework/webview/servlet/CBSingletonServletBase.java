package com.lanvelix.cbframework.webview.servlet;

/**
 * Base for servlets whose one registered instance handles every request. Cancel and timeout marks
 * are ignored.
 */
public abstract class CBSingletonServletBase implements CBServlet {
	@Override
	public void cancelRequest(String id) {
	}

	@Override
	public void markTimeout(String id) {
	}

	@Override
	public CBServlet getInstance() {
		return this;
	}
}
