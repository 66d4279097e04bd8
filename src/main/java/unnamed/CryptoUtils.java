/*
 * Wraps streams with AES ciphers whose key is the raw bytes of a string, and hashes text to a
 * lowercase hex SHA-256 digest. decryptStream and encryptStream build the same key spec and
 * transformation, so bytes written through encryptStream with a key read back through
 * decryptStream with the same key. Each call makes its own Cipher, so the methods share no state.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    public static InputStream decryptStream(
            InputStream input, String key)
            throws 	InvalidKeyException,
            NoSuchAlgorithmException,
            NoSuchPaddingException {
        // getBytes() uses the platform default charset, and AES accepts only 16, 24 or 32 byte
        // keys, so a key string of any other byte length makes init throw InvalidKeyException.
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        return new CipherInputStream(input, cipher);
    }

    public static OutputStream encryptStream(
            OutputStream output, String key)
            throws 	InvalidKeyException,
            NoSuchAlgorithmException,
            NoSuchPaddingException {
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        return new CipherOutputStream(output, cipher);
    }

    public static String sha256Hex(String text)
            throws  UnsupportedEncodingException,
            NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(text.getBytes("UTF-8"));
        byte[] hash = digest.digest();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < hash.length; ++i) {
            // Each byte becomes two hex digits, so the 32-byte hash gives a 64-character string; a
            // negative byte prints as its unsigned value, e.g. -1 becomes "ff".
            builder.append(String.format("%02x", hash[i]));
        }
        return builder.toString();
    }
}
