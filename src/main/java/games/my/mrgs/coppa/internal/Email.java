/*
 * Immutable record of one email request: the address, its token and a creation time in epoch
 * milliseconds. toJson and the JSONObject constructor use the same three keys, so an Email written
 * by CoppaStorage reads back with its original timestamp.
 */
package games.my.mrgs.coppa.internal;

import org.json.JSONException;
import org.json.JSONObject;

public class Email {

    private final String email;
    private final String token;
    private final long timestamp;

    public Email(String email, String token) {
        this.email = email;
        this.token = token;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Throws JSONException if any of the three keys is missing or cannot be converted, which lets
     * callers skip that entry.
     */
    public Email(JSONObject json) throws JSONException {
        email = json.getString("email");
        token = json.getString("token");
        timestamp = json.getLong("timestamp");
    }

    public static Email create(String email, String token) {
        return new Email(email, token);
    }

    public static Email from(JSONObject json) throws JSONException {
        return new Email(json);
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("email", email);
        json.put("token", token);
        json.put("timestamp", timestamp);
        return json;
    }
}
