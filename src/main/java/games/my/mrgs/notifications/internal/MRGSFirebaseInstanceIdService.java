/*
 * Forwards a refreshed Firebase push token. When the SDK reports the app as active, the token goes
 * to the server asynchronously and is saved through NotificationHandler. Otherwise it is only kept
 * in NotificationTokenStore. Any exception is logged and not rethrown, so a failed refresh never
 * crashes the messaging service; MRGSFCMIntentService inherits this handling.
 */
package games.my.mrgs.notifications.internal;

import com.google.firebase.messaging.FirebaseMessagingService;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;

public class MRGSFirebaseInstanceIdService extends FirebaseMessagingService {
    private static final String TAG = "[" + MRGSFirebaseInstanceIdService.class.getSimpleName() + "] ";

    @Override
    public void onNewToken(String token) {
        MRGSLog.d(TAG + "onTokenRefresh()");
        try {
            // The service can start with no SDK context set, and the calls below rely on one.
            if (MRGService.getAppContext() == null) {
                MRGServiceImpl.setAppContext(this.getApplicationContext());
            }

            // Only an active app contacts the server; an inactive app just has the token stored.
            if (MRGService.getInstance().isAppActive()) {
                NotificationHandler.sendTokenToServerAsync(token);
                NotificationHandler.saveToken(token);

                MRGSLog.d(MRGSFirebaseInstanceIdService.TAG + " Firebase Token has been refreshed: " + token);
            } else {
                NotificationTokenStore.savePushToken(token);

                MRGSLog.d(MRGSFirebaseInstanceIdService.TAG + " Firebase Token has been refreshed and stored: " + token);
            }
        } catch (Exception e) {
            MRGSLog.error(TAG + "Fail to refresh Firebase token", e);
        }
    }
}
