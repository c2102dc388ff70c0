/*
 * Runs the resource check on its own thread, started by InitThread once the manifest update has
 * returned.
 */
package com.lanvelix.cbframework;

import com.lanvelix.cbframework.log.CBLogger;
import com.lanvelix.cbframework.templatemanager.CBResourceManager;

class ResourceCheckThread extends Thread {

	final InitThread initThread;
	
	ResourceCheckThread(InitThread initThread){
		this.initThread=initThread;
	}
	
	@Override
	public void run(){
		CBLogger.d("检测文件|开始");
		CBResourceManager.checkResource();
		CBLogger.d("检测文件|结束");
	}
}
