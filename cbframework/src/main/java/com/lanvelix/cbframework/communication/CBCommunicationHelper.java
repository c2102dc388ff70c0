/*
 * Builds and sends framework requests to the server. businessRequest wraps a JSON business object
 * in a CBComPackage built from the session manager and client key store, posts the package's JSON
 * form and parses the reply into a new package. bitmapRequest posts the same kind of envelope but
 * decodes the raw reply bytes as an image. fileSync can first ask the manifest-update endpoint for
 * the server's MD5 of a file, then downloads it from the device-type data path, checks the hash
 * and saves it under the release path. fileDownload streams into a ".tmp~" sibling and renames it
 * over the target. The three-argument request overloads are static synchronized, so business and
 * bitmap requests share the class lock and run one at a time.
 */
package com.lanvelix.cbframework.communication;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanvelix.cbframework.CBConstant;
import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.common.exception.CBException;
import com.lanvelix.cbframework.common.util.CBConverter;
import com.lanvelix.cbframework.common.util.CBDeviceUtil;
import com.lanvelix.cbframework.common.util.CBFileOperator;
import com.lanvelix.cbframework.common.util.CBHash;
import com.lanvelix.cbframework.log.CBLogger;
import com.lanvelix.cbframework.security.CBClientKeyStore;
import com.lanvelix.cbframework.security.CBComPackage;
import com.lanvelix.cbframework.security.CBDataPackage;
import com.lanvelix.cbframework.security.CBSessionManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;

/**
 * 通信辅助类，提供数据通信操作
 */
public class CBCommunicationHelper {
    
    /**
     * Computed once when the class loads and used as the path segment between URL_DATA and a file
     * uri, as in URL_DATA + deviceType + "/" + uri.
     */
    private static String deviceType;
    
    static {
        // A fixed locale for lower-casing keeps this path segment the same whatever the device's
        // default locale is.
        deviceType = CBDeviceUtil.getDeviceType().toLowerCase(Locale.CHINA);
    }
    
    /**
     * 向服务器发送业务数据请求
     * 
     * @param url
     *            请求地址
     * @param business
     *            业务数据
     * @return 服务器响应数据，失败时返回null
     */
    public static CBComPackage businessRequest(String url, JSONObject business) {
        // The default strategy 3DES is passed on as the encrypt flag.
        return businessRequest(url, business, CBDataPackage.FLAG_ENCRYPT_3DES);
    }
    
