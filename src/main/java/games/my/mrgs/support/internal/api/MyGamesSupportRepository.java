/*
 * Logs a user in to the support site. auth builds a JSON body from the project, user, device id,
 * theme, language and social credentials, then posts it with extra headers on a background thread.
 * The code is parsed from the answer. Each call returns a Request that doubles as the Disposable.
 * Every result, a success or any throwable, is posted to the UI thread and reaches the callback at
 * most once, and not at all after dispose.
 */
package games.my.mrgs.support.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.internal.data.Auth;
import games.my.mrgs.support.internal.ui.support.Repository;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Signs in to the support site with the user's ids and social credentials; the answer carries the
 * code that opens the support page.
 */
public final class MyGamesSupportRepository implements Repository {
    /**
     * The support site, or the local backend that the "mrgs.backend" setting names.
     */
    static String loginUrl() {
        // Read as a system property. When it is empty or absent the fixed support host is used.
        // Otherwise its value is taken as host and port over plain http, e.g. localhost:8080 gives
        // that host and port with the /api/sdk/login path.
        String backend = System.getProperty("mrgs.backend");
        return (MRGSStringUtils.isEmpty(backend) ? "https://mobile.support.my.games" : "http://" + backend) + "/api/sdk/login";
    }

    private final RestClient client = new RestClient();

    @NonNull
    @Override
    public Disposable auth(@NonNull final String projectId, @NonNull final String userId, @Nullable final String openUDID,
                           @NonNull final MRGSMyGamesSupport.WidgetTheme theme, @Nullable final String language,
                           @NonNull final List<MRGSMap> socialCredentials, @NonNull final Callback<Auth> callback) {
        // Created before the work starts, so the caller can dispose it at once, and the background
        // task delivers through the same object.
        final Request request = new Request(callback);
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray socials = new JSONArray();
                    for (MRGSMap credential : socialCredentials) {
                        socials.put(new JSONObject(credential));
                    }
                    // org.json drops a key put with a null value, so a null openUDID leaves
                    // open_udid out. Locale.ENGLISH keeps DARK as "dark" on any device locale. An
                    // empty language falls back to the device's default language.
                    JSONObject body = new JSONObject()
                            .put("project_id", projectId)
                            .put("user_id", userId)
                            .put("open_udid", openUDID)
                            .put("theme", theme.name().toLowerCase(Locale.ENGLISH))
                            .put("language", MRGSStringUtils.isEmpty(language) ? Locale.getDefault().getLanguage() : language)
                            .put("socials", socials);
                    HttpRequest.Builder builder = new HttpRequest.Builder()
                            .url(loginUrl())
                            .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body.toString()));
                    for (Map.Entry<String, String> header : new HeaderProvider().get().entrySet()) {
                        builder.addHeader(header.getKey(), header.getValue());
                    }
                    HttpResponse response = client.newCall(builder.build()).execute();
                    // A non-2xx status becomes an IOException, so it takes the same failure path
                    // as network and parse errors.
                    if (!response.isSuccessful()) {
                        throw new IOException("Http request failed, code: " + response.code() + " message: " + response.message());
                    }
                    request.deliver(new Response<>(Auth.from(new JSONObject(response.body()))), null);
                } catch (Throwable e) {
                    // Catching Throwable means no error ends the background task without being
                    // delivered to the callback.
                    request.deliver(null, e);
                }
            }
        });
        return request;
    }

    private static final class Request implements Disposable {
        private volatile Callback<Auth> callback;

        Request(Callback<Auth> callback) {
            this.callback = callback;
        }

        void deliver(final Response<Auth> response, final Throwable error) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    // The callback is cleared before it runs, so a second deliver, or a dispose
                    // made after posting, results in no call.
                    Callback<Auth> cb = callback;
                    if (cb == null) {
                        return;
                    }
                    callback = null;
                    if (error != null) {
                        cb.onFailure(error);
                    } else {
                        cb.onResponse(response);
                    }
                }
            });
        }

        @Override
        public void dispose() {
            callback = null;
        }

        @Override
        public boolean isDisposed() {
            // True after dispose and also once a result has been delivered.
            return callback == null;
        }
    }
}
