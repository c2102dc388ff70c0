/*
 * Runs one Apache HTTP request through the shared CBHttpClient client. dataRequest returns a
 * CBHttpResponse whose body is read later, while streamRequest and fileRequest copy the body to a
 * stream or file with progress callbacks. Every request gets an Accept-Encoding: gzip header, and
 * both read paths unwrap a gzip Content-Encoding. dataRequest also hands each 200 response to
 * CBSessionManager.updateSession. Each entry point checks network state first and maps failures to
 * CBCommunicationException or CBIOException with a code; setTimeout changes the shared client for
 * all instances.
 */
package com.lanvelix.cbframework.communication;

import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.common.exception.CBCommunicationException;
import com.lanvelix.cbframework.common.exception.CBException;
import com.lanvelix.cbframework.common.exception.CBIOException;
import com.lanvelix.cbframework.common.util.CBStreamOperator;
import com.lanvelix.cbframework.log.CBLogger;
import com.lanvelix.cbframework.security.CBSessionManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * HTTP{@link CBHttpRequest}实现
 * 
 * @see CBHttpRequest
 */
public class CBHttpRequestImp implements CBHttpRequest {
    
    private HttpUriRequest request;
    
    /**
     * Set only by abort and never cleared.
     */
    private boolean aborted;
    
    /**
     * All instances share one client, and so one cookie store and one connection pool.
     */
    private static final DefaultHttpClient httpClient = CBHttpClient.INSTANCE;
    
    /**
     * 创建CBHttpRequestImp
     * 
     * @param request
     *            HttpUriRequest对象
     */
    public CBHttpRequestImp(HttpUriRequest request) {
        // Asks the server for gzip; both dataRequest and streamRequest decompress when the reply
        // says it is gzip.
        request.addHeader("Accept-Encoding", "gzip");
        this.request = request;
    }
    
    @Override
    public URI getURI() {
        return this.request.getURI();
    }
    
    @Override
    public void abort() {
        // Aborting the underlying request interrupts an execute that is still in progress; the
        // flag records the abort for isAborted.
        this.request.abort();
        this.aborted = true;
    }
    
    @Override
    public boolean isAborted() {
        return this.aborted;
    }
    
    @Override
    public CBHttpResponse dataRequest() throws CBCommunicationException,
            CBException {
        CBHttpResponseImp httpResponse = null;
        // Checked before any network call is made.
        if (CBFramework.getCurrentNetworkState() == CBFramework.STATE_NET_NULL) {
            throw new CBCommunicationException("无网络连接！");
        }
        // A second wrapper over the same request is passed to the session manager together with
        // the response.
        CBHttpRequestImp requestCopy = new CBHttpRequestImp(request);
        try {
            
            CBLogger.d(request.getRequestLine().toString());
            HttpResponse response = httpClient.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only status 200 yields a response; any other status logs the headers and body and
            // throws.
            switch (statusCode) {
                case HttpStatus.SC_OK:
                    // The body is not read here; getResponseData reads it on first call, so the
                    // entity stays open until then.
                    httpResponse = new CBHttpResponseImp(response, httpClient);
                    // The session is updated on every 200 reply, before the response is returned.
                    CBSessionManager.updateSession(requestCopy, httpResponse);
                    break;
                default:
                    Header[] headers = response.getAllHeaders();
                    for (Header header : headers) {
                        CBLogger.d(header.getName() + "=" + header.getValue());
                    }
                    CBLogger.i(headers.toString());
                    
                    HttpEntity entity = response.getEntity();
                    String content = new String(CBStreamOperator
                            .getInputStreamBytes(entity.getContent()));
                    CBLogger.d("content=" + content);
                    
                    // The body has already been fully read for logging when this is thrown.
                    throw new CBCommunicationException("MPCC008");
            }
            
        } catch (ClientProtocolException e) {
            // Protocol errors and other IO errors are reported under different codes.
            throw new CBCommunicationException(e, "MPCC004");
        } catch (IOException e) {
            throw new CBCommunicationException(e, "MPCC005");
        }
        // Only reached on the 200 path, so the result is never null.
        return httpResponse;
    }
    
    @Override
    public void streamRequest(OutputStream destOutputStream, CBStreamRequestListener streamRequestListener)
            throws CBCommunicationException, CBIOException {
        // A buffer size of 0 makes the overload derive the size from the content length.
        streamRequest(destOutputStream, streamRequestListener, 0);
    }
    
