// Stand-in for the Facebook gaming services' app-to-user notification sender (not served): it sends
// the notification as a Graph request (see GraphRequest: only to a configured local base URL) with the
// current AccessToken, and hands the response to the callback.
package com.facebook.gamingservices.cloudgaming;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;

import java.io.ByteArrayOutputStream;

public class AppToUserNotificationSender {
    private AppToUserNotificationSender() {
    }

    public static void scheduleAppToUserNotification(String title, String body, Bitmap media, int timeInterval,
                                                     String payload, GraphRequest.Callback callback) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        media.compress(Bitmap.CompressFormat.PNG, 100, png);
        Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("body", body);
        params.putString("time_interval", String.valueOf(timeInterval));
        if (payload != null) {
            params.putString("payload", payload);
        }
        params.putString("media", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        new GraphRequest(AccessToken.getCurrentAccessToken(), "me/app_to_user_notifications", params, "POST", callback)
                .executeAsync();
    }
}
