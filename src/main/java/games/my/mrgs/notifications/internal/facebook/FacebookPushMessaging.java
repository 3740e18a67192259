/*
 * Backs push messaging with Facebook cloud gaming. initialize starts the cloud login handler with
 * up to three attempts, and getToken hands out the current Facebook user ID as the push token.
 */
package games.my.mrgs.notifications.internal.facebook;

import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.gamingservices.cloudgaming.CloudGameLoginHandler;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.notifications.internal.PushMessaging;
import games.my.mrgs.utils.optional.Consumer;

public class FacebookPushMessaging implements PushMessaging {

    private static final String TAG = "FacebookPushMessaging";

    private int currentTry = 0;

    @Override
    public synchronized void initialize(Context context) {
        MRGSLog.function();
        // Each failed init raises currentTry, so the value passed grows 60, 120, 180. After the
        // third failure the counter resets to 0, giving a later initialize call three fresh
        // attempts.
        while (!CloudGameLoginHandler.isRunningInCloud() && currentTry < 3) {
            try {
                CloudGameLoginHandler.init(context, (currentTry * 60) + 60);
            } catch (FacebookException e) {
                currentTry++;
                if (currentTry >= 3) {
                    MRGSLog.d(TAG + " initialize failed: " + e);
                    currentTry = 0;
                    break;
                }
            }
        }
    }

    @Override
    public void getToken(Consumer<String> tokenConsumer) {
        MRGSLog.function();
        try {
            // The consumer receives the user ID, or null when there is no token, it has expired,
            // or reading it threw.
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null && !accessToken.isExpired()) {
                tokenConsumer.accept(accessToken.getUserId());
            } else {
                MRGSLog.vp(TAG + " getToken(), failed: token is null or expired");
                tokenConsumer.accept(null);
            }
        } catch (Throwable e) {
            MRGSLog.vp(TAG + " getToken(), failed: " + e);
            tokenConsumer.accept(null);
        }
    }
}
