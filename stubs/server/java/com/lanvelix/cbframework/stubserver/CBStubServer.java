/*
 * Framework server stand-in (stubs/): replaces the framework server that the library talks to,
 * which cannot be had. It listens on loopback at the port of res/raw/cbframework_config's
 * server_base and reads and builds packages with the library's own CBComPackage and CBDataPackage
 * on a server-side session context, with the RSA private key of stubs/server/keys/server_key.pem.
 * HTTP is served by httpcore's HttpService, which keeps header names as written (the client
 * looks for Service-Number case-sensitively).
 *
 * Answers:
 * - POST cbframework.do?act=handshake|login|logout|update|bugreport: the framework's own acts.
 * - POST of any other path: a success business carrying the decrypted request under "request";
 *   a path ending in .png answers the bytes of stubs/data/<path>.
 * - GET cbframework/data/<device type>/<name>: the signed resource.json and the templates of
 *   stubs/data/business.xml, 3DES-encrypted with the "html" key under their hashed names.
 * Every answer sets cookie JSESSIONID and header sessionState (1 valid, 100 logged in, 1000
 * unknown session), and for a known session header Service-Number (its server random).
 * Business forms: success {"result":0,...}, error {"result":1,"code":...,"message":...}.
 *
 * Start on its own: mvn -q test-compile exec:exec@server (from the project root); tests call
 * start() and stop().
 */
package com.lanvelix.cbframework.stubserver;

import com.lanvelix.cbframework.common.security.CB3Des;
import com.lanvelix.cbframework.common.security.CBRSA;
import com.lanvelix.cbframework.common.util.CBConverter;
import com.lanvelix.cbframework.common.util.CBHash;
import com.lanvelix.cbframework.common.util.CBLicenseUtil;
import com.lanvelix.cbframework.common.util.CBVersionCodeUtil;
import com.lanvelix.cbframework.security.CBComPackage;
import com.lanvelix.cbframework.security.CBDataPackage;
import com.lanvelix.cbframework.security.CBKeyStore;
import com.lanvelix.cbframework.security.CBSessionContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.util.EntityUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONObject;

public class CBStubServer implements HttpRequestHandler {

	/** Files are read relative to the project root, where Maven and the tests run. */
	static final String DATA = "stubs/data/";
	static final String RAW = "cbframework/src/main/res/raw/";
	static final String KEY_FILE = "stubs/server/keys/server_key.pem";
	/** Version of the resource manifest the stand-in serves (the bundled one is 1.0.0.0.0.1) */
	static final String SERVED_VERSION = "1.0.0.0.0.2";

	/** Bug reports received, in order; each is also printed. */
	public static final List<String> bugReports = Collections.synchronizedList(new ArrayList<String>());

	private static ServerSocket serverSocket;
	private static final Set<Socket> connections = Collections.synchronizedSet(new HashSet<Socket>());
	private static final Map<String, Session> sessions = Collections.synchronizedMap(new HashMap<String, Session>());

	private final String basePath;
	private final ServerKeyStore keyStore;
	/** Served data files by their name under cbframework/data/<device type>/ */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();

