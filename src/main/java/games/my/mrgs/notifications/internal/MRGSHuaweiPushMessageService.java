/*
 * Huawei push service that repeats the FCM handling. A new token is sent and saved while the app
 * is active, or only stored otherwise. A data message becomes a shown notification once the
 * notifications center is initialized, with initialization attempted on demand. Token errors are
 * logged and not rethrown.
 */
package games.my.mrgs.notifications.internal;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;

/**
 * Huawei push service: token refreshes and data messages are handled as the FCM services do.
 */
public class MRGSHuaweiPushMessageService extends HmsMessageService {
    private static final String TAG = "MRGSHuaweiPushMessageService";

    @Override
    public void onNewToken(String token) {
        MRGSLog.d(TAG + " onNewToken");
        try {
            if (MRGService.getAppContext() == null) {
                MRGServiceImpl.setAppContext(this.getApplicationContext());
            }
            if (MRGService.getInstance().isAppActive()) {
                NotificationHandler.sendTokenToServerAsync(token);
                NotificationHandler.saveToken(token);
            } else {
                NotificationTokenStore.savePushToken(token);
            }
        } catch (Exception e) {
            MRGSLog.error(TAG + " Fail to refresh Huawei token", e);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (MRGService.getAppContext() == null) {
            MRGServiceImpl.setAppContext(this.getApplicationContext());
        }
        // Reads as isInitialized() || (initialize() && isInitialized()), so initialization is
        // attempted only when the center is not yet initialized, and it counts only if the center
        // then reports itself initialized.
        if (NotificationCenterImpl.isInitialized() || NotificationCenterImpl.initialize() && NotificationCenterImpl.isInitialized()) {
            // makeRemote may return null, and then nothing is shown or tracked.
            NotificationHelper.MRGSNotification notification = NotificationHelper.makeRemote(this, message.getDataOfMap());
            if (notification != null) {
                // The id is tracked as pending before show, so the click handler can later track
                // the click on the same id.
                NotificationTracker.trackPending(notification.notificationId);
                notification.show();
            }
        } else {
            MRGSLog.error(TAG + " received but MRGSNotifications module not ready");
        }
    }
}
