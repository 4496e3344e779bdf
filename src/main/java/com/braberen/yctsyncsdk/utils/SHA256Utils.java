/*
 * Hashes text with SHA-256; the result is always 64 lowercase hex characters.
 */
package com.braberen.yctsyncsdk.utils;

import app.crypto.sm2.Sm2Verifier;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA256Utils {
    /**
     * SHA-256 of the UTF-8 bytes, as lowercase hex.
     */
    public static String getSHA256(String text) {
        try {
            return Sm2Verifier.toHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this case is wrapped as unchecked
            // rather than declared.
            throw new IllegalStateException(e);
        }
    }
}
