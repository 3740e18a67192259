// Stand-in for the ad-mediation SDK's environment metadata (the SDK is not served): keeps the
// entries with a value and drops empty ones; nothing to keep gives null.
package com.ironsource.environment.metadata;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public final class EnvironmentMetaData {
    private EnvironmentMetaData() {
    }

    public static JSONObject fromJson(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value != null && value != JSONObject.NULL && !"".equals(value)) {
                result.put(key, value);
            }
        }
        return result.length() == 0 ? null : result;
    }
}
