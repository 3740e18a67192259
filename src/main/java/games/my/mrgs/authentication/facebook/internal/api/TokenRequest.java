/*
 * Asks Graph to extend the current token and passes the answer to a FacebookLogin callback as a
 * new Token. The constructor fixes the path and parameters. execute sends a GET and builds the
 * Token from the response map, using asLong to read expiry fields that may arrive as numbers or as
 * strings.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.facebook.internal.mobile.data.FacebookLogin;
import games.my.mrgs.internal.MRGSRestClient;

import java.util.ArrayList;

/**
 * Extends the current token (Graph "oauth/access_token", grant fb_extend_sso_token). The answer
 * gives the new token and its expiry, as expires_at or expires_in; the granted scopes stay.
 */
public final class TokenRequest extends GraphRequest {

    public TokenRequest(String appId, Token token) {
        super(token, "oauth");
        addPath("access_token");
        addParam("grant_type", "fb_extend_sso_token");
        addParam("client_id", appId);
    }

    public void execute(final FacebookLogin callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap response) {
                // When the answer has no access_token, the old token string is kept, so only the
                // expiry can change.
                String accessToken = String.valueOf(response.get("access_token", token.getAccessToken()));
                long expiresAt = asLong(response.get("expires_at"));
                long expiresIn = asLong(response.get("expires_in"));
                // A positive expires_at wins. Otherwise a positive expires_in is added to
                // MRGS.timeUnix(), so 5184000 at time 1000 gives 5185000. If neither is positive,
                // the expiry stays at expires_at's value, which is 0 when absent.
                if (expiresAt <= 0 && expiresIn > 0) {
                    expiresAt = MRGS.timeUnix() + expiresIn;
                }
                // The scopes go into a new ArrayList, so the new Token does not share the old
                // token's list.
                callback.onSuccess(new Token(accessToken, expiresAt, new ArrayList<>(token.getGrantedScope())));
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        }, MRGSRestClient.RequestMethod.GET);
    }

    /**
     * Returns 0 for null and for text that Long.parseLong rejects, such as "12.5". A Number is cut
     * to its long value, so a Double 12.9 gives 12.
     */
    private static long asLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value != null ? Long.parseLong(value.toString()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
