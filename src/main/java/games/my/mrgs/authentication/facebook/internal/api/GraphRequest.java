/*
 * Builds a Graph API URL from a token, path components and query parameters, runs it off the
 * calling thread, and returns the JSON object as an MRGSMap. The constructor always adds
 * access_token as the first parameter and then the initial path; subclasses may append more
 * through the protected addPath and addParam. The URL, including the host chosen by
 * token.isGameLogin, is assembled only when the background task runs. Components and parameters
 * must therefore all be added before execute is called. A response is a success only if it has
 * status 200, a non-empty body, no top-level "error" key, and parses as a JSON object.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

public class GraphRequest {
    /**
     * Supplies both the access token and the choice of host.
     */
    protected final Token token;

    /**
     * Insertion order is kept, and it is the order the segments and parameters appear in the URL.
     */
    private final LinkedList<String> pathComponents = new LinkedList<>();
    private final LinkedList<MRGSPair<String, String>> params = new LinkedList<>();

    public GraphRequest(Token token, String path) {
        this.token = token;

        // Because this is added first, access_token always leads the query string.
        addParam("access_token", token.getAccessToken());
        addPath(path);
    }

    protected void addPath(String component) {
        try {
            // Each component is encoded on its own, so a "/" inside one becomes %2F and stays a
            // single segment, and a space becomes "+". UTF-8 must be supported on every Java
            // platform, so the catch only logs.
            pathComponents.add(URLEncoder.encode(component, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            MRGSLog.error(e);
        }
    }

    protected void addParam(String name, String value) {
        try {
            params.add(new MRGSPair<>(URLEncoder.encode(name, "UTF-8"), URLEncoder.encode(value, "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            MRGSLog.error(e);
        }
    }

    private String createGraphPath() {
        ArrayList<String> pathComponentsArray = new ArrayList<String>(pathComponents.size() + 1);
        pathComponentsArray.add(token.isGameLogin() ? "https://graph.fb.gg" : "https://graph.facebook.com");
        pathComponentsArray.add("v11.0");
        pathComponentsArray.addAll(pathComponents);


        return MRGSStringUtils.join(pathComponentsArray, "/") + joinParams();
    }

    private String joinParams() {
        // Normally not reached, because the constructor always adds access_token.
        if (params.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder("?");
        Iterator<MRGSPair<String, String>> it = params.iterator();
        while (it.hasNext()) {
            MRGSPair<String, String> pair = it.next();
            sb.append(String.format(Locale.US, "%s=%s", pair.first, pair.second));

            // The "&" goes only between pairs, so there is no trailing separator.
            if (it.hasNext()) {
                sb.append("&");
            }
        }

        return sb.toString();
    }

    private MRGSRestClient createRequest() {
        MRGSRestClient request = new MRGSRestClient(createGraphPath());
        request.setConnectionTimeout(5000);
        request.setSocketTimeout(5000);

        return request;
    }

    public void execute(final RequestMapCallback callback, final MRGSRestClient.RequestMethod method) {
        // The callback runs inside this background task, and exactly one of onSuccess or onError
        // is called for each execute.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                MRGSPair<String, MRGSError> response = executeRequest(method);
                if (response.second != null) {
                    callback.onError(response.second);
                } else {
                    Optional<MRGSMap> result = parseObjectResponse(response.first);
                    if (result.isPresent()) {
                        callback.onSuccess(result.get());
                    } else {
                        // Reached when the 200 body is not a JSON object, for example a top-level
                        // array, so it cannot be mapped.
                        callback.onError(new MRGSError(-1, "Can not decode response"));
                    }
                }
            }
        });

    }

    private MRGSPair<String, MRGSError> executeRequest(MRGSRestClient.RequestMethod method) {
        if (MRGSDevice.getInstance().getReachability() > MRGSDevice.NOT_REACHABLE) {
            try {
                MRGSRestClient request = createRequest();
                request.Execute(method);
                if (request.getResponseCode() == 200) {
                    String response = request.getResponse();
                    if (!MRGSStringUtils.isEmpty(response)) {
                        // Graph may answer 200 with an "error" object; that case is reported as an
                        // error instead of being passed on as success.
                        Optional<MRGSError> apiError = tryParseAsError(response);
                        if (apiError.isPresent()) {
                            return new MRGSPair<String, MRGSError>(null, apiError.get());
                        }

                        return new MRGSPair<>(response, null);
                    } else {
                        return new MRGSPair<String, MRGSError>(null, AuthErrors.apiError("Data is empty"));
                    }
                } else {
                    // A timeout is told apart from other failures so the caller gets the dedicated
                    // timeout error rather than an HTTP code.
                    if (request.isTimeout()) {
                        return new MRGSPair<String, MRGSError>(null, AuthErrors.timeoutError());
                    }
                    return new MRGSPair<String, MRGSError>(null, new MRGSError(request.getResponseCode(), "HTTP Response error."));
                }
            } catch (Throwable t) {
                String msg = t.getMessage();
                if (MRGSStringUtils.isEmpty(msg))
                    msg = "Unknown error.";
                return new MRGSPair<String, MRGSError>(null, AuthErrors.apiError(msg));
            }
        } else {
            return new MRGSPair<String, MRGSError>(null, AuthErrors.noInternetConnection());
        }
    }

    private Optional<MRGSError> tryParseAsError(String response) {
        MRGSMap data = MRGSJson.mapWithString(response);
        // mapWithString yields null for text that is not a JSON object, and that case is treated
        // as "not an error" here.
        if (data != null && data.containsKey("error")) {
            return Optional.of(AuthErrors.apiError(data.get("error")));
        }
        return Optional.empty();
    }

    private Optional<MRGSMap> parseObjectResponse(String response) {
        // Parses the body a second time; the result is empty when the text cannot be mapped.
        return Optional.ofNullable(MRGSJson.mapWithString(response));
    }

    public interface RequestMapCallback {
        void onSuccess(MRGSMap response);

        void onError(MRGSError error);
    }
}