    /**
     * bufferSize is used as the read buffer size and the progress step in bytes. 0 means derive it
     * from the content length.
     */
    public void streamRequest(OutputStream destOutputStream, CBStreamRequestListener streamRequestListener, int bufferSize)
            throws CBCommunicationException, CBIOException {
        if (CBFramework.getCurrentNetworkState() == CBFramework.STATE_NET_NULL) {
            throw new CBCommunicationException("MPCC011");
        }
        
        InputStream inputStream = null;
        InputStream rawInputStream = null;
        try {
            HttpResponse response = httpClient.execute(request);
            CBLogger.d(request.getRequestLine().toString());
            int statusCode = response.getStatusLine().getStatusCode();
            switch (statusCode) {
                case HttpStatus.SC_OK:
                    // Content length is -1 when the server does not state it.
                    long totalLength = response.getEntity().getContentLength();
                    // 未指定时按内容长度计算每次读取的缓冲区大小
                    if (bufferSize == 0) {
                        // A known length is split into about 20 steps and clamped to 1 KB–100 KB:
                        // 1,000,000 bytes gives 50,000; 10,000 gives 500, raised to 1,024;
                        // 5,000,000 gives 250,000, cut to 102,400. An unknown length uses 10 KB.
                        if (totalLength != -1) {
                            int portion = (int) (totalLength / 20);
                            if (portion < 1024) {
                                portion = 1024;
                            }
                            if (portion > 100 * 1024) {
                                portion = 100 * 1024;
                            }
                            bufferSize = portion;
                        } else {
                            // 无法获取长度
                            bufferSize = 10 * 1024;
                        }
                    }
                    
                    inputStream = response.getEntity().getContent();
                    
                    Header contentEncoding = response
                            .getFirstHeader("Content-Encoding");
                    if (contentEncoding != null
                            && "gzip".equals(contentEncoding.getValue())) {
                        // The raw stream is kept so the finally block closes it as well as the
                        // gzip wrapper.
                        rawInputStream = inputStream;
                        inputStream = new GZIPInputStream(inputStream);
                    }
                    
                    int length = -1;
                    int bytesSinceProgress = 0;
                    long totalBytesRead = 0;
                    // A read may return fewer bytes than the buffer holds, which is why progress
                    // is counted separately from reads.
                    byte[] data = new byte[bufferSize];
                    while ((length = inputStream.read(data)) != -1) {
                        destOutputStream.write(data, 0, length);
                        totalBytesRead = totalBytesRead + length;
                        // Bytes carry over between reads: with a 1,024-byte step, reads of 600 and
                        // 600 reach 1,200, fire one onData and leave 176 toward the next step.
                        bytesSinceProgress = bytesSinceProgress + length;
                        // Progress is reported only when the length is known and a listener is
                        // set; a final remainder smaller than one step gets no callback.
                        if ((totalLength != -1) && (streamRequestListener != null)
                                && (bytesSinceProgress >= bufferSize)) {
                            bytesSinceProgress = bytesSinceProgress - bufferSize;
                            streamRequestListener.onData(totalLength, totalBytesRead);
                        }
                    }
                    break;
                default:
                    Header[] headers = response.getAllHeaders();
                    for (Header header : headers) {
                        CBLogger.d(header.getName() + "=" + header.getValue());
                    }
                    CBLogger.i(headers.toString());
                    
                    HttpEntity entity = response.getEntity();
                    String content = new String(CBStreamOperator
                            .getInputStreamBytes(entity.getContent(), true));
                    CBLogger.d("content=" + content);
                    
                    throw new CBCommunicationException("MPCC012");
            }
        } catch (ClientProtocolException e) {
            // Unlike dataRequest, an IO failure while streaming is reported as CBIOException
            // rather than CBCommunicationException.
            throw new CBCommunicationException(e, "MPCC013");
        } catch (IOException e) {
            // 读写流发生异常
            throw new CBIOException(e, "MPCC014");
        } finally {
            // Both input streams are closed on every path; destOutputStream is left open because
            // the caller owns it.
            CBStreamOperator.close(inputStream);
            CBStreamOperator.close(rawInputStream);
        }
        
    }
    
    /**
     * Makes sure the folder that will hold dstPath exists, so that opening a FileOutputStream on
     * it can succeed.
     */
    private void createParentDirectories(String dstPath) {
        // A null or empty path does nothing.
        if (dstPath == null || dstPath.length() <= 0) {
            return;
        }
        
        String parentDirPath;
        File file = new File(dstPath);
        
        // An existing directory path is created as is. Otherwise the part before the last "/" is
        // used, or the file's own folder for a name without one; only "/" is treated as a
        // separator.
        if (file.isDirectory()) {
            parentDirPath = dstPath;
        } else {
            if (dstPath.lastIndexOf("/") == -1) {
                parentDirPath = file.getAbsoluteFile().getParent();
            } else {
                // For example "dl/a/b.zip" gives "dl/a".
                parentDirPath = dstPath.substring(0, dstPath.lastIndexOf("/"));
            }
        }
        
        // If mkdirs fails, opening the file in fileRequest throws FileNotFoundException, which is
        // reported as CBIOException.
        File parentDir = new File(parentDirPath);
        if (!parentDir.exists()) {
            // 创建目录
            parentDir.mkdirs();
        }
    }
    
    @Override
    public void fileRequest(String filePath, CBStreamRequestListener streamRequestListener)
            throws CBCommunicationException, CBIOException {
        fileRequest(filePath, streamRequestListener, 0);
    }
    
    public void fileRequest(String filePath, CBStreamRequestListener streamRequestListener,
            int bufferSize) throws CBCommunicationException, CBIOException {
        // The network is checked before any directory or file is created.
        if (CBFramework.getCurrentNetworkState() == CBFramework.STATE_NET_NULL) {
            throw new CBCommunicationException("MPCC015");
        }
        createParentDirectories(filePath);
        FileOutputStream fileOutputStream = null;
        try {
            // Opening the stream truncates an existing file at this path.
            fileOutputStream = new FileOutputStream(filePath);
            // Exceptions from streamRequest propagate; the stream is still closed and whatever was
            // written stays in the file.
            streamRequest(fileOutputStream, streamRequestListener, bufferSize);
        } catch (FileNotFoundException notFoundException) {
            throw new CBIOException(notFoundException, "MPCC016");
        } finally {
            CBStreamOperator.close(fileOutputStream);
        }
    }
    
    /**
     * 设置超时时间（单位毫秒）
     * 
     * @param time
     *            超时时间
     */
    public static void setTimeout(int time) {
        // The parameters belong to the shared client, so the new timeouts apply to requests made
        // afterwards by every instance.
        httpClient.getParams().setIntParameter(
                HttpConnectionParams.SO_TIMEOUT, time);
        httpClient.getParams().setIntParameter(
                HttpConnectionParams.CONNECTION_TIMEOUT, time);
    }
    
}
