// Stand-in for the ad-mediation SDK's global data store (the SDK is not served): values the
// SDK would record are put here, and a token read takes those named by its keys.
package com.ironsource.mediationsdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalDataReader {
    private static final Map<String, Object> DATA = new ConcurrentHashMap<>();

    public static void put(String key, Object value) {
        DATA.put(key, value);
    }

    public JSONObject getDataByKeys(List<String> keys) throws JSONException {
        JSONObject result = new JSONObject();
        for (String key : keys) {
            Object value = DATA.get(key);
            if (value != null) {
                result.put(key, value);
            }
        }
        return result;
    }
}
