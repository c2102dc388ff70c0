/*
 * Splits a signed resource file into its payload and a trailer, checks the trailer's signature,
 * and exposes the outcome. The constructor reads the whole file and picks a trailer layout from
 * the extension. It cuts the encrypted digest and the version code off the end, decrypts the
 * digest with the client public key, and has verify hash the bytes before the digest and compare
 * the two. Any Exception is logged and swallowed, which leaves pass false and can leave data,
 * version or hash null, so callers check isPass before using the other getters.
 */
package com.lanvelix.cbframework.templatemanager;

import com.lanvelix.cbframework.common.security.CBRSA;
import com.lanvelix.cbframework.common.util.CBArrayUtil;
import com.lanvelix.cbframework.common.util.CBConverter;
import com.lanvelix.cbframework.common.util.CBFileOperator;
import com.lanvelix.cbframework.common.util.CBHash;
import com.lanvelix.cbframework.common.util.CBStreamOperator;
import com.lanvelix.cbframework.common.util.CBVersionCodeUtil;
import com.lanvelix.cbframework.log.CBLogger;
import com.lanvelix.cbframework.security.CBClientKeyStore;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Locale;

public class CBResourceFile {
    /**
     * Stays false unless verify succeeds; because the constructor catches every Exception, this
     * flag is the only sign of a bad or unreadable file.
     */
    private boolean pass = false;
    /**
     * Selects the digest algorithm handed to CBHash; the one-argument constructor passes 1.
     */
    private int hashType;
    
    /**
     * Covers only the payload, without the version code, the signature or any closing comment
     * marker.
     */
    private InputStream data;
    private String hash;
    private String version;
    private byte[] versionCode;
    
    public CBResourceFile(String fileName) {
        this(fileName, 1);
    }
    
    public CBResourceFile(String fileName, int hashType) {
        try {
            this.hashType = hashType;
            byte[] buff = CBFileOperator.getFileContent(fileName);
            // Lower-cased so the extension checks ignore case; any other extension leaves comBegin
            // null and is parsed with the binary trailer layout.
            String lowercaseFileName = fileName.toLowerCase(Locale.CHINA);
            String comBegin = null;
            String comEnd = null;
            
            if (lowercaseFileName.endsWith(".js")) {
                comBegin = "//";
                comEnd = "";
            } else if (lowercaseFileName.endsWith(".json")) {
                comBegin = "/*";
                comEnd = "*/";
            } else if (lowercaseFileName.endsWith(".css")) {
                comBegin = "/*";
                comEnd = "*/";
                // 文件末尾不是 "*/" 时没有结束注释符
                if (buff[buff.length - 2] != '*' || buff[buff.length - 1] != '/') {
                    comEnd = "";
                }
            } else if (lowercaseFileName.endsWith(".xml")) {
                comBegin = "<!--";
                comEnd = "-->";
            }
            
            // 文件尾部依次为版本号、签名和结束注释符
            int pubKeyLen = CBClientKeyStore.INSTANCE.getPublicKey().getModulus().bitLength() / 8;
            int comLen = 0;
            int dataLen;
            byte[] digest = null;
            // Binary layout: payload, then 6 raw version-code bytes, then the raw digest of
            // pubKeyLen bytes.
            if (comBegin == null) {
                digest = new byte[pubKeyLen];
                dataLen = buff.length - pubKeyLen;
                System.arraycopy(buff, dataLen, digest, 0, pubKeyLen);
                versionCode = new byte[6];
                dataLen -= 6;
                System.arraycopy(buff, dataLen, versionCode, 0, 6);
            } else {
                if (comEnd != null) {
                    comLen = comEnd.length();
                }
                // 文本文件中签名和版本号以Base64存放
                pubKeyLen = (pubKeyLen / 3 + (pubKeyLen % 3 == 0 ? 0 : 1)) * 4;
                byte[] digestB64 = new byte[pubKeyLen];
                dataLen = buff.length - pubKeyLen - comLen;
                System.arraycopy(buff, dataLen, digestB64, 0, pubKeyLen);
                digest = CBConverter.base64ToBytes(new String(digestB64));
                
                // The 6-byte version code takes 8 Base64 characters, which sit just before the
                // encoded digest.
                versionCode = new byte[8];
                dataLen -= 8;
                System.arraycopy(buff, dataLen, versionCode, 0, 8);
                versionCode = CBConverter.base64ToBytes(new String(versionCode));
            }
            version = CBVersionCodeUtil.getVersionString(versionCode);
            
            byte[] decrypted = CBRSA.decrypt(CBClientKeyStore.INSTANCE.getPublicKey(), digest);
            // The signed region ends where the digest starts, so it includes the version code but
            // not the digest or the closing marker; for text files pubKeyLen here is the encoded
            // length.
            pass = verify(buff, buff.length - pubKeyLen - comLen, decrypted);
            data = new ByteArrayInputStream(buff, 0, dataLen);
        } catch (Exception e) {
            CBLogger.d("Parse resource file error: " + fileName);
            CBLogger.t(e);
        }
    }
    
    /**
     * 计算hash并比较
     */
    private boolean verify(byte[] buff, int hlen, byte[] cmp) throws Exception {
        // Stores the hex hash before comparing, so getHash has a value even when the comparison
        // fails; checkResource in CBResourceManager matches this value against the manifest.
        InputStream in = new ByteArrayInputStream(buff, 0, hlen);
        byte[] buf = CBHash.getHashByInputStream(hashType, in);
        hash = CBConverter.bytesToHex(buf);
        CBStreamOperator.close(in);
        return CBArrayUtil.isEqual(buf, cmp, false);
    }
    
    public String getVersion() {
        return version;
    }
    
    public String getHash() {
        return this.hash;
    }
    
    public byte[] getVersionCode() {
        return versionCode;
    }
    
    public InputStream getData() {
        return this.data;
    }
    
    public boolean isPass() {
        return this.pass;
    }
}
