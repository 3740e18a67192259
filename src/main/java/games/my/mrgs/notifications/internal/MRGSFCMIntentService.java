package games.my.mrgs.notifications.internal;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;

import java.util.Map;

/**
 * Receives FCM data messages and turns them into shown notifications once the notifications module
 * is ready. FCM hands messages to one service only, so token refreshes come here too, through the
 * base class.
 */
public class MRGSFCMIntentService extends MRGSFirebaseInstanceIdService {
    private static final String TAG = "MRGSFCMIntentService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        MRGSLog.d("FirebaseIntentService.onMessageReceived");

        // A push can start the process before the app has set its context, so the service's
        // application context is used instead.
        if (MRGService.getAppContext() == null) {
            MRGServiceImpl.setAppContext(this.getApplicationContext());
        }

        Map<String, String> data = message.getData();

        MRGSLog.d(TAG + " received new remote message");

        if (isReady()) {
            showNotification(this, data);
        } else {
            MRGSLog.error(TAG + " received but MRGSNotifications module not ready");
        }
    }

    /**
     * Tries a lazy initialization when the module was not set up by the app start, e.g. when only
     * this service is running.
     */
    boolean isReady() {
        if (NotificationCenterImpl.isInitialized()) {
            return true;
        }

        if (NotificationCenterImpl.initialize()) {
            return NotificationCenterImpl.isInitialized();
        }

        return false;
    }
    private void showNotification(Context context, Map<String, String> data) {
        NotificationHelper.MRGSNotification notification = NotificationHelper.makeRemote(context, data);
        if (notification != null) {
            // Tracked as pending before showing, so the later click can be matched to this id.
            NotificationTracker.trackPending(notification.notificationId);
            notification.show();
        }
    }
}
