/*
 * Holds helpers for the transport. One checks timeouts for the client's HttpURLConnection
 * settings. Another turns an HttpRequest into JSON, which fromJson turns back into a request; the
 * two must agree on the keys url, headers, contentType and body.
 */
package games.my.mrgs.internal.api;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import games.my.mrgs.utils.MRGSPair;

public final class ApiUtils {

    private ApiUtils() {
    }

    /**
     * Converts a timeout to whole milliseconds; rejects negatives, overflow and a non-zero value
     * that rounds to zero.
     */
    public static int checkTimeout(String name, long timeout, TimeUnit unit) {
        if (timeout < 0) throw new IllegalArgumentException(name + " < 0");
        if (unit == null) throw new NullPointerException("unit == null");
        // Example: 1500 microseconds gives 1 ms, and 999 microseconds gives 0, which is rejected
        // as too small. A timeout of 0 passes, and HttpURLConnection reads 0 as no timeout.
        long millis = unit.toMillis(timeout);
        // HttpURLConnection takes int milliseconds, so values above Integer.MAX_VALUE can't be
        // set.
        if (millis > Integer.MAX_VALUE) throw new IllegalArgumentException(name + " too large.");
        if (millis == 0 && timeout > 0) throw new IllegalArgumentException(name + " too small.");
        return (int) millis;
    }

    public static JSONObject toJson(HttpRequest request) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("url", request.url().toString());
        JSONArray headers = new JSONArray();
        for (MRGSPair<String, String> header : request.headers()) {
            // Each header is a two-item array, so repeated names keep all their values in order.
            headers.put(new JSONArray().put(header.first).put(header.second));
        }
        json.put("headers", headers);
        HttpRequest.Body body = request.body();
        if (body != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                body.writeTo(out);
            } catch (IOException e) {
                throw new JSONException(e.getMessage());
            }
            // The whole body is written out and stored as Base64 with no line breaks so it fits in
            // a JSON string. contentType holds the MediaType name that fromJson gives to valueOf.
            json.put("contentType", body.contentType().name());
            json.put("body", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        }
        return json;
    }

    public static HttpRequest fromJson(JSONObject json) throws JSONException {
        // url is required; headers and body are optional.
        HttpRequest.Builder builder = new HttpRequest.Builder().url(json.getString("url"));
        JSONArray headers = json.optJSONArray("headers");
        if (headers != null) {
            for (int i = 0; i < headers.length(); i++) {
                JSONArray header = headers.getJSONArray(i);
                builder.addHeader(header.getString(0), header.getString(1));
            }
        }
        if (json.has("body")) {
            // Any stored body is rebuilt as a POST with the same media type.
            String body = new String(Base64.decode(json.getString("body"), Base64.NO_WRAP), java.nio.charset.Charset.forName("utf-8"));
            builder.post(HttpRequest.Body.create(MediaType.valueOf(json.getString("contentType")), body));
        }
        return builder.build();
    }
}
