/*
 * Stands in for a session that has timed out: identity getters return null, the setters and
 * addSessionData ignore their input, and the state is always SESSION_STATE_TIMEOUT. Only
 * getResponseComPackage does real work, building a plain package for the client.
 */
package com.lanvelix.cbframework.usercontext;

import com.lanvelix.cbframework.security.CBComPackage;
import com.lanvelix.cbframework.security.CBDataPackage;
import com.lanvelix.cbframework.security.CBServerKeyStore;

import org.json.JSONObject;

public class CBDefaultTimeoutUserContext implements CBUserContext {
	public String getClientRandom(){
		return null;
	}

	public String getServerRandom(){
		return null;
	}

	public String getSessionId(){
		return null;
	}

    public int getContextType(){
    	  return 1;
    }

    public JSONObject getHandshakeData() {  return null; }
	
	public JSONObject getRequestBusiness(String requestPack){
		return null;
	}

	public String getResponseComPackage(JSONObject responseBusiness) {
       try{
    	  	// The package is built from this context, whose random values and session id are all
    	  	// null.
    	  	CBComPackage cbComPackage = new CBComPackage(this, CBServerKeyStore.INSTANCE);

    	      CBDataPackage cbDataPackage = cbComPackage.getDataPackage();
    	      // 超时响应不加密
    	      cbDataPackage.setEncryptFlag(0);
    	      JSONObject timeoutBusiness = getTimeoutBusiness();
    	      // With the default getTimeoutBusiness the body stays unset, so the package carries
    	      // no business bytes.
    	      if (timeoutBusiness != null) {
    	          byte[] businessBytes = timeoutBusiness.toString().getBytes("UTF-8");
    	          cbDataPackage.setBusiness(businessBytes);
    	      }
    	      String responsePack = cbComPackage.toJSONString();
            return responsePack;
       }
       catch(Exception e){
           // Any failure while building or serialising the package gives the caller null rather
           // than an exception.
           e.printStackTrace();
            return null;
       }
	}

    /**
     * Subclasses may override this to supply a body for the timeout response.
     */
    protected JSONObject getTimeoutBusiness() {
        return null;
    }

	public String getClientVersion(){
		return null;
	}
	
	public String getClientType(){
		return null;
	}
	
	public String getDeviceId(){
		return null;
	}
	
	public int getSessionState(){
		return CBUserContext.SESSION_STATE_TIMEOUT;
	}
	
	public void setSessionState(int sessionState){
		return;
	}
	
	public void setRoles(String roles){
		return;
	}
	
    public void addSessionData(String name,String value,Object dataObj){
    	return;
    }
}
