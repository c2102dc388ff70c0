/*
 * Builds, once at class load, the single DefaultHttpClient that the request classes share. It sets
 * 30-second socket and connect timeouts, 8 KB socket buffers and HTTP/1.1 with UTF-8. It registers
 * plain http on port 80 and https on port 443 backed by a bundled trust store, allows up to 10
 * connections per route through a thread-safe connection manager and never follows redirects.
 * Initialization reads CBFramework.getApplication(), so the application must be available before
 * this class is first used.
 */
package com.lanvelix.cbframework.communication;

import android.content.Context;

import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.R;
import com.lanvelix.cbframework.log.CBLogger;

import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * 根据定义的{@link HttpParams}创建的HttpClient
 */
public class CBHttpClient {
    
    /**
     * {@link org.apache.http.client.HttpClient}静态单例
     */
    public static final DefaultHttpClient INSTANCE;
    
    static {
        HttpParams params = new BasicHttpParams();
        // Both timeouts are in milliseconds; CBHttpRequestImp.setTimeout later overwrites them on
        // this client's parameters.
        params.setIntParameter(HttpConnectionParams.SO_TIMEOUT, 30000);
        params.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 30000);
        params.setIntParameter(HttpConnectionParams.SOCKET_BUFFER_SIZE, 8 * 1024);
        params.setBooleanParameter(HttpConnectionParams.TCP_NODELAY, true);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        // With expect-continue, a request with a body sends its headers first and waits for the
        // server's interim 100 Continue reply before sending the body.
        HttpProtocolParams.setUseExpectContinue(params, true);
        
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        // If any step here throws, for example a missing resource or an unreadable keystore, the
        // error is logged and only the http scheme ends up registered.
        try {
            // 使用应用内置的信任证书库
            // The trust store is a BKS keystore read from a bundled raw resource. TLS peers are
            // checked against the certificates in that store.
            KeyStore trustStore = KeyStore.getInstance("BKS");
            Context context = CBFramework.getApplication();
            InputStream is = context.getResources().openRawResource(
                    R.raw.cbframework_trustcerts);
            trustStore.load(is, "".toCharArray());
            // The resource stream is closed only after a successful load.
            is.close();
            SSLSocketFactory sslSocketFactory = new SSLSocketFactory(trustStore);
            // The browser-compatible verifier checks the host name against the certificate and
            // accepts wildcard names in the way browsers do.
            sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
        } catch (Exception e) {
            CBLogger.t(e);
        }
        // At most 10 concurrent connections are opened to the same route.
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(10));
        
        // The thread-safe manager lets requests on several threads share this one client and its
        // pool.
        ClientConnectionManager connManager = new ThreadSafeClientConnManager(params,
                schemeRegistry);
        INSTANCE = new DefaultHttpClient(connManager, params);
        
        // Redirects are never followed: a 3xx reply reaches CBHttpRequestImp as a non-200 status,
        // which it treats as an error.
        INSTANCE.setRedirectHandler(new RedirectHandler() {
            
            public URI getLocationURI(HttpResponse response, HttpContext context)
                    throws ProtocolException {
                return null;
            }
            
            public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
                return false;
            }
        });
        
    }
    
}
