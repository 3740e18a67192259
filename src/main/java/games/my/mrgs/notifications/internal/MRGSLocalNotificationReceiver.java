/*
 * Runs for each delivered alarm. It supplies the application context if none is set yet, and
 * initializes the notification center unless it already is. If that fails, it stops with an error.
 * Only after that is the intent turned into a notification by NotificationHelper.makeLocal and
 * shown; a null result shows nothing.
 */
package games.my.mrgs.notifications.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;

/**
 * Receives the alarm of a scheduled local notification and shows it. The process may have been
 * started just for this, so the center is readied from the latest saved options first.
 */
public class MRGSLocalNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "MRGSLocalNotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        MRGSLog.d(TAG + " onReceive");
        if (MRGService.getAppContext() == null) {
            MRGServiceImpl.setAppContext(context.getApplicationContext());
        }

        if (!NotificationCenterImpl.isInitialized() && !NotificationCenterImpl.initialize()) {
            MRGSLog.error(TAG + " received but MRGSNotifications module not ready");
            return;
        }

        NotificationHelper.MRGSNotification notification = NotificationHelper.makeLocal(context, intent);
        if (notification != null) {
            notification.show();
        }
    }
}
