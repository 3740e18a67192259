/*
 * Immutable view of one token entry parsed from a JSON object, holding the token string and two
 * flags read as integers.
 */
package games.my.mrgs.coppa.internal.data;

import org.json.JSONObject;

public final class MRGSEmailToken {

    private final String token;
    private final boolean isValid;
    private final boolean isProceeded;

    public static MRGSEmailToken from(JSONObject json) {
        return new MRGSEmailToken(json);
    }

    private MRGSEmailToken(JSONObject json) {
        this.token = json.optString("token");
        // Only the value 1 counts as true; a missing key, 0 or any other number gives false.
        this.isValid = json.optInt("isValid") == 1;
        this.isProceeded = json.optInt("proceeded") == 1;
    }

    public String getToken() {
        return token;
    }

    public boolean isValid() {
        return isValid;
    }

    public boolean isProceeded() {
        return isProceeded;
    }
}
