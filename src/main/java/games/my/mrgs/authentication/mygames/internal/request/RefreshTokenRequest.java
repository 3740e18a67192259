/*
 * Exchanges a MyGames refresh token for new credentials through the MRGS backend and reports the
 * result to a login callback. The constructor builds the request URL once from the service host,
 * the session key and the refresh token. getToken runs executeRequest inside a background task,
 * and executeRequest posts to that URL and returns a pair holding either the response body or an
 * error, never both. A successful body is parsed into auth info and, when present, a user profile
 * via ParseUtils, then wrapped in Credentials for the callback.
 */
package games.my.mrgs.authentication.mygames.internal.request;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

public class RefreshTokenRequest {

    private final String path;

    /**
     * String.format places the session key and token straight into the query string, so each
     * instance targets one fixed URL.
     */
    public RefreshTokenRequest(String sessionKey, String refreshToken) {
        this.path = String.format(
                "%spub/mygamesauth.php?mrgs_id=%s&refresh_token=%s",
                ((MRGServiceImpl) MRGService.getInstance()).getHost().getMRGSHost(),
                sessionKey, refreshToken);
    }

    public void getToken(final MRGSLoginCallback callback) {
        MRGSThreadUtil.invokeInBackground(() -> {
            MRGSPair<String, MRGSError> resp = executeRequest();
            // executeRequest fills exactly one side of the pair, so this branch and the error
            // check below never both fire and the callback gets one call per request.
            if (!MRGSStringUtils.isEmpty(resp.first)) {
                MRGSMap json = MRGSJson.mapWithString(resp.first);
                // An unparseable body becomes an empty map, so the field checks below fail and
                // report an API error instead of throwing.
                if (json == null) { json = new MRGSMap(); }
                String accessToken = json.get("access_token", "");
                String refreshToken = json.get("refresh_token", "");
                Integer expiresIn = json.get("expires_in", 0);
                // All three fields must be present and expires_in must be positive. The expiry is
                // stored as an absolute Unix time, for example expires_in 3600 gives the current
                // time plus 3600 seconds.
                if (MRGSStringUtils.isNotEmpty(accessToken) && MRGSStringUtils.isNotEmpty(refreshToken) && expiresIn > 0) {
                    MRGSAuthInfo authInfo = new MRGSAuthInfo("mygames", accessToken, refreshToken, MRGS.timeUnix() + expiresIn);
                    Credentials credentials = new Credentials("mygames");
                    credentials.setAuthInfo(authInfo);
                    updateUser(credentials, json);
                    callback.onSuccess(credentials);
                }
                else {
                    callback.onError(AuthErrors.apiError("Can not obtain token"));
                }
            }
            if (resp.second != null) { callback.onError(resp.second); }
        });
    }

    private MRGSPair<String, MRGSError> executeRequest() {
        // Reachability is checked first, so an offline device gets a no-internet error without any
        // connection attempt.
        if (MRGSDevice.getInstance().getReachability() > MRGSDevice.NOT_REACHABLE) {
            try {
                MRGSRestClient request = createRequest();
                request.Execute(MRGSRestClient.RequestMethod.POST);

                // A 200 response can still carry a failure: an empty body, or a JSON body with an
                // "error" key, becomes an error, and only other bodies are returned as data.
                if (request.getResponseCode() == 200) {
                    String response = request.getResponse();
                    if (MRGSStringUtils.isEmpty(response)) {
                        return new MRGSPair<>(null, AuthErrors.apiError("Data is empty"));
                    }
                    Optional<MRGSError> error = tryParseAsError(response);
                    return error.isPresent() ? new MRGSPair<>(null, error.get()) : new MRGSPair<>(response, null);
                }
                else {
                    // A non-200 result is reported as a timeout when the client flagged one, and
                    // otherwise as an error carrying the HTTP status code.
                    if (request.isTimeout()) {
                        return new MRGSPair<>(null, AuthErrors.timeoutError());
                    }
                    return new MRGSPair<>(null, new MRGSError(request.getResponseCode(), "HTTP Response error"));
                }
            } catch (Throwable e) {
                return new MRGSPair<>(null, AuthErrors.apiError(e.getMessage()));
            }
        }
        else {
            return new MRGSPair<>(null, AuthErrors.noInternetConnection());
        }
    }

    private MRGSRestClient createRequest() {
        MRGSRestClient request = new MRGSRestClient(path);
        // Connect and read timeouts are both 30 seconds.
        request.setConnectionTimeout(30000);
        request.setSocketTimeout(30000);
        return request;
    }

    private Optional<MRGSError> tryParseAsError(String response) {
        final MRGSMap json = MRGSJson.mapWithString(response);
        // A non-JSON response gives an empty Optional and is then treated as valid data by the
        // caller.
        if (json != null && json.containsKey("error")) {
            return Optional.of(AuthErrors.apiError((String)json.get("error")));
        }
        return Optional.empty();
    }

    private void updateUser(MRGSCredentials credentials, MRGSMap json) {
        MRGSMap user = json.get("user", new MRGSMap());
        // The user profile is optional, and credentials are still returned without a user when
        // there is no non-empty "user" object. The cast holds because getToken always passes a
        // Credentials instance.
        if (user != null && !user.isEmpty()) {
            MRGSUser userInfo = ParseUtils.parseUser(user);
            ((Credentials)credentials).setUser(userInfo);
        }
    }



}
