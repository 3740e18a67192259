/*
 * Holds an endpoint name and a parameter map. The map is filled from a Map or a JSON string
 * through TrackerUtils and written out by toJson; the endpoint is never part of that JSON.
 */
package games.my.mrgs.tracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event for a tracker endpoint, with its parameters.
 */
public class MRGSTrackerEvent {

    /**
     * Protected and not final, so subclasses and package code can reassign it after construction.
     */
    protected String endpoint;
    private final Map<String, Object> params = new HashMap<>();

    public MRGSTrackerEvent(String endpoint, Map<String, Object> params) {
        this.endpoint = endpoint;
        TrackerUtils.optParams(this.params, params);
    }

    public MRGSTrackerEvent(String endpoint, String json) {
        this.endpoint = endpoint;
        TrackerUtils.optParams(this.params, json);
    }

    public void putParam(String key, Object value) {
        params.put(key, value);
    }

    /**
     * JSONObject.wrap turns maps, collections and arrays into JSON types. A value it cannot wrap
     * comes back null, and putOpt then leaves that key out.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            json.putOpt(entry.getKey(), JSONObject.wrap(entry.getValue()));
        }
        return json;
    }

    @Override
    public String toString() {
        return "MRGSTrackerEvent{endpoint='" + endpoint + "', params=" + params + '}';
    }
}
