/*
 * Root listener type that CBFramework.addListener accepts, with nested sub-interfaces for each
 * event group: init stage results, custom events, menu events, session events and network changes.
 * It declares no methods itself, so a listener implements whichever sub-interfaces it needs.
 */
package com.lanvelix.cbframework;

import android.os.Bundle;

import java.util.List;

import org.dom4j.Element;

public interface CBFrameworkListener {

	//-----------------------初始化事件-----------------------
	interface InitResultListener extends CBFrameworkListener{
		
		void onDataPrepareResult(boolean success);
		
		void onHandshakeResult(boolean success);
		
		void onManifestCheckResult(boolean success);
		
		void onMeunUpdateResult(boolean success);
	}
	
	//-----------------------定制事件-----------------------
	interface CustomEventListener extends CBFrameworkListener{
		
		void onCustomEvent(int action,int result,Bundle data,Object object);
	}
	
	//-----------------------业务事件-----------------------
	interface MenuEventListener extends CBFrameworkListener{
		
		void onMenuReady(Element menuRoot);
		
		void onMenuDataChange(List<Element> updatedNodes);
		
		void onMenuAction(int action,Element menuNode);
	}
	
	//-----------------------会话事件-----------------------
	interface SessionEventListener extends CBFrameworkListener{
		
		void onSessionEvent(int sessionEvent,Object result);
	}
	
	//-----------------------网络事件-----------------------
	interface NetEventListener extends CBFrameworkListener{
		
		/**
		 * CBFramework raises the network event with one of its STATE_NET_ codes.
		 */
		void onNetStateChange(int state);
	}
}
