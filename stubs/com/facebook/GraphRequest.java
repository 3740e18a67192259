// Stand-in for the Facebook SDK's GraphRequest (com.facebook; not served). It sends to the base URL
// set with setBaseUrl (or the system property "facebook.graph.base"), meant to be a local server;
// with none set, every request fails plainly and nothing leaves the machine.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private static volatile String baseUrl;

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final String httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, String httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : "GET";
        this.callback = callback;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getBaseUrl() {
        return baseUrl != null ? baseUrl : System.getProperty("facebook.graph.base");
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void executeAsync() {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        Handler handler = new Handler(looper);
        new Thread(() -> {
            GraphResponse response = send();
            if (callback != null) {
                handler.post(() -> callback.onCompleted(response));
            }
        }, "GraphRequest").start();
    }

    private GraphResponse send() {
        String base = getBaseUrl();
        if (base == null || base.isEmpty()) {
            return new GraphResponse(this, null, null, new FacebookRequestError(-1, "no Graph base URL set"));
        }
        HttpURLConnection connection = null;
        try {
            StringBuilder query = new StringBuilder();
            for (String key : parameters.keySet()) {
                appendParam(query, key, String.valueOf(parameters.get(key)));
            }
            if (accessToken != null) {
                appendParam(query, "access_token", accessToken.getToken());
            }
            boolean get = "GET".equals(httpMethod);
            // Joins base and path with a single slash and no Graph API version segment, which the
            // SDK puts in front of the path.
            String url = base.replaceAll("/+$", "") + "/" + graphPath.replaceAll("^/+", "");
            connection = (HttpURLConnection) new URL(get && query.length() > 0 ? url + "?" + query : url).openConnection();
            connection.setRequestMethod(httpMethod);
            if (!get) {
                connection.setDoOutput(true);
                // Sends the parameters URL-encoded; the SDK's GraphRequest posts multipart form
                // data.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in != null ? read(in) : "";
            String text = body.trim();
            if (text.startsWith("[")) {
                return new GraphResponse(this, null, new JSONArray(text), code < 400 ? null : new FacebookRequestError(code, text));
            }
            JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            JSONObject error = json.optJSONObject("error");
            if (error != null) {
                return new GraphResponse(this, json, null, new FacebookRequestError(error.optInt("code", code), error.optString("message")));
            }
            if (code >= 400) {
                return new GraphResponse(this, json, null, new FacebookRequestError(code, text));
            }
            return new GraphResponse(this, json, null, null);
        } catch (Exception e) {
            return new GraphResponse(this, null, null, new FacebookRequestError(-1, String.valueOf(e)));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void appendParam(StringBuilder query, String key, String value) throws Exception {
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
