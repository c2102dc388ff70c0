package com.lanvelix.cbframework.common.util;

import com.lanvelix.cbframework.log.CBLogger;

import org.json.JSONObject;

/**
 * <b>类名称：</b>CBJSONBusinessUtil<br>
 * <b>类描述：</b>JSON业务报文工具<br>
 */
public enum CBJSONBusinessUtil { 
	
	/**
	 * <br>
	 * <b>功能：</b>JSON业务报文工具实例<br>
	 */
	INSTANCE;
	
	/**
	 * <b>接口：</b>JSON业务报文提供器<br>
	 */
	public interface JSONBusinessProvider{
		/**
		 * <br>
		 * <b>功能：</b>判断给定JSON对象是否报文成功类型<br>
		 * @param object JSON对象
		 * @return 是否成功
		 */
	    public boolean isSuccess( JSONObject object);
	    /**
	     * <br>
	     * <b>功能：</b>创建成功的JSON对象报文<br>
	     * @return JSON报文对象
	     */
	    public JSONObject getSuccessBusiness();
	    /**
	     * <br>
	     * <b>功能：</b>创建失败时的JSON对象报文<br>
	     * @return JSON报文对象
	     */
	    public JSONObject getErrorBusiness( String code, String message);
	}

	/**
	 * <br>
	 * <b>功能：</b>设置JSON业务报文提供器<br>
	 * @param provider 业务报文提供器
	 */
    public void setJSONBusinessProvider(JSONBusinessProvider provider){
    	// The provider is kept even if it fails its own check below; a mismatch is only logged.
    	this.provider = provider;
    	// The provider must not be null; this call dereferences it.
    	if(!provider.isSuccess(provider.getSuccessBusiness())){
    		CBLogger.d("JSONBusinessProvider has error!");
    	}
    }

	/**
	 * <br>
	 * <b>功能：</b>创建失败的JSON报文<br>
	 * @param code 错误代码
	 * @param message 错误详情
	 * @return JSON对象
	 */
    public static JSONObject getErrorBusiness( String code, String message){
    	// setJSONBusinessProvider must be called before any of these static helpers, because the
    	// provider field is null until then.
    	return INSTANCE.provider.getErrorBusiness(code, message);
    }

	/**
	 * <br>
	 * <b>功能：</b>创建成功的JSON报文<br>
	 * @return JSON对象
	 */
    public static JSONObject getSuccessBusiness(){
    	return INSTANCE.provider.getSuccessBusiness();
    }

	/**
	 * <br>
	 * <b>功能：</b>判断JSON对象是否成功报文<br>
	 * @param object JSON报文对象
	 * @return 是否是成功报文
	 */
    public static boolean isSuccess( JSONObject object){
    	return INSTANCE.provider.isSuccess(object);
    }
    /**
     * <b>字段：</b>JSON业务处理器<br>
     */
    private JSONBusinessProvider provider;

}
