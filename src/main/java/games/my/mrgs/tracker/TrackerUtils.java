/*
 * Static helpers for tracker parameters. They copy entries into a map while skipping null keys and
 * values, read typed values back, normalize endpoints and measure an event's serialized size. Both
 * optParams overloads go through optParam, so a null is dropped rather than stored. Tracker uses
 * fixEndpoint for its buffer keys, and getEventSize for both its per-event limit and its batch
 * splitting.
 */
package games.my.mrgs.tracker;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSStringUtils;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class TrackerUtils {

    public static void optParam(Map<String, Object> params, String key, Object value) {
        if (key != null && value != null) {
            params.put(key, value);
        }
    }

    public static void optParams(Map<String, Object> params, Map<String, Object> values) {
        if (values != null && !values.isEmpty()) {
            for (Map.Entry<String, Object> pair : values.entrySet()) {
                TrackerUtils.optParam(params, pair.getKey(), pair.getValue());
            }
        }
    }

    /**
     * Invalid JSON is logged and ignored, leaving params untouched. A key whose value can't be
     * read is skipped while the other keys are still copied.
     */
    public static void optParams(Map<String, Object> params, String valuesJsonStr) {
        if (MRGSStringUtils.isEmpty(valuesJsonStr)) {
            return;
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(valuesJsonStr);
        } catch (JSONException e) {
            MRGSLog.error("MRGSTracker optParams, failed: " + e);
        }

        if (jsonObject == null) {
            return;
        }

        Iterator<String> keysIt = jsonObject.keys();
        while (keysIt.hasNext()) {
            String eachKey = keysIt.next();
            try {
                TrackerUtils.optParam(params, eachKey, jsonObject.get(eachKey));
            } catch (JSONException e) {
                MRGSLog.error("MRGSTracker optParams, skip key: " + eachKey + " cause: " + e);
            }
        }
    }

    /**
     * The getters return null both when the key is absent and when the stored type differs. For
     * example, getFloat on a stored Integer 5 gives null; there is no numeric conversion.
     */
    public static String getString(Map<String, Object> src, String key) {
        try {
            return (String) src.get(key);
        } catch (ClassCastException e) {
            return null;
        }
    }

    public static Integer getInt(Map<String, Object> src, String key) {
        try {
            return (Integer) src.get(key);
        } catch (ClassCastException e) {
            return null;
        }
    }

    public static Float getFloat(Map<String, Object> src, String key) {
        try {
            return (Float) src.get(key);
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * Adds a missing leading or trailing slash: "events" becomes "/events/" and "/a" becomes
     * "/a/". Null or empty input is returned as is.
     */
    public static String fixEndpoint(String endpoint) {
        if (MRGSStringUtils.isEmpty(endpoint)) {
            return endpoint;
        }
        String result = endpoint;

        if (!endpoint.startsWith("/")) {
            result = "/" + endpoint;
        }
        if (!endpoint.endsWith("/")) {
            result += "/";
        }
        return result;
    }

    /**
     * Counts UTF-8 bytes of the JSON text, not characters, so non-ASCII text weighs more than its
     * length.
     */
    public static int getEventSize(MRGSTrackerEvent event) throws JSONException {
        Charset charset = Charset.forName("utf-8");
        return event.toJson().toString().getBytes(charset).length;
    }

}
