/*
 * Gets and caches an OAuth client-credentials token for one app id and secret by posting a form to
 * the host's OAuth URL through its own RestClient, which has no interceptors. Token age is
 * measured in seconds of SystemClock.elapsedRealtime, so isAuthorized and isSoonExpired compare
 * the parse time plus expires_in with the current uptime. reset drops the cached token, so the
 * next check reports it as unauthorized.
 */
package games.my.mrgs.internal.auth;

import android.os.SystemClock;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;

import java.io.IOException;

public class AuthCenterImpl implements AuthCenter {

    private final String appId;
    private final String appSecret;
    private final RestClient client = new RestClient();
    private final MRGSHost host;

    /**
     * Null until authorize succeeds and again after reset.
     */
    private AuthToken authToken = null;

    public AuthCenterImpl(String appId, String appSecret, MRGSHost host) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.host = host;
    }

    public String getAccessToken() {
        // Copied to a local so that a reset between the null check and the read can't cause a null
        // dereference.
        AuthToken token = authToken;
        return token != null ? token.accessToken : null;
    }

    public boolean isAuthorized() {
        if (authToken == null) {
            return false;
        }
        final int currentTime = (int) (SystemClock.elapsedRealtime() / 1000);
        // Example: a token parsed at 1000 s with expires_in 3600 stays valid up to and including
        // 4600 s.
        return authToken.timestamp + authToken.expireInSeconds - currentTime >= 0;
    }

    public boolean isSoonExpired() {
        if (authToken == null) {
            return true;
        }
        final int currentTime = (int) (SystemClock.elapsedRealtime() / 1000);

        // A token within 300 s of expiry counts as soon expired, which in the example above starts
        // at 4300 s, and a missing token counts as well.
        return (authToken.timestamp + authToken.expireInSeconds - currentTime <= 300);
    }

    public void reset() {
        authToken = null;
    }

    public AuthToken authorize() throws IOException {
        MRGSMap params = new MRGSMap();

        params.put("client_id", appId);
        params.put("client_secret", appSecret);
        params.put("grant_type", "client_credentials");

        String query = MRGS.formatForHTTP(params, null);
        HttpRequest.Body body = HttpRequest.Body.create(MediaType.APPLICATION_FORM, query);

        HttpRequest request = new HttpRequest.Builder()
                .url(host.getOauth())
                .post(body)
                .build();

        HttpResponse response = client.newCall(request).execute();

        // An unparsable body or a missing access_token_expire field becomes an IOException, and
        // the previous token stays in place.
        try {
            authToken = new AuthToken(response.body());
            return authToken;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
