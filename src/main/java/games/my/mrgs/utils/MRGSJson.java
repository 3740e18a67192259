/*
 * Parsing goes through org.json: the text becomes a JSONObject or JSONArray, and fromJson walks it
 * recursively, turning nested objects into MRGSMap, arrays into MRGSList and JSON null into Java
 * null. Writing goes the other way through toJsonValue, which also accepts plain Maps, Lists and
 * Object arrays. Parse errors are logged and return null, while a bad entry during writing is
 * logged and skipped.
 */
package games.my.mrgs.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;

/**
 * Converts JSON text to MRGSMap/MRGSList (nested objects and arrays included) and back.
 */
public final class MRGSJson {

    private MRGSJson() {
    }

    /**
     * Returns null when the text is not a JSON object.
     */
    public static MRGSMap mapWithString(String json) {
        // A null input returns null without logging, unlike malformed text.
        if (json == null) {
            return null;
        }
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            MRGSLog.error("MRGSJson mapWithString: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns null when the text is not a JSON array.
     */
    public static MRGSList listWithString(String json) {
        if (json == null) {
            return null;
        }
        try {
            return toList(new JSONArray(json));
        } catch (JSONException e) {
            MRGSLog.error("MRGSJson listWithString: " + e.getMessage());
            return null;
        }
    }

    /**
     * A null map gives a null string; otherwise the whole tree is written, nested maps and lists
     * included.
     */
    public static String stringWithMap(MRGSMap map) {
        if (map == null) {
            return null;
        }
        return toJson(map).toString();
    }

    public static String stringWithList(MRGSList list) {
        if (list == null) {
            return null;
        }
        return toJson(list).toString();
    }

    /**
     * Like JSONObject.optString, but null when the key is absent or null.
     */
    public static String optString(JSONObject json, String key) {
        // isNull is true both for a missing key and for a JSON null, so {} and {"a":null} both
        // give null, where optString would return "" or "null". A null json object also gives
        // null.
        if (json == null || json.isNull(key)) {
            return null;
        }
        return json.optString(key);
    }

    /**
     * Each value is converted by fromJson before it is stored, so nesting is handled at any depth.
     */
    private static MRGSMap toMap(JSONObject json) throws JSONException {
        MRGSMap map = new MRGSMap();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(json.get(key)));
        }
        return map;
    }

    private static MRGSList toList(JSONArray json) throws JSONException {
        // Sized up front to the array length.
        MRGSList list = new MRGSList(json.length());
        for (int i = 0; i < json.length(); i++) {
            list.add(fromJson(json.get(i)));
        }
        return list;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // JSON null is a sentinel object, not Java null, so it is compared by identity and turned
        // into null. Strings, numbers and booleans pass through as org.json produced them.
        if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }

    /**
     * Keys become strings through String.valueOf, so a null key is written as "null". A failing
     * put, for instance a NaN or infinite Double, is logged and only that entry is left out.
     */
    private static JSONObject toJson(Map<?, ?> map) {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            try {
                json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
            } catch (JSONException e) {
                MRGSLog.error("MRGSJson: " + e.getMessage());
            }
        }
        return json;
    }

    private static JSONArray toJson(List<?> list) {
        JSONArray json = new JSONArray();
        for (Object value : list) {
            // Null elements are stored as JSONObject.NULL, so array positions are kept.
            json.put(toJsonValue(value));
        }
        return json;
    }

    private static Object toJsonValue(Object value) {
        // Null becomes the JSON null sentinel, so it stays present in both objects and arrays.
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Map) {
            return toJson((Map<?, ?>) value);
        }
        if (value instanceof List) {
            return toJson((List<?>) value);
        }
        // Object arrays are written as JSON arrays; primitive arrays such as int[] are not
        // Object[] and fall through unchanged.
        if (value instanceof Object[]) {
            return toJson(java.util.Arrays.asList((Object[]) value));
        }
        return value;
    }
}
