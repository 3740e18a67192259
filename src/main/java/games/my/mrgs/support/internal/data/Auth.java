/*
 * Parses the login answer, reading code from a nested response object when there is one and from
 * the top level otherwise. A missing code gives an empty string.
 */
package games.my.mrgs.support.internal.data;

import org.json.JSONObject;

/**
 * The support site's login answer: the one-time code that opens the support page.
 */
public final class Auth {
    public final String code;

    private Auth(String code) {
        this.code = code;
    }

    public static Auth from(JSONObject json) {
        JSONObject response = json.optJSONObject("response");
        return new Auth((response != null ? response : json).optString("code"));
    }
}
