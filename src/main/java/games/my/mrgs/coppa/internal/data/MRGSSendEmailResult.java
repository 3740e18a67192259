/*
 * Immutable holder of the email and token strings read from a JSON object; optString yields an
 * empty string for a missing key instead of throwing.
 */
package games.my.mrgs.coppa.internal.data;

import org.json.JSONObject;

public final class MRGSSendEmailResult {

    private final String email;
    private final String token;

    public static MRGSSendEmailResult from(JSONObject json) {
        return new MRGSSendEmailResult(json);
    }

    private MRGSSendEmailResult(JSONObject json) {
        this.email = json.optString("email");
        this.token = json.optString("token");
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }
}
