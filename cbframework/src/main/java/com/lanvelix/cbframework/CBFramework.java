/*
 * Enum singleton that drives framework startup and reports its state. initialization stores the
 * Application, starts logging and device utilities, records the current network type and registers
 * a connectivity receiver once, then runs reInitialization. reInitialization prepares data
 * synchronously through the managers in a fixed order and registers the built-in servlets. Only if
 * that succeeds does it start InitThread, which handshakes, updates the manifest and then checks
 * resources on another thread. The getters merge those managers' states into one init result, and
 * the other statics give file access under the release path and a cached device bind key.
 */
package com.lanvelix.cbframework;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.lanvelix.cbframework.bugreporter.CBBugReporter;
import com.lanvelix.cbframework.common.security.CB3Des;
import com.lanvelix.cbframework.common.util.CBConverter;
import com.lanvelix.cbframework.common.util.CBDeviceUtil;
import com.lanvelix.cbframework.common.util.CBFileOperator;
import com.lanvelix.cbframework.device.CBDeviceIdentification;
import com.lanvelix.cbframework.log.CBLogger;
import com.lanvelix.cbframework.log.config.CBLogCfg;
import com.lanvelix.cbframework.menu.CBBusinessManger;
import com.lanvelix.cbframework.menu.CBMenuManager;
import com.lanvelix.cbframework.messagecenter.CBMessageCenter;
import com.lanvelix.cbframework.security.CBHandshakeDataProvider;
import com.lanvelix.cbframework.security.CBSessionManager;
import com.lanvelix.cbframework.securitykeyboard.CBSecurityKeyboard;
import com.lanvelix.cbframework.storage.CBStorageManager;
import com.lanvelix.cbframework.templatemanager.CBResourceManager;
import com.lanvelix.cbframework.templatemanager.CBTemplateManager;
import com.lanvelix.cbframework.webview.servlet.CBServletManager;
import com.lanvelix.cbframework.webview.servlet.impl.CBBrowserServlet;
import com.lanvelix.cbframework.webview.servlet.impl.CBKeyboardServlet;
import com.lanvelix.cbframework.webview.servlet.impl.CBServerServlet;
import com.lanvelix.cbframework.webview.servlet.impl.CBSessionServlet;
import com.lanvelix.cbframework.webview.servlet.impl.CBStorageServlet;

import java.io.InputStream;
import java.util.UUID;

public enum CBFramework {

	INSTANCE;
	
	public static final int STATE_SESSION_NULL=0;
	public static final int STATE_SESSION_UNLOGIN=4;
	public static final int STATE_SESSION_LOGIN=6;
	public static final int STATE_SESSION_TIMEOUT=3;
	
	public final static int STATE_NET_NULL=0;
	public final static int STATE_NET_MOBILE=1;
	public final static int STATE_NET_WIFI=2;
	
	private Application application;
	/**
	 * Holds a CBConstant state code: STATE_DOING while reInitialization runs, then STATE_DONE or
	 * STATE_FAILED.
	 */
	private int dataPrepareState;
	/**
	 * One of the STATE_NET_ codes, replaced by the receiver only when the network type changes.
	 */
	private int networkState;
	private BroadcastReceiver networkReceiver;
	private CBSecurityKeyboard securityKeyboard;
	/**
	 * Bind key from getBindKey, reused by later calls once it is non-null.
	 */
	private String cachedBindKey;
	
	//-----------------------事件消息-----------------------
	public static void addListener(CBFrameworkListener listener){
		CBMessageCenter.addListener(listener);
	}
	
	public static void removeListener(CBFrameworkListener listener){
		CBMessageCenter.removeListener(listener);
	}
	
