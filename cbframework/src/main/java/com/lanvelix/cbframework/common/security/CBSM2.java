/*
 * Exposes SM2 public-key encryption, decryption, signing and verification as static methods over
 * one shared SM2 object from the baselib crypto library. The certificate and private key are
 * loaded into that object by the two setters, so those settings apply to every later operation.
 * Each operation converts an SM2Exception into a CBException carrying the code "MPCM033".
 */
package com.lanvelix.cbframework.common.security;

import com.lanvelix.cbframework.common.exception.CBException;
import com.lsy.baselib.crypto.algorithm.SM2;
import com.lsy.baselib.crypto.exception.SM2Exception;

import java.security.KeyPair;

public class CBSM2 {

    /**
     * Static and shared: setting a certificate or private key here replaces it for every caller in
     * the process.
     */
    static SM2 sm2= new SM2();
    /**
     * 设置证书
     *
     * @param certificatePath NOT NULL
     */
    public static void setCertificate(String certificatePath ) {
        sm2.setCertificate(certificatePath);
    }

    public static void setPrivateKey(String privateKeyPath,String privateKeyPass){
        sm2.setPrivateKey(privateKeyPath,privateKeyPass);
    }
    /**
     * 产生密钥对
     */
    public void generateKeyPair() {
        KeyPair kp = null;
        String hexPublickey = null;
        String hexPrivatekey = null;
        // Any exception from key generation is caught and printed, so this method never throws.
        try {
            kp = SM2.generateKeyPair();
            hexPublickey = SM2.getPublicKey(kp);
            hexPrivatekey =SM2.getPrivateKey(kp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * SM2解密算法
     *
     * @param cipherData NOT NULL
     * @return 返回解密后数据
     * @throws CBException
     */
    public static byte[] decrypt(byte[] cipherData) throws CBException {
        byte[] data = null;
        try {
            data=sm2.decrypt(cipherData);
        } catch (SM2Exception e) {
            e.printStackTrace();
            // All four operations use the same code "MPCM033", so only the wrapped cause tells
            // failures apart; decrypt and encrypt also print the trace first, while signature and
            // verify do not.
            throw new CBException(e,"MPCM033");
        }
        return data;
    }

    /**
     * 公钥加密，需要证书。
     *
     * @param data NOT NULL
     * @return 返回加密后数据
     * @throws CBException
     */
    public static byte[] encrypt(byte[] data) throws CBException {
        byte[] cipher = null;
        try {
            cipher=sm2.encrypt(data);
        } catch (SM2Exception e) {
            e.printStackTrace();
            throw new CBException(e,"MPCM033");
        }
        return cipher;
    }

    /**
     * SM2签名算法
     *
     * @param data
     * @return 签名数据
     * @throws CBException
     */
    public static byte[] signature(byte[] data) throws CBException {
        byte[] signedData = null;
        try {
             signedData=sm2.sign(data);
        } catch (SM2Exception e) {
            throw new CBException(e,"MPCM033");
        }
        return signedData;
    }

    /**
     * SM2验签算法
     *
     * @param data
     * @param sign
     * @return 验签是否通过
     * @throws CBException
     */
    public static boolean verify(byte[] data,byte[] sign ) throws CBException {
        // A false result can only come from sm2.verify itself, because a failure is rethrown
        // instead of returning this initial value.
        boolean isOk = false;
        try {
             isOk=sm2.verify(data, sign);
        } catch (SM2Exception e) {
            throw new CBException(e,"MPCM033");
        }
        return isOk;
    }
}
