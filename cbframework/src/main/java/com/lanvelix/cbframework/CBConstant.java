/*
 * Central constants for the framework: fixed file names, state codes shared by the init stages,
 * action URLs for the framework service, and a base URL, client version and paths read when the
 * class loads. The static block needs CBFramework's Application to be set first, so the class must
 * not be touched before CBFramework.initialization stores it.
 */
package com.lanvelix.cbframework;

import android.app.Application;

import com.lanvelix.cbframework.common.util.CBStreamOperator;
import com.lanvelix.cbframework.log.CBLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class CBConstant {

	public final static String FRAMEWORK_VERSION="1.0";
	/**
	 * Five seconds, written in milliseconds.
	 */
	public final static int TIMEOUT_FRAMEWORKINIT=1000*5;
	
	public final static String PATH_DATAFILE="file:///android_asset/data.zip";
	public final static String FILE_MENU="menu.xml";
	public final static String FILE_MANIFEST_RESOURCE="resource.json";
	public final static String FILE_MANIFEST_BUSINESS="business.xml";
	
	public final static int TRUE=1;
	public final static int FALSE=0;
	public final static int NULL=-1;
	
	public final static int STATE_NULL=-1;
	public final static int STATE_DOING=-2;
	
	/**
	 * DONE and FAILED are the codes that CBFramework.getInitState tests to decide the overall init
	 * result.
	 */
	public final static int STATE_DONE=0;
	public final static int STATE_FAILED=1;
	public final static int STATE_TIMEOUT=-100;
	public final static int STATE_CANCEL=-200;
	public final static int STATE_COMPLETE=-1000;
	
	public final static String CLIENT_VERSION;
	public final static String URL_BASE;
	public final static String URL_DATA;
	public final static String URL_RESOURCEMANIFEST;
	public final static String URL_MENU;
	
	public final static String PATH_RELEASE;
	public final static String PATH_BACKUP;
	
	public final static String FRAMEWORK_SERVICE="cbframework.do";
	/**
	 * Each action URL is the service name plus a query, e.g. this one yields
	 * cbframework.do?act=handshake, with no server base in front.
	 */
	public final static String URL_HANDSHAKE=String.format("%s?act=%s",FRAMEWORK_SERVICE,"handshake");
	public final static String URL_MANIFESTUPDATE=String.format("%s?act=%s",FRAMEWORK_SERVICE,"update");
	public final static String URL_LOGIN=String.format("%s?act=%s",FRAMEWORK_SERVICE,"login");
	public final static String URL_LOGOUT=String.format("%s?act=%s",FRAMEWORK_SERVICE,"logout");
	public final static String URL_BUGREPORT=String.format("%s?act=%s",FRAMEWORK_SERVICE,"bugreport");
	
	public final static String RESULT="result";
	public final static String BUSINESS="business";
	
	public final static String NS_RESOURCE="http://schemas.android.com/apk/res/android";
	
	// Server address and client version come from the bundled raw config
	static{
		Properties properties=new Properties();
		Application application=CBFramework.getApplication();
		InputStream stream=null;
		try{
			stream=application.getResources().openRawResource(R.raw.cbframework_config);
			properties.load(stream);
		}catch(IOException e){
			CBLogger.t(e);
		}finally{
			CBStreamOperator.close(stream);
		}
		URL_BASE=properties.getProperty("server_base");
		CLIENT_VERSION=properties.getProperty("client_version");
		URL_DATA=URL_BASE+"cbframework/data/";
		URL_RESOURCEMANIFEST=URL_DATA+FILE_MANIFEST_RESOURCE;
		URL_MENU=URL_DATA+FILE_MENU;
		// Release and backup paths sit under the app's private files directory and end in a slash,
		// so a file name can be appended directly.
		PATH_RELEASE=application.getFilesDir()+"/release/";
		PATH_BACKUP=application.getFilesDir()+"/backup/";
	}
	
	/**
	 * Has no body; calling it forces class loading, which runs the static block at that point in
	 * CBFramework.reInitialization.
	 */
	public static void initialization(){
		
	}
		
}