	public static Application getApplication(){
		return INSTANCE.application;
	}
	//-----------------------配置|初始化-----------------------
	public static void initialization(Application application){
		// Must be stored first, because CBConstant's static block and queryNetworkState both read
		// it.
		INSTANCE.application=application;
		CBLogCfg.initialization();
		CBLogger.d("---------------------------------------------");
		CBDeviceUtil.initialization();
		CBLogger.d("框架初始化|开始");
		INSTANCE.networkState=INSTANCE.queryNetworkState(false);
		// The guard stops repeated initialization calls from registering a second receiver.
		if(null==INSTANCE.networkReceiver){
			INSTANCE.networkReceiver = new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent){
					int newState=INSTANCE.queryNetworkState(true);
					// Events fire only on a real change, so repeated connectivity broadcasts that
					// report the same network type raise nothing.
					if(newState!=INSTANCE.networkState){
						INSTANCE.networkState=newState;
						CBMessageCenter.riseFrameworkEvent(CBMessageCenter.EVENT_NETSTATECHANGE, INSTANCE.networkState);
					}
				}
			};
			IntentFilter filter=new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			INSTANCE.application.registerReceiver(INSTANCE.networkReceiver, filter); 
		}
		reInitialization();
	}
	
	/**
	 * Maps the active network to a STATE_NET_ code. Mobile or WiFi is reported only when that type
	 * is CONNECTED. No active network, or any other type, gives STATE_NET_NULL.
	 */
	private int queryNetworkState(boolean checkStateChanged){
		int result=STATE_NET_NULL;
		ConnectivityManager manager=(ConnectivityManager)application.getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo activeNetwork=manager.getActiveNetworkInfo();
        if(activeNetwork == null) {
        	result = STATE_NET_NULL;
        }else{
	        switch (activeNetwork.getType()) { 
	            case ConnectivityManager.TYPE_MOBILE: 
	                if(manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED){ 
	                	result = STATE_NET_MOBILE;
	                }
	                break;
		            case ConnectivityManager.TYPE_WIFI:
		                if(manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED){
		                	result = STATE_NET_WIFI;
		                }
	                break;
	            }
        }
        return result;
	}
	
	public static void release(){
		// Unregisters the receiver added in initialization; after this, getApplication returns
		// null until initialization runs again.
		INSTANCE.application.unregisterReceiver(INSTANCE.networkReceiver);
		INSTANCE.application=null;
		INSTANCE.networkReceiver=null;
	}
	
	/**
	 * Sets the prepare state to DOING, then runs each manager's setup in order. Resources are
	 * unpacked before the resource manager initializes, and the business and menu managers come
	 * last.
	 */
	public static void reInitialization(){
		try{
			CBLogger.d("数据准备|开始");
			INSTANCE.dataPrepareState=CBConstant.STATE_DOING;
			CBConstant.initialization();
			CBMessageCenter.initialization();
			CBBugReporter.initialization();
			CBStorageManager.initialization();
			CBSessionManager.initialization();
			CBTemplateManager.initialization();
			CBResourceManager.unpackResource();
			CBResourceManager.initialization();
			CBBusinessManger.initialization();
			CBMenuManager.initialization();
			// Marked DONE before the servlets are registered, so an exception during registration
			// still turns it into FAILED in the catch.
			INSTANCE.dataPrepareState=CBConstant.STATE_DONE;
			CBLogger.d("数据准备|结束");
			CBServletManager.INSTANCE
				.registServlet("browser.do", new CBBrowserServlet())
				.registServlet("server.do", new CBServerServlet())
				.registServlet("session.do", new CBSessionServlet())
				.registServlet("keyboard.do", new CBKeyboardServlet())
				.registServlet("storage.do", new CBStorageServlet());
		}catch(Exception e){
			// An exception from any step lands here; the remaining steps are skipped and
			// InitThread is not started.
			INSTANCE.dataPrepareState=CBConstant.STATE_FAILED;
			CBLogger.d("数据准备|出错");
		}
		
		// Listeners hear the prepare result whether it succeeded or failed.
		CBMessageCenter.riseFrameworkEvent(CBMessageCenter.EVENT_DATAPREPARE, INSTANCE.dataPrepareState);
		if(INSTANCE.dataPrepareState==CBConstant.STATE_DONE){
			new InitThread().start();
		}
	}
	
	//-----------------------会话相关-----------------------
	public static int getSessionState(){
		return CBSessionManager.getSessionState();
	}
	
	//-----------------------数据|报文接口-----------------------
	public static int getDataPrepareState(){
		return INSTANCE.dataPrepareState;
	}
	
	public static int getHandshakeState(){
		return CBSessionManager.getHandshakeState();
	}
	
	public static int getManifestCheckState(){
		return CBResourceManager.getResourceCheckState();
	}
	
	/**
	 * With data ready, a failed handshake defers to the resource check state, e.g. handshake
	 * FAILED and check DONE gives DONE. A failed check gives FAILED, any stage still DOING gives
	 * DOING, and otherwise the result is DONE. Before data is ready, the prepare state itself is
	 * returned.
	 */
	public static int getInitState(){
		if(INSTANCE.dataPrepareState==CBConstant.STATE_DONE){
			if(CBSessionManager.getHandshakeState()==CBConstant.STATE_FAILED){
				return CBResourceManager.getResourceCheckState();
			}else if(CBResourceManager.getResourceCheckState()==CBConstant.STATE_FAILED){
				return CBConstant.STATE_FAILED;
			}else if(CBSessionManager.getHandshakeState()==CBConstant.STATE_DOING
					||CBResourceManager.getResourceManifestUpdateState()==CBConstant.STATE_DOING
					||CBResourceManager.getResourceCheckState()==CBConstant.STATE_DOING){
				return CBConstant.STATE_DOING;
			}else{
				return CBConstant.STATE_DONE;
			}
		}else{
			return INSTANCE.dataPrepareState;
		}
	}
	
	//-----------------------网络-----------------------
	public static int getCurrentNetworkState(){
		return INSTANCE.networkState;
	}
	
	//-----------------------安全键盘-----------------------
	public static void setSecurityKeyboard(CBSecurityKeyboard securityKeyboard){
		INSTANCE.securityKeyboard=securityKeyboard;
	}
	
	public static CBSecurityKeyboard getSecurityKeyboard(){
		return INSTANCE.securityKeyboard;
	}
	
	//-----------------------文件-----------------------
	public static byte[] getFileContent(String fileName){
		byte[] result=null;
		try{
			result=CBFileOperator.getFileContent(CBConstant.PATH_RELEASE+fileName);
		}catch(Exception e){
			
		}
		return result;
	}
	
	/**
	 * Same lookup as getFileContent, returning a stream, or null on any error.
	 */
	public static InputStream getFileStream(String fileName){
		InputStream result=null;
		try{
			result=CBFileOperator.getFileStream(CBConstant.PATH_RELEASE+fileName);
		}catch(Exception e){
			
		}
		return result;
	}
	
	//-----------------------设备绑定-----------------------
	public static synchronized String getBindKey(){
		// Only a non-null key is reused; a null result is computed again on the next call.
		if(INSTANCE.cachedBindKey!=null){
			return INSTANCE.cachedBindKey;
		}
		String key=CBSessionManager.getBindKey();
		String result=null;
		if(key!=null){
			// The two remainders pick a slice of the session bind key. For a 10-character key,
			// start is 4 and end is 6. For a 7-character key, start is 5 and end is 1, and the
			// swap below turns them into 1 and 5.
			int start=3344%key.length();
			int end=5566%key.length();
			if(start>end){
				// Three XORs exchange start and end without a temporary, so substring gets an
				// ascending range.
				start=start^end;
				end=end^start;
				start=start^end;
			}
			String seed=key.substring(start, end);
			// Pads the slice with '0' to 24 characters, the key length triple DES uses.
			while(seed.length()<24){
				seed+="0";
			}
			// The encrypted key is stored in system settings under a name equal to the session
			// bind key itself.
			String encodeKey=Settings.System.getString(INSTANCE.application.getContentResolver(), key);
			byte[] keydata=null;
			try{
				// Any exception in decoding or decrypting leaves result null, which leads to
				// generating a new key below.
				keydata=CB3Des.decrypt(CBConverter.base64ToBytes(encodeKey), seed.getBytes());
				result=new String(keydata);
			}catch(Exception e){
				result=null;
			}
			if(null==result){
				// The new key joins the MAC address without colons, the IMEI and a dash-free
				// random UUID with '|'. It is then encrypted with the same seed and saved, so a
				// later call can decrypt it.
				result=CBDeviceIdentification.getLocalMacAddress().replace(":", "")+"|"+CBDeviceIdentification.getIMEI()+"|"+UUID.randomUUID().toString().replace("-", "");
				try{
					keydata=CB3Des.encrypt(result.getBytes(), seed.getBytes());
					encodeKey=CBConverter.bytesToBase64(keydata);
					Settings.System.putString(INSTANCE.application.getContentResolver(), key, encodeKey);
				}catch(Exception e){
					// If encrypting or saving fails, null is returned and cached as null, so the
					// next call tries again.
					result=null;
				}
			}
		}
		INSTANCE.cachedBindKey=result;
		return result;
	}
	
	//-----------------------握手扩展数据-----------------------
	public static void setCBHandshakeDataProvider(CBHandshakeDataProvider cbHandshakeDataProvider){
		CBSessionManager.INSTANCE.setCBHandshakeDataProvider(cbHandshakeDataProvider);
	}
}
