/*
 * Wraps a JSON request and rewrites its "url" field against CBConstant.URL_BASE. URLs with no
 * scheme or the "server" scheme are moved onto the base scheme, host and path. "client" URLs lose
 * their host. Any other scheme, and http(s) URLs on a different host, get the scheme "block". The
 * getters then read the rebuilt url, the query and the query's parameter map, while getData and
 * getId read the raw JSON.
 */
package com.lanvelix.cbframework.webview.servlet;

import com.lanvelix.cbframework.CBConstant;
import com.lanvelix.cbframework.common.exception.CBParseException;
import com.lanvelix.cbframework.common.util.CBQueryStringUtil;
import com.lanvelix.cbframework.log.CBLogger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CBServletRequest {
	private static String baseScheme;
	private static String baseHost;
	private static String basePath;
	private String scheme;
	private String host;
	private String path;
	private String query;
	private String url;
	private JSONObject rawRequest;
	private Map<String, String> parameters;
	static {
		try {
			URI baseUri = new URI(CBConstant.URL_BASE);
			baseScheme = baseUri.getScheme();
			baseHost = baseUri.getHost();
			// The port is appended here in the same "host:port" form that parseUrl builds, so the
			// equality test against request hosts can match.
			if(baseUri.getPort() > 0) baseHost += ":" + baseUri.getPort(); 
			// Drops the leading slash so the base path can be prefixed directly to a request path
			// that has also lost its slash.
			basePath = baseUri.getPath().substring(1);
			
		} catch (URISyntaxException e) {
			CBLogger.d("URL_BASE error! " + e.getMessage());
		}
	}
	public CBServletRequest(String rawRequest) throws CBParseException {
		JSONObject request = null;
		try{
			request = new JSONObject(rawRequest);
		}catch(JSONException e){
			throw new CBParseException("解析request失败");
		}
		parseRequest(request);
	}
	public CBServletRequest (JSONObject request) throws CBParseException {
		parseRequest(request);
	}
	private void parseRequest(JSONObject request) throws CBParseException{
		rawRequest = request;
		try {
			// A missing "url" is parsed as an empty string, and any failure while parsing is
			// rethrown as CBParseException.
			parseUrl(request.optString("url",""));
		} catch (Exception ex) {
			throw new CBParseException("解析request失败");
		}
	}
	private void parseUrl(String urlString) throws Exception {
		URI uri = new URI(urlString);
		scheme = uri.getScheme();
		host = uri.getHost();
		if(uri.getPort() > 0) host += ":" + uri.getPort();
		path = uri.getPath();
		query = uri.getQuery();
		if(path.startsWith("/")) path = path.substring(1);
		if(scheme == null || "server".equals(scheme)){
			scheme = baseScheme;
			host = baseHost;
			path = basePath + path;
		}else if("client".equals(scheme)){
			host = "";
		}else if(!"http".equals(scheme) && !"https".equals(scheme)){
			scheme = "block";
		}else if (!baseHost.equals(host)) {
			scheme = "block";
		}
		url = String.format("%s://%s/%s", scheme, host, path);
		// A null query becomes "", so no "?" is appended and getQuery returns an empty string
		// rather than null.
		if(query == null){
			query = "";
		}else{
			url += "?" + query;
		}
		parameters = CBQueryStringUtil.toMap(query);
	}
	
	public JSONObject getRawRequest(){
		return rawRequest;
	}
	public JSONObject getData(){
		return rawRequest.optJSONObject("data");
	}
	public String getParameter(String key){
		String value = null;
		// Returns null when the key is absent from the query.
		if(parameters != null) {
			value = parameters.get(key);
		}
		return value;
	}
	public String getHost() {
		return host;
	}
	public String getPath() {
		return path;
	}
	public String getScheme() {
		return scheme;
	}
	public String getQuery() {
		return query;
	}
	public String getUrl() {
		return url;
	}
	public String getId() {
		// Reads the request id from the "_id_" field, or null when the field is missing.
		return rawRequest.optString("_id_", null);
	}
}
