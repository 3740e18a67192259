/*
 * Parses an OAuth token response and stamps it with the device uptime in seconds at parse time,
 * which AuthCenterImpl adds to expireInSeconds to judge validity.
 */
package games.my.mrgs.internal.auth;

import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

final class AuthToken {
    public final String accessToken;
    public final String tokenType;
    public final String scope;
    public final int accessTokenExpireSeconds;
    public final int expireInSeconds;
    final int timestamp;

    public AuthToken(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        accessToken = jsonObject.optString("access_token");
        tokenType = jsonObject.optString("token_type");
        scope = jsonObject.optString("scope");
        expireInSeconds = jsonObject.optInt("expires_in");
        // getInt throws when access_token_expire is absent or not numeric, which fails the whole
        // parse, while the other fields fall back to an empty string or 0.
        accessTokenExpireSeconds = jsonObject.getInt("access_token_expire");
        timestamp = (int) (SystemClock.elapsedRealtime() / 1000);
    }
}