    /**
     * 向服务器发送业务数据请求
     * 
     * @param url
     *            请求地址
     * @param business
     *            业务数据
     * @param strategy
     *            加密标志
     * @return 服务器响应数据，失败时返回null
     */
    public synchronized static CBComPackage businessRequest(String url,
                                                            JSONObject business, int strategy) {
        // Any exception is logged and turned into a null return, so callers must check for null;
        // this includes a failed dataRequest and an unparsable reply.
        try {
            CBComPackage cbComPackage = new CBComPackage(
                    CBSessionManager.INSTANCE, CBClientKeyStore.INSTANCE);
            CBDataPackage dataPackage = cbComPackage.getDataPackage();
            
            // 设置安全策略
            dataPackage.setEncryptFlag(strategy);
            // The hash flag is always MD5 and the signature flag always none; only encryption
            // varies with the strategy.
            dataPackage.setHashFlag(CBDataPackage.FLAG_HASH_MD5);
            dataPackage.setSignatureFlag(CBDataPackage.FLAG_SIGNATURE_NONE);
            
            // A null business object still sends a package, just without business bytes, instead
            // of failing.
            if (business != null) {
                String businessString = business.toString();
                CBLogger.d("send business:" + businessString);
                // The business text is encoded with the platform default charset, while the outer
                // package string below is encoded explicitly as UTF-8.
                dataPackage.setBusiness(business.toString().getBytes());
            } else {
                CBLogger.d("send business:null");
            }
            
            // 构造请求地址
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                // A relative path is joined to the base by plain concatenation, so any separating
                // slash must already be part of URL_BASE or the path; http and https URLs pass
                // through unchanged.
                url = String.format("%s%s", CBConstant.URL_BASE, url);
            }
            
            // 发送请求
            HttpPost request = new HttpPost(url);
            // The whole package, with the flags and business bytes set above, is serialized to
            // JSON and sent as the raw POST body.
            request.setEntity(new ByteArrayEntity(cbComPackage.toJSONString()
                    .getBytes("UTF-8")));
            // dataRequest throws when there is no network or the status is not 200; either case
            // ends in the catch below.
            CBHttpResponse response = new CBHttpRequestImp(request)
                    .dataRequest();
            
            // 构造返回数据包对象
            cbComPackage = new CBComPackage(CBSessionManager.INSTANCE,
                    CBClientKeyStore.INSTANCE);
            // The reply bytes are turned into a string with the platform default charset before
            // parsing.
            cbComPackage.parseJSONString(new String(response.getResponseData()));
            return cbComPackage;
        } catch (Exception e) {
            CBLogger.t(e);
            return null;
        }
    }
    
    /**
     * 文件同步，检查服务器文件MD5值
     * 
     * @param uri
     *            文件的相对服务器绝对路径
     * @return 同步得到的文件数据
     * @throws CBException
     *             同步出错时抛出此异常
     */
    public static byte[] fileSync(String uri) throws CBException {
        // Defaults to checking the server's MD5 first.
        return fileSync(uri, true);
    }
    
    /**
     * 文件同步
     * 
     * @param uri
     *            文件的相对服务器绝对路径
     * @param checkMD5
     *            是否检查MD5值
     * @return 同步得到的文件数据
     * @throws CBException
     *             无网络连接、握手失败或者同步出错时抛出此异常
     */
    public static byte[] fileSync(String uri, boolean checkMD5)
            throws CBException {
        // This check sits outside the try, so this exception reaches the caller as is; every later
        // failure is rewrapped by the catch below.
        if (CBFramework.getCurrentNetworkState() == CBFramework.STATE_NET_NULL) {
            throw new CBException("无网络连接");
        }
        try {
            // Starts as an empty string so the null test below lets the download go ahead when
            // checkMD5 is false; only a server result other than 1 sets it to null.
            String manifestHash = "";
            
            CBLogger.d("开始文件同步...");
            if (checkMD5) {
                CBLogger.d("检查服务器文件MD5值...");
                // The MD5 check needs a finished handshake; any other state aborts the sync.
                if (CBSessionManager.getHandshakeState() != CBConstant.STATE_DONE) {
                    throw new CBException("协商失败");
                }
                
                // The local copy is hashed with MD5 and hex-encoded, then sent along with the uri
                // so the server can compare it with its own copy.
                byte[] clientContent = CBFramework.getFileContent(uri);
                String hash = CBConverter.bytesToHex(CBHash.getHashByBytes(CBDataPackage.FLAG_HASH_MD5,
                        clientContent));
                
                JSONObject business = new JSONObject();
                business.put("url", uri);
                business.put("type", "MD5");
                business.put("hash", hash);
                
                // Uses the default 3DES strategy; if businessRequest returns null, the next
                // statement throws NullPointerException, which the catch turns into CBException.
                CBComPackage receivePackage = businessRequest(
                        CBConstant.URL_MANIFESTUPDATE, business);
                
                business = new JSONObject(new String(receivePackage
                        .getDataPackage().getBusiness()));
                // A result of 1 supplies the hash the download must match; any other result makes
                // the method return null without downloading.
                if (business.getInt("result") == 1) {
                    manifestHash = business.getString("hash");
                } else {
                    manifestHash = null;
                }
            }
            
            // A null return means no download happened and nothing was saved.
            if (manifestHash == null) {
                return null;
            }
            
            // 下载文件
            CBLogger.d("开始下载文件...");
            // For example, uri "a/b.json" gives URL_DATA + deviceType + "/a/b.json".
            String requestUrl = String.format("%s%s/%s", CBConstant.URL_DATA,
                    deviceType, uri);
            CBLogger.d("文件同步地址：" + requestUrl);
            HttpGet request = new HttpGet(requestUrl);
            CBHttpResponse response = new CBHttpRequestImp(request)
                    .dataRequest();
            byte[] serverContent = response.getResponseData();
            
            // 检查下载文件hash值
            if (checkMD5 && !manifestHash.equals(CBConverter
                    .bytesToHex(CBHash.getHashByBytes(CBDataPackage.FLAG_HASH_MD5, serverContent)))) {
                CBLogger.d("文件同步出错!");
                throw new CBException("");
            }
            
            // 保存文件
            String filePath = CBConstant.PATH_RELEASE + uri;
            CBFileOperator.saveToFileByBytes(filePath, serverContent);
            
            CBLogger.d("文件同步成功!");
            
            return serverContent;
        } catch (Exception e) {
            CBLogger.t(e);
            // Every failure inside the try, including the CBException thrown above, is logged and
            // rewrapped as a new CBException.
            throw new CBException(e, "");
        }
    }
    
    /**
     * 从指定路径下载文件
     * 
     * @param url
     *            要获取的文件的完整地址
     * @param filePath
     *            要保存的文件路径
     * @param listener
     *            下载监听器
     * @throws CBException
     *             如果下载过程出错则抛出异常
     */
    public static void fileDownload(String url, String filePath,
                                    CBFileDownloadListener listener)
            throws CBException {
        // The body is written to a temporary sibling first, so the target is only replaced after
        // fileRequest has returned without an exception.
        HttpGet request = new HttpGet(url);
        File temp = new File(filePath + ".tmp~");
        // Clears any temporary file left by an earlier run before writing.
        temp.delete();
        // Exceptions from fileRequest propagate from here, leaving the target untouched; the
        // temporary file may remain.
        new CBHttpRequestImp(request).fileRequest(temp.getPath(), listener);
        File target = new File(filePath);
        // The old target is removed before the rename; if renameTo then fails, the old file is
        // already gone and CBException is thrown.
        target.delete();
        if (temp.renameTo(target)) {
            if (listener != null) {
                // onFinish is called here, after the rename, so a listener sees it only once the
                // file is in its final place.
                listener.onFinish();
            }
        } else {
            throw new CBException("下载文件出现错误");
        }
    }
    
    /**
     * 下载文件
     * 
     * @param uri
     *            要获取的文件相对服务器绝对路径
     * @param listener
     *            下载监听器
     * @throws CBException
     *             如果下载过程出错则抛出异常
     */
    public static void fileDownload(String uri, CBFileDownloadListener listener)
            throws CBException {
        // Builds the same data URL and release path as fileSync, but skips the hash check.
        String url = String.format("%s%s/%s", CBConstant.URL_DATA, deviceType,
                uri);
        String filePath = CBConstant.PATH_RELEASE + uri;
        fileDownload(url, filePath, listener);
    }
    
    /**
     * 向服务器发送业务数据请求（返回Bitmap类型）
     * 
     * @param uri
     *            请求地址IP之后的部分
     * @param business
     *            业务数据
     * @return 服务器响应数据
     */
    public static Bitmap bitmapRequest(String uri, JSONObject business) {
        // Defaults to 3DES encryption, like businessRequest.
        return bitmapRequest(uri, business, CBDataPackage.FLAG_ENCRYPT_3DES);
    }
    
    /**
     * 向服务器发送业务数据请求（返回Bitmap类型）
     * 
     * @param uri
     *            请求地址IP之后的部分
     * @param business
     *            业务数据
     * @param strategy
     *            加密标志
     * @return 服务器响应数据
     */
    public synchronized static Bitmap bitmapRequest(String uri,
                                                    JSONObject business,
                                                    int strategy) {
        // Uses the same envelope as businessRequest, but the reply is not parsed as a package: the
        // raw body is decoded as an image.
        try {
            CBComPackage cbComPackage = new CBComPackage(
                    CBSessionManager.INSTANCE, CBClientKeyStore.INSTANCE);
            CBDataPackage dataPackage = cbComPackage.getDataPackage();
            
            // 设置安全策略
            dataPackage.setEncryptFlag(strategy);
            dataPackage.setHashFlag(CBDataPackage.FLAG_HASH_MD5);
            dataPackage.setSignatureFlag(CBDataPackage.FLAG_SIGNATURE_NONE);
            
            // Unlike businessRequest, business must not be null; a null here throws
            // NullPointerException, which the catch turns into a null return.
            dataPackage.setBusiness(business.toString().getBytes());
            
            // 构造请求地址
            String url = String.format("%s%s", CBConstant.URL_BASE, uri);
            
            // 发送请求
            HttpPost request = new HttpPost(url);
            // The uri here is always prefixed with URL_BASE, whereas businessRequest leaves
            // absolute http and https URLs unchanged.
            request.setEntity(new ByteArrayEntity(cbComPackage.toJSONString()
                    .getBytes("UTF-8")));
            CBHttpResponse response = new CBHttpRequestImp(request)
                    .dataRequest();
            // An empty body gives null instead of an attempt to decode zero bytes.
            if (response == null || response.getResponseData() == null) {
                return null;
            }
            
            byte[] bitmapBytes = response.getResponseData();
            if (bitmapBytes == null || bitmapBytes.length <= 0) {
                return null;
            }
            
            // BitmapFactory returns null when the bytes are not a decodable image, so null also
            // covers a non-image reply.
            return BitmapFactory.decodeStream(new ByteArrayInputStream(
                    bitmapBytes));
        } catch (Exception e) {
            CBLogger.t(e);
            return null;
        }
    }
    
    /**
     * 设置超时时间（单位毫秒）
     * 
     * @param time
     *            超时时间
     */
    public static void setTimeout(int time) {
        // Changes the timeouts of the single shared client, so every later request made through
        // the framework is affected, not only this helper's.
        CBHttpRequestImp.setTimeout(time);
    }
    
}
