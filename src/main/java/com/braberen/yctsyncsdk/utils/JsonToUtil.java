/*
 * Flattens one level of a JSON object into a map of strings.
 */
package com.braberen.yctsyncsdk.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JsonToUtil {
    /**
     * The top-level keys of a JSON object, each with its value as text.
     */
    public static Map<String, String> stringToMap(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        // A HashMap keeps no key order; malformed JSON throws JSONException from the constructor
        // above.
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, jsonObject.getString(key));
        }
        return map;
    }
}
