/*
 * Computes the sign over a map of message fields and the shared key; signResponse applies exactly
 * the same rule.
 */
package codec;

import app.crypto.sm2.Sm2Verifier;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * The sign of an exchange center message: MD5, as uppercase hex, of "name=value&...&key=KEY" over
 * every field but sign, in name order.
 */
public class SignUtil {

    /**
     * Null when a field or the key is empty.
     */
    public static String signRequest(Map map, String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        StringBuilder source = new StringBuilder();
        // The TreeMap sorts fields by key, so keys must be mutually comparable, such as all
        // strings. A null key or keys of mixed types throw here, outside the try.
        for (Object entry : new TreeMap<Object, Object>(map).entrySet()) {
            Map.Entry field = (Map.Entry) entry;
            if ("sign".equals(field.getKey())) {
                continue;
            }
            if (field.getValue() == null || field.getValue().toString().isEmpty()) {
                return null;
            }
            // {receiver "r", function "f", sign "x"} with key "k" gives
            // "function=f&receiver=r&key=k"; an empty map gives "key=k".
            source.append(field.getKey()).append('=').append(field.getValue()).append('&');
        }
        source.append("key=").append(key);
        try {
            return Sm2Verifier.toHex(MessageDigest.getInstance("MD5").digest(source.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The sign a reply must carry, by the same rule as a request's.
     */
    public static String signResponse(Map map, String key) {
        return signRequest(map, key);
    }
}
