/*
 * Encrypts text with the platform's AES encrypter, passing null through unchanged.
 */
package kd.epm.eb.common.utils;

import kd.bos.encrypt.EncrypterFactory;

/**
 * 加密
 */
public final class EncryptUtils {

    private EncryptUtils() {
    }

    /** AES 加密（平台加密器）；空值原样返回 */
    public static String aesEncrypt(String text) {
        if (text == null) {
            return null;
        }
        return EncrypterFactory.getAesEncrypter().encrypt(text);
    }
}
