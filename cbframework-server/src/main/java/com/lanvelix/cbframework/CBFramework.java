/*
 * Works out the web application root from where this class was loaded, then forces the log
 * configuration to load, which reads its file under that root.
 */
package com.lanvelix.cbframework;

import com.lanvelix.cbframework.log.config.CBLogCfg;

/**
 * Basic framework configuration parameters
 */
public class CBFramework {
	public static String WEBROOT;
	static{
		String basePath = CBFramework.class.getResource("").getPath();
		int index = basePath.indexOf("/WEB-INF/classes/");
		// The root keeps its trailing slash, so a class path of /srv/app/WEB-INF/classes/com/
		// gives /srv/app/.
		WEBROOT = basePath.substring(0,index+1);
	}
	static {
		CBLogCfg.INSTANCE.init();
	}
}
