/*
 * Reports that a push notification was delivered or clicked, by its numeric ID. While the app ID
 * is empty, the ID is parked in the private pushNotifications preferences under
 * pending.notificationId or click.notificationId. Otherwise a request with the action name and
 * pushArtikulId is queued through MRGSTransferManager. Only one pending ID and one clicked ID are
 * kept, so a second save made before the first is sent overwrites it. The get, has and remove
 * methods expose a parked ID so it can be read back and cleared.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSTransferManager;

class NotificationTracker {
    private static final String TAG = "NotificationTracker";

    private static SharedPreferences preferences() {
        return MRGService.getAppContext().getSharedPreferences("pushNotifications", Context.MODE_PRIVATE);
    }

    /**
     * Returns 0 both when nothing is stored and when there is no context. Use
     * hasPendingNotification to tell a stored 0 from an absent ID.
     */
    static long getPendingNotification() {
        Context context = MRGService.getAppContext();
        return context != null ? preferences().getLong("pending.notificationId", 0) : 0;
    }

    static boolean hasPendingNotification() {
        Context context = MRGService.getAppContext();
        // This checks whether the key is present, not its value, so a stored 0 still counts.
        return context != null && preferences().contains("pending.notificationId");
    }

    static void removePendingNotification() {
        Context context = MRGService.getAppContext();
        if (context != null) {
            preferences().edit()
                    .remove("pending.notificationId")
                    .apply();
        }
    }

    static void trackPending(long id){
        // TextUtils.isEmpty treats a null app ID and an empty one alike, so either case parks the
        // ID instead of sending it.
        if (TextUtils.isEmpty(MRGSApplication.getInstance().getAppId())) {
            /** No app id yet, keep the id for later **/
            MRGSLog.d(TAG + " save PushNotificationDidDelivered with id: " + id);
            savePendingNotificationAction(id);
        } else {
            MRGSMap pushTracker = new MRGSMap();
            pushTracker.put("GET", new MRGSMap("action", "PushNotificationDidDelivered"));
            // The POST body sends the ID under pushArtikulId, the same key the click report uses.
            pushTracker.put("POST", new MRGSMap("pushArtikulId", id));
            MRGSLog.d(TAG + " send PushNotificationDidDelivered with id: " + id);
            MRGSTransferManager.addToSendingBuffer(pushTracker);
        }
    }

    private static void savePendingNotificationAction(long id) {
        Context context = MRGService.getAppContext();
        // With no app context the ID is not stored, and it is lost.
        if (context != null) {
            preferences().edit()
                    .putLong("pending.notificationId", id)
                    .apply();
        }
    }

    static long getClickedNotification() {
        Context context = MRGService.getAppContext();
        // Has the same 0 default as getPendingNotification, so pair it with
        // hasClickedNotification.
        return context != null ? preferences().getLong("click.notificationId", 0) : 0;
    }

    static boolean hasClickedNotification() {
        Context context = MRGService.getAppContext();
        return context != null && preferences().contains("click.notificationId");
    }

    static void removeClickedNotificationAction() {
        Context context = MRGService.getAppContext();
        if (context != null) {
            preferences().edit()
                    .remove("click.notificationId")
                    .apply();
        }
    }

    static void trackClick(long id){
        // Mirrors trackPending, with the clickPushNotification action and the click.notificationId
        // key.
        if (TextUtils.isEmpty(MRGSApplication.getInstance().getAppId())) {
            /** No app id yet, keep the id for later **/
            MRGSLog.d(TAG + " save clickPushNotification with id: " + id);
            saveClickNotificationAction(id);
        } else {
            MRGSMap pushTracker = new MRGSMap();
            pushTracker.put("GET", new MRGSMap("action", "clickPushNotification"));
            pushTracker.put("POST", new MRGSMap("pushArtikulId", id));
            MRGSLog.d(TAG + " send clickPushNotification with id: " + id);
            MRGSTransferManager.addToSendingBuffer(pushTracker);
        }
    }

    private static void saveClickNotificationAction(long id) {
        Context context = MRGService.getAppContext();
        if (context != null) {
            preferences().edit()
                    .putLong("click.notificationId", id)
                    .apply();
        }
    }
}
