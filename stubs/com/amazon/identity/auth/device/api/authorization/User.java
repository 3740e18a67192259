// Stand-in for Login with Amazon's User (not served): the profile of the signed-in customer, read
// from Amazon's profile API (api.amazon.com/user/profile, or the local backend that "mrgs.backend"
// points at) with the stored token, on a background thread.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class User {
    private final String userId;
    private final String name;
    private final String postalCode;

    private User(JSONObject profile) {
        userId = profile.optString("user_id", null);
        name = profile.optString("name", null);
        postalCode = profile.optString("postal_code", null);
    }

    public static void fetch(Context context, Listener<User, AuthError> listener) {
        String token = AuthorizationManager.currentToken(context);
        if (token == null) {
            listener.onError(new AuthError("Not authorized", AuthError.ERROR_TYPE.ERROR_INVALID_TOKEN));
            return;
        }
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(profileUrl()).openConnection();
                connection.setRequestProperty("Authorization", "Bearer " + token);
                int code = connection.getResponseCode();
                if (code != 200) {
                    listener.onError(new AuthError("HTTP " + code, AuthError.ERROR_TYPE.ERROR_SERVER_REPSONSE));
                    return;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                listener.onSuccess(new User(new JSONObject(out.toString("UTF-8"))));
            } catch (Exception e) {
                listener.onError(new AuthError(String.valueOf(e.getMessage()), AuthError.ERROR_TYPE.ERROR_IO));
            }
        }).start();
    }

    /**
     * Amazon's profile API, or the local backend that the "mrgs.backend" setting points at.
     */
    private static String profileUrl() {
        String backend = System.getProperty("mrgs.backend");
        // Reading the "mrgs.backend" property belongs to this stub; Login with Amazon itself calls
        // Amazon's servers for the profile.
        return (backend != null && !backend.isEmpty() ? "http://" + backend : "https://api.amazon.com") + "/user/profile";
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return name;
    }

    public String getUserPostalCode() {
        return postalCode;
    }
}
