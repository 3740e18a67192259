/*
 * Fetches the MyGames user profile for an access token from the MRGS backend and hands it to a
 * user callback as an MRGSUser. The constructor fixes the request URL and adds a dev_env flag when
 * isDevelopment is true. getUser runs executeRequest in a background task and parses the
 * response's "user" object through ParseUtils. Sending, timeouts and error handling follow the
 * same steps as the token refresh request in this package, returning a pair with either a body or
 * an error.
 */
package games.my.mrgs.authentication.mygames.internal.request;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

public class UserRequest {

    private final String path;

    public UserRequest(String sessionKey, String accessToken, boolean isDevelopment) {
        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        // With isDevelopment true the URL ends with "&dev_env=1"; otherwise nothing is appended.
        String devEnv = isDevelopment ? "&dev_env=1" : "";
        this.path = String.format(
                "%spub/mygamesauth.php?mrgs_id=%s&access_token=%s%s",
                service.getHost().getMRGSHost(),
                sessionKey, accessToken, devEnv);
    }

    public void getUser(final MRGSAuthentication.UserCallback callback) {
        MRGSThreadUtil.invokeInBackground(() -> {
            MRGSPair<String, MRGSError> resp = executeRequest();
            // executeRequest fills exactly one side of the pair, so exactly one of onSuccess or
            // onError is called.
            if (!MRGSStringUtils.isEmpty(resp.first)) {
                MRGSMap json = MRGSJson.mapWithString(resp.first);
                // An unparseable body becomes an empty map, which then fails the user check below.
                if (json == null) { json = new MRGSMap(); }
                MRGSMap userInfo = json.get("user", new MRGSMap());
                // A response without a non-empty "user" object is an error here, whereas the token
                // refresh treats the user as optional.
                if (userInfo == null || userInfo.isEmpty()) {
                    callback.onError(AuthErrors.apiError("Can not get user info from request"));
                    return;
                }
                MRGSUser user = ParseUtils.parseUser(userInfo);
                callback.onSuccess(user);
            }
            else if (resp.second != null) { callback.onError(resp.second); }
        });
    }

    private MRGSPair<String, MRGSError> executeRequest() {
        if (MRGSDevice.getInstance().getReachability() > MRGSDevice.NOT_REACHABLE) {
            try {
                MRGSRestClient request = createRequest();
                request.Execute(MRGSRestClient.RequestMethod.POST);

                // An empty 200 body, or a body with an "error" key, is a failure; any other body,
                // even non-JSON, is returned as data.
                if (request.getResponseCode() == 200) {
                    String response = request.getResponse();
                    if (MRGSStringUtils.isEmpty(response)) {
                        return new MRGSPair<>(null, AuthErrors.apiError("Data is empty"));
                    }
                    Optional<MRGSError> error = tryParseAsError(response);
                    return error.isPresent() ? new MRGSPair<>(null, error.get()) : new MRGSPair<>(response, null);
                }
                else {
                    // A non-200 code is a timeout error if the client flagged one, and otherwise
                    // an error carrying the status code.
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
        if (json != null && json.containsKey("error")) {
            return Optional.of(AuthErrors.apiError((String)json.get("error")));
        }
        return Optional.empty();
    }

}
