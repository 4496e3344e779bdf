/*
 * Converts between text and Base64 through java.util.Base64; encode("abc", "UTF-8") gives "YWJj".
 * Unknown charset names and invalid Base64 throw.
 */
package com.braberen.yctsyncsdk.utils;

import java.nio.charset.Charset;

/**
 * Standard Base64 of text in the charset given.
 */
public class Base64 {
    public static String encode(String text, String charset) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(Charset.forName(charset)));
    }

    public static String decode(String base64, String charset) {
        return new String(java.util.Base64.getDecoder().decode(base64), Charset.forName(charset));
    }
}
