/*
 * Collects free-form profile fields. The package-private setters let tracker code stamp the user
 * id and update time, which toJson writes after the fields.
 */
package games.my.mrgs.tracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current user's profile fields; the tracker stamps the user id and update time.
 */
public class MRGSTrackerUserProfile {

    private final Map<String, Object> params = new HashMap<>();
    private String userId;
    /**
     * Stays 0 until setUpdateTime is called.
     */
    private int updateTime;

    public void putParam(String key, Object value) {
        params.put(key, value);
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    void setUpdateTime(int updateTime) {
        this.updateTime = updateTime;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            json.putOpt(entry.getKey(), JSONObject.wrap(entry.getValue()));
        }
        // Written after the loop, so these two keys override any same-named entries from putParam.
        // A null userId leaves the key out, because JSONObject.put with null removes it.
        json.put("userId", userId);
        json.put("updateTime", updateTime);
        return json;
    }

    @Override
    public String toString() {
        return "MRGSTrackerUserProfile{userId='" + userId + "', updateTime=" + updateTime + ", params=" + params + '}';
    }
}
