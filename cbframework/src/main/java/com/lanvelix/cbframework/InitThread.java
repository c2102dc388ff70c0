/*
 * Background thread started after data preparation. It runs the handshake and then the manifest
 * update in sequence, and finally hands resource checking to a thread of its own.
 */
package com.lanvelix.cbframework;

import com.lanvelix.cbframework.log.CBLogger;
import com.lanvelix.cbframework.security.CBSessionManager;
import com.lanvelix.cbframework.templatemanager.CBResourceManager;

class InitThread extends Thread{
	
	@Override
	public void run() {
		CBLogger.d("通信握手|开始");
		CBSessionManager.handshake();
		CBLogger.d("通信握手|结束");
		CBLogger.d("更新清单|开始");
		CBResourceManager.updateResourceManifest();
		CBLogger.d("更新清单|结束");
		new ResourceCheckThread(this).start();
	}
}
