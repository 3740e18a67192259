/*
 * Sends the two COPPA email requests, registering an email address and checking a list of tokens,
 * and hands each outcome to a callback. The REST client is built on first use from the app id and
 * secret providers, with a retry interceptor and an auth-header interceptor built on an auth
 * center for the host. Both request methods follow one path: post to a host-built URL that
 * includes the app id, run the call, require a successful status and a non-empty body with a
 * "response" key, and deliver that value. Any exception on the way, including a missing id or
 * secret, goes to onFailure instead of being thrown.
 */
package games.my.mrgs.coppa.internal.api;

import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.api.RetryRequestInterceptor;
import games.my.mrgs.internal.auth.AuthCenterImpl;
import games.my.mrgs.internal.auth.AuthHeaderProvider;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Provider;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoppaApiImpl implements CoppaApi {

    /**
     * Read when the client is created and again for each request URL, so the URL uses the id the
     * provider gives at call time.
     */
    private final Provider<String> appIdProvider;
    private final Provider<String> appSecretProvider;
    private final MRGSHost host;

    /**
     * Stays null until the first request; if creation throws it stays null, so the next request
     * tries to build the client again.
     */
    private RestClient restClient;

    public CoppaApiImpl(final Provider<String> appIdProvider,
                        final Provider<String> appSecretProvider,
                        final MRGSHost host) {
        this.appIdProvider = appIdProvider;
        this.appSecretProvider = appSecretProvider;
        this.host = host;
    }

    /**
     * The field is checked once without the lock and again inside it, so two threads making their
     * first call together create only one client.
     */
    private RestClient getRestClient() throws IllegalArgumentException {
        RestClient result = restClient;
        if(result == null) {
            synchronized (this) {
                result = restClient;
                if(result == null) {
                    result = createRestClient();
                    this.restClient = result;
                }
            }
        }
        return result;
    }

    /**
     * Throws IllegalArgumentException when either provider gives a value MRGSStringUtils treats as
     * empty, before any auth center or client exists.
     */
    private RestClient createRestClient() throws IllegalArgumentException {
        final String appId = appIdProvider.get();
        if(MRGSStringUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("App id cannot be null or empty");
        }
        final String appSecret = appSecretProvider.get();
        if(MRGSStringUtils.isEmpty(appSecret)) {
            throw new IllegalArgumentException("App secret cannot be null or empty");
        }

        final AuthCenterImpl authCenter = new AuthCenterImpl(appId, appSecret, host);
        return new RestClient.Builder()
                .addInterceptor(new RetryRequestInterceptor())
                .addInterceptor(new AuthHeaderProvider(authCenter))
                .build();
    }

    @Override
    public void createEmail(String email, Callback<JSONObject> callback) {
        // Everything sits in one try, so client creation, encoding, HTTP and JSON errors all reach
        // callback.onFailure rather than the caller.
        try {
            final RestClient client = getRestClient();
            // The form body needs the value URL-encoded, e.g. for '+' or '&' in addresses
            final String encodedEmail = email != null ? URLEncoder.encode(email, "UTF-8") : null;
            final HttpRequest request = new HttpRequest.Builder()
                    .url(host.createEmail(appIdProvider.get()))
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, "email=" + encodedEmail))
                    .build();
            // The response is read and the callback invoked within this method, so the callback
            // runs on the thread that called createEmail.
            final HttpResponse response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                final String body = response.body();
                if(MRGSStringUtils.isEmpty(body)) {
                    throw new IllegalArgumentException("Http body is empty");
                }
                final JSONObject jsonResponse = new JSONObject(body);
                // Only the "response" member is passed on: a body {"response":{...}} yields the
                // inner object, and a body without that key fails with "Response is null".
                if (jsonResponse.has("response")) {
                    callback.onSuccess(jsonResponse.getJSONObject("response"));
                } else {
                    throw new IllegalArgumentException("Response is null");
                }
            } else {
                final int code = response.code();
                final String message = response.message();
                // An unsuccessful status becomes an exception so it takes the same onFailure path
                // as every other error.
                throw new IllegalArgumentException("Http request failed, code: " + code + " message: " + message);
            }
        } catch (Throwable e) {
            // The original exception is kept as the cause, so its type stays reachable through
            // getCause().
            callback.onFailure(new Exception(e.getMessage(), e));
        }
    }

    @Override
    public void checkEmail(List<String> tokens, Callback<JSONArray> callback) {
        try {
            final JSONObject body = new JSONObject();
            final JSONArray tokensJSON = new JSONArray();
            // Builds the JSON body {"token":[...]}; for tokens ["a","b"] it is
            // {"token":["a","b"]}, an empty list gives an empty array, and a null list throws here
            // and ends in onFailure.
            for (String token : tokens) {
                tokensJSON.put(token);
            }
            body.putOpt("token", tokensJSON);

            // The client is requested only after the body is built, so a bad token list fails
            // before any client is created.
            final RestClient client = getRestClient();

            final HttpRequest request = new HttpRequest.Builder()
                    .url(host.checkEmail(appIdProvider.get()))
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body.toString()))
                    .build();
            final HttpResponse response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                final String httpBody = response.body();
                if(MRGSStringUtils.isEmpty(httpBody)) {
                    throw new IllegalArgumentException("Http body is empty");
                }
                final JSONObject jsonObject = new JSONObject(httpBody);
                if (jsonObject.has("response")) {
                    // getJSONArray throws if "response" is not an array, which also ends in
                    // onFailure.
                    callback.onSuccess(jsonObject.getJSONArray("response"));
                } else {
                    throw new IllegalArgumentException("Response is null");
                }
            } else {
                final int code = response.code();
                final String message = response.message();
                throw new IllegalArgumentException("Http request failed, code: " + code + " message: " + message);
            }
        } catch (Throwable e) {
            callback.onFailure(new Exception(e.getMessage(), e));
        }
    }
}
