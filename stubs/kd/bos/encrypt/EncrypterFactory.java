/*
 * Stand-in for the Cosmic platform (kd.bos): the platform's encrypters. The AES one runs on the JDK's AES with a
 * fixed key of the stand-in; cipher texts are Base64. Decrypting a text that is not such a cipher text throws.
 */
package kd.bos.encrypt;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class EncrypterFactory {
    private static final Encrypter AES = new AesEncrypter("kd.bos.stand-in!".getBytes(StandardCharsets.UTF_8));

    private EncrypterFactory() {
    }

    public static Encrypter getAesEncrypter() {
        return AES;
    }

    private static final class AesEncrypter implements Encrypter {
        private final SecretKeySpec key;

        AesEncrypter(byte[] key) {
            this.key = new SecretKeySpec(key, "AES");
        }

        @Override
        public String encrypt(String text) {
            if (text == null) {
                return null;
            }
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key);
                return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IllegalStateException("AES encryption failed: " + e.getMessage(), e);
            }
        }

        @Override
        public String decrypt(String cipherText) {
            if (cipherText == null) {
                throw new IllegalArgumentException("null is not a cipher text");
            }
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, key);
                byte[] plain = cipher.doFinal(Base64.getDecoder().decode(cipherText));
                // a text that is no cipher text may still unpad by chance; it then rarely gives valid UTF-8
                return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(plain)).toString();
            } catch (Exception e) {
                throw new IllegalArgumentException("not a cipher text: " + cipherText, e);
            }
        }
    }
}
