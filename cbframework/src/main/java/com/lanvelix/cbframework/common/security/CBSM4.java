package com.lanvelix.cbframework.common.security;

import com.lanvelix.cbframework.common.exception.CBException;
import com.lsy.baselib.crypto.algorithm.SM4;
import com.lsy.baselib.crypto.exception.SM4Exception;

public class CBSM4 {

    /**
     * SM4加密，出错时返回null
     *
     * @param key
     * @param data
     * @param mode 加密模式
     * @param iv
     * @return 密文
     * @throws CBException
     */
    public static byte[] encrypt(byte[] key, byte[] data, String mode,
            byte[] iv) throws CBException {
        byte[] encryptedMessage = null;

        try {
            // This wrapper takes the key first, the library takes the data first. Any exception is
            // swallowed and null returned, so callers must check for null.
            encryptedMessage = SM4.encrypt(data, key, mode, iv);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encryptedMessage;
    }

    /**
     * SM4解密，出错时返回null
     *
     * @param key
     *            秘钥
     *
     * @param cipher
     *            密文原文
     *
     * @param mode
     *            加密模式
     *
     * @param iv
     *            iv
     *
     * @return 明文
     * @throws CBException
     */

    public static byte[] decrypt(byte[] key, byte[] cipher, String mode,
            byte[] iv) throws CBException {
        byte[] decryptedMessage = null;
        try {
            // Only SM4Exception becomes null here; other runtime exceptions propagate, unlike
            // encrypt.
            decryptedMessage = SM4.decrypt(cipher, key, mode, iv);
        } catch (SM4Exception e) {
            e.printStackTrace();
        }
        return decryptedMessage;
    }
}
