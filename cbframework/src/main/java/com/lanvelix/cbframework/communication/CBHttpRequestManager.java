/*
 * Keeps a process-wide map from request ID to CBHttpRequest so that a request can later be found
 * by its ID and aborted. IDs from createRequestId are random UUID strings. removeRequest and
 * cancelRequest both abort the request and drop its entry when the ID is present.
 */
package com.lanvelix.cbframework.communication;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 单例类，用于存储请求
 */
public enum CBHttpRequestManager {
    
    INSTANCE;
    
    /**
     * Adding a request under an ID that is already in use replaces the earlier entry without
     * aborting it.
     */
    private Map<String, CBHttpRequest> requests;
    
    private CBHttpRequestManager() {
        requests = new HashMap<String, CBHttpRequest>();
    }
    
    /**
     * 创建请求ID
     * 
     * @return 请求ID
     */
    public static String createRequestId() {
        return UUID.randomUUID().toString();
    }
    
    /**
     * 添加请求
     * 
     * @param request
     *            CBHttpRequest
     * @return 请求ID
     */
    public static String addRequest(CBHttpRequest request) {
        String requestId = createRequestId();
        addRequest(requestId, request);
        return requestId;
    }
    
    /**
     * 添加请求
     * 
     * @param requestId
     *            请求ID
     * @param request
     *            CBHttpRequest
     */
    public static void addRequest(String requestId, CBHttpRequest request) {
        INSTANCE.requests.put(requestId, request);
    }
    
    /**
     * 如果请求依然存在，则丢弃请求并从请求管理器中移除
     * 
     * @param requestId
     *            请求ID
     */
    public static void removeRequest(String requestId) {
        // An unknown ID does nothing.
        CBHttpRequest request = INSTANCE.requests.remove(requestId);
        if (request != null) {
            request.abort();
        }
    }
    
    public static void cancelRequest(String requestId) {
        CBHttpRequest request = INSTANCE.requests.get(requestId);
        if (request != null) {
            request.abort();
            INSTANCE.requests.remove(requestId);
        }
    }
    
}
