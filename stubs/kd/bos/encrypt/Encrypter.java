/* Stand-in for the Cosmic platform (kd.bos): encrypts and decrypts texts. */
package kd.bos.encrypt;

public interface Encrypter {
    String encrypt(String text);

    /** The text of a cipher text; throws when the text is not a cipher text of this encrypter. */
    String decrypt(String cipherText);
}