	public static synchronized void start() throws Exception {
		if (serverSocket != null) {
			return;
		}
		Properties config = new Properties();
		try (InputStream in = new FileInputStream(RAW + "cbframework_config")) {
			config.load(in);
		}
		URI base = new URI(config.getProperty("server_base"));
		BasicHttpProcessor processor = new BasicHttpProcessor();
		processor.addInterceptor(new ResponseDate());
		processor.addInterceptor(new ResponseContent());
		processor.addInterceptor(new ResponseConnControl());
		final HttpService service = new HttpService(processor, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());
		final HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setSocketBufferSize(params, 8 * 1024);
		service.setParams(params);
		HttpRequestHandlerRegistry handlers = new HttpRequestHandlerRegistry();
		handlers.register("*", new CBStubServer(base.getPath()));
		service.setHandlerResolver(handlers);
		final ServerSocket socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress("127.0.0.1", base.getPort()));
		serverSocket = socket;
		// one thread accepts, one thread serves each connection
		new Thread("cbframework server stand-in") {
			@Override
			public void run() {
				while (!socket.isClosed()) {
					try {
						Socket accepted = socket.accept();
						synchronized (connections) {
							// a connection accepted while stop() ran is closed with the others
							if (socket.isClosed()) {
								accepted.close();
								continue;
							}
							connections.add(accepted);
						}
						serve(service, params, accepted);
					} catch (Exception e) {
						// closed by stop()
					}
				}
			}
		}.start();
	}

	private static void serve(final HttpService service, final HttpParams params, final Socket socket) {
		Thread thread = new Thread("cbframework server stand-in connection") {
			@Override
			public void run() {
				DefaultHttpServerConnection connection = new DefaultHttpServerConnection();
				try {
					connection.bind(socket, params);
					while (connection.isOpen()) {
						service.handleRequest(connection, new BasicHttpContext());
					}
				} catch (Exception e) {
					// the client or stop() closed the connection
				} finally {
					connections.remove(socket);
					try {
						connection.shutdown();
					} catch (Exception ignored) {
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public static synchronized void stop() throws Exception {
		if (serverSocket != null) {
			synchronized (connections) {
				serverSocket.close();
				serverSocket = null;
				for (Socket socket : connections) {
					socket.close();
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("cbframework server stand-in listening on " + serverSocket.getLocalSocketAddress());
	}

	private CBStubServer(String basePath) throws Exception {
		this.basePath = basePath;
		keyStore = new ServerKeyStore(loadPrivateKey(), CBHash.getHashByBytes(2, read(RAW + "cbframework_license")));
		byte[] htmlKey = keyStore.getEncryptKey("html");
		// every template of business.xml, encrypted and signed with its business version
		JSONArray keys = new JSONArray();
		JSONArray values = new JSONArray();
		Document business = new SAXReader().read(new File(DATA + "business.xml"));
		for (Object node : business.selectNodes("//item[starts-with(@url,'html|')]")) {
			Element item = (Element) node;
			String path = new URI(item.attributeValue("url").substring("html|".length())).getPath();
			int idx = path.lastIndexOf("/");
			String name = path.substring(0, idx + 1)
					+ CBConverter.bytesToHex(CBHash.getHashByBytes(CBDataPackage.FLAG_HASH_MD5, concat(path.substring(idx + 1).getBytes(), htmlKey)));
			// without a comment form: data, 6-byte version code, RSA signature of the MD5 of both
			byte[] signedPart = concat(CB3Des.encrypt(read(DATA + "templates/" + path), htmlKey), CBVersionCodeUtil.getVersionCode(item.attributeValue("version")));
			files.put(name, concat(signedPart, CBRSA.encrypt(keyStore.privateKey, CBHash.getHashByBytes(CBDataPackage.FLAG_HASH_MD5, signedPart))));
			keys.put(name);
			values.put(CBConverter.bytesToHex(CBHash.getHashByBytes(CBDataPackage.FLAG_HASH_MD5, signedPart)));
		}
		JSONObject fileList = new JSONObject().put("KEY", keys).put("VALUE", values);
		JSONObject manifest = new JSONObject().put("VERSION", SERVED_VERSION).put("FILELIST", fileList);
		files.put("resource.json", signText(manifest.toString().getBytes("UTF-8"), "/*", "*/", SERVED_VERSION, keyStore.privateKey));
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
		try {
			byte[] body = new byte[0];
			if (request instanceof HttpEntityEnclosingRequest) {
				body = EntityUtils.toByteArray(((HttpEntityEnclosingRequest) request).getEntity());
			}
			URI uri = new URI(request.getRequestLine().getUri());
			String path = uri.getPath().substring(basePath.length());
			Session session = sessions.get(sessionCookie(request));
			String act = null;
			if ("cbframework.do".equals(path) && uri.getQuery() != null && uri.getQuery().startsWith("act=")) {
				act = uri.getQuery().substring(4);
			}
			if (session == null || "handshake".equals(act)) {
				// a fresh session, known once its handshake succeeds
				session = new Session();
			}
			byte[] answer;
			String type = "application/octet-stream";
			if ("GET".equals(request.getRequestLine().getMethod()) && path.startsWith("cbframework/data/")) {
				String name = path.substring("cbframework/data/".length());
				answer = files.get(name.substring(name.indexOf("/") + 1));
			} else if (path.endsWith(".png")) {
				answer = Files.exists(Paths.get(DATA + path)) ? read(DATA + path) : null;
				type = "image/png";
			} else {
				answer = businessAnswer(session, act, body);
				type = "application/json;charset=UTF-8";
			}
			response.addHeader("Set-Cookie", "JSESSIONID=" + session.id + "; Path=/");
			if (sessions.containsKey(session.id)) {
				response.addHeader("Service-Number", session.serverRandom);
				response.addHeader("sessionState", session.loggedIn ? "100" : "1");
			} else {
				response.addHeader("sessionState", "1000");
			}
			if (answer == null) {
				response.setStatusCode(404);
			} else {
				ByteArrayEntity entity = new ByteArrayEntity(answer);
				entity.setContentType(type);
				response.setStatusCode(200);
				response.setEntity(entity);
			}
		} catch (Exception e) {
			e.printStackTrace();
			response.setStatusCode(500);
		}
	}

	/**
	 * Reads the request package, does the act's business and packs the answer with the request's
	 * encrypt flag (plain when the package cannot be read).
	 */
	private byte[] businessAnswer(Session session, String act, byte[] body) throws Exception {
		JSONObject request = null;
		JSONObject answer;
		int encryptFlag = CBDataPackage.FLAG_ENCRYPT_NONE;
		try {
			JSONObject comPackage = new JSONObject(new String(body, "UTF-8"));
			JSONObject dataPackage = comPackage.getJSONObject("dataPackage");
			int flag = dataPackage.has("encryptFlag") ? dataPackage.getInt("encryptFlag") : dataPackage.getInt("cryptFlag");
			if (!"handshake".equals(act) && !sessions.containsKey(session.id)) {
				answer = error("1000", "unknown session");
			} else {
				// a package without business (logout) carries nothing to read
				if (dataPackage.has("business")) {
					CBComPackage in = new CBComPackage(session, keyStore);
					in.parseJSON(comPackage);
					request = new JSONObject(new String(in.getDataPackage().getBusiness(), "UTF-8"));
				}
				encryptFlag = flag;
				answer = act == null ? success().put("request", request) : act(session, act, request);
			}
		} catch (Exception e) {
			e.printStackTrace();
			answer = error("1", "bad package: " + e);
		}
		CBComPackage out = new CBComPackage(session, keyStore);
		CBDataPackage dataPackage = out.getDataPackage();
		dataPackage.setEncryptFlag(encryptFlag);
		dataPackage.setHashFlag(1);
		dataPackage.setSignatureFlag(0);
		dataPackage.setBusiness(answer.toString().getBytes("UTF-8"));
		return out.toJSONString().getBytes("UTF-8");
	}

	private JSONObject act(Session session, String act, JSONObject request) throws Exception {
		if ("handshake".equals(act)) {
			session.clientRandom = request.getString("cr");
			sessions.put(session.id, session);
			// the bind key stays the same for a device across handshakes
			String device = request.optString("clientType") + "|" + request.optString("deviceId");
			return success().put("UUIDKEY", UUID.nameUUIDFromBytes(device.getBytes("UTF-8")).toString());
		} else if ("login".equals(act)) {
			// sign-in service stand-in: any non-empty password signs in
			if (request == null || "".equals(request.optString("password"))) {
				return error("2001", "password required");
			}
			session.loggedIn = true;
			return success().put("userName", request.optString("userName"));
		} else if ("logout".equals(act)) {
			session.loggedIn = false;
			return success();
		} else if ("update".equals(act)) {
			byte[] file = files.get(request.getString("url"));
			if (file == null) {
				return error("2002", "no such file: " + request.getString("url"));
			}
			String hash = CBConverter.bytesToHex(CBHash.getHashByBytes(CBDataPackage.FLAG_HASH_MD5, file));
			if (hash.equalsIgnoreCase(request.optString("hash"))) {
				return new JSONObject().put("result", 0);
			}
			return new JSONObject().put("result", 1).put("hash", hash);
		} else if ("bugreport".equals(act)) {
			bugReports.add(request.toString());
			System.out.println("bug report received: " + request.optString("REPORTTIME") + "\n" + request.optString("BUGREPORT"));
			return success();
		}
		return error("2003", "unknown act: " + act);
	}

	private static JSONObject success() throws Exception {
		return new JSONObject().put("result", 0);
	}

	private static JSONObject error(String code, String message) throws Exception {
		return new JSONObject().put("result", 1).put("code", code).put("message", message);
	}

	private static String sessionCookie(HttpRequest request) {
		for (Header header : request.getHeaders("Cookie")) {
			for (String cookie : header.getValue().split(";")) {
				cookie = cookie.trim();
				if (cookie.startsWith("JSESSIONID=")) {
					return cookie.substring("JSESSIONID=".length());
				}
			}
		}
		return null;
	}

	// ----------------------- signing, shared with CBDataPacker -----------------------

	static RSAPrivateKey loadPrivateKey() throws Exception {
		String pem = new String(read(KEY_FILE), "US-ASCII").replaceAll("-----[A-Z ]+-----", "");
		return (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
	}

	/**
	 * Text file as CBResourceFile reads it: content, comment opener, Base64 version code, Base64
	 * RSA signature of the MD5 of everything before it, comment closer.
	 */
	static byte[] signText(byte[] content, String opener, String closer, String version, RSAPrivateKey key) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(content);
		out.write(opener.getBytes());
		out.write(CBConverter.bytesToBase64(CBVersionCodeUtil.getVersionCode(version)).getBytes());
		out.write(CBConverter.bytesToBase64(CBRSA.encrypt(key, CBHash.getHashByBytes(CBDataPackage.FLAG_HASH_MD5, out.toByteArray()))).getBytes());
		out.write(closer.getBytes());
		return out.toByteArray();
	}

	static byte[] read(String file) throws Exception {
		return Files.readAllBytes(Paths.get(file));
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/** Server-side session: the client's random from the handshake, its own random and id */
	static class Session implements CBSessionContext {
		final String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		final String serverRandom = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		String clientRandom;
		boolean loggedIn;

		@Override
		public String getClientRandom() {
			return clientRandom;
		}

		@Override
		public String getServerRandom() {
			return serverRandom;
		}

		@Override
		public String getSessionId() {
			return id;
		}

		@Override
		public int getContextType() {
			return CONTEXT_TYPE_SERVER;
		}
	}

	/** Server key store: the private key, and the keys CBLicenseUtil derives from the licence */
	static class ServerKeyStore implements CBKeyStore {
		final RSAPrivateKey privateKey;
		final byte[] licenseKey;

		ServerKeyStore(RSAPrivateKey privateKey, byte[] licenseKey) {
			this.privateKey = privateKey;
			this.licenseKey = licenseKey;
		}

		@Override
		public RSAPublicKey getPublicKey(String id) {
			return null;
		}

		@Override
		public RSAPrivateKey getPrivateKey(String id) {
			return privateKey;
		}

		@Override
		public byte[] getEncryptKey(String id) {
			return CBLicenseUtil.getKey(licenseKey, id);
		}

		@Override
		public RSAPublicKey getPublicKey() {
			return getPublicKey(null);
		}

		@Override
		public RSAPrivateKey getPrivateKey() {
			return getPrivateKey(null);
		}

		@Override
		public byte[] getEncryptKey() {
			return getEncryptKey(null);
		}
	}
}
