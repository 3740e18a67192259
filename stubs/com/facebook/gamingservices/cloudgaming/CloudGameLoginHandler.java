// Stand-in for the Facebook gaming services' cloud login (not served). There is no cloud daemon here:
// init succeeds only once a test or the example has handed in a valid AccessToken, as the cloud
// player's login would; otherwise it fails with FacebookException.
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.FacebookException;

public class CloudGameLoginHandler {
    private static volatile boolean runningInCloud;

    private CloudGameLoginHandler() {
    }

    public static synchronized AccessToken init(Context context, int timeoutSeconds) throws FacebookException {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || token.isExpired()) {
            throw new FacebookException("Not running in cloud: no logged-in cloud player");
        }
        runningInCloud = true;
        return token;
    }

    public static boolean isRunningInCloud() {
        return runningInCloud;
    }

    /** Ends the cloud session, as a fresh process would be. */
    public static void reset() {
        runningInCloud = false;
    }
}
