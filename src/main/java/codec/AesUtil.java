/*
 * Runs one AES cipher per call. encrypt turns UTF-8 text into hex through Sm2Verifier.toHex, and
 * decrypt reverses that through HexUtil.hexToBytes. Both build their Cipher by the single key rule
 * in cipher.
 */
package codec;

import app.crypto.sm2.Sm2Verifier;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/ECB/PKCS5Padding. The key is the UTF-8 bytes of the key string, cut or padded with zeros
 * to 16; the ciphertext is uppercase hex. What cannot be encrypted or decrypted gives null.
 */
public class AesUtil {

    public static String encrypt(String text, String key) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return Sm2Verifier.toHex(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(String hex, String key) {
        if (hex == null || hex.isEmpty()) {
            return null;
        }
        try {
            // Bad hex makes hexToBytes throw IllegalArgumentException, and a wrong key usually
            // fails the padding check; both are caught and give null.
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(HexUtil.hexToBytes(hex)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        // "example-key" is 11 bytes, so 5 zero bytes follow it. A null key throws here, and the
        // callers turn that into null.
        byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"));
        return cipher;
    }
}
