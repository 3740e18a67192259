/*
 * Defines the abstract API for notification channels and channel groups, delegate and listener
 * registration, enabling or disabling notifications by type, and local push scheduling, and hands
 * out one shared implementation of it. getInstance builds a NotificationCenterImpl on its first
 * call and returns that same object on every later call, so callers reach all operations through
 * that single instance. The methods that work with channels, groups or the system setting need a
 * Context from the caller; the delegate, type and local-push methods take none.
 */
package games.my.mrgs.notifications;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSList;
import games.my.mrgs.notifications.internal.NotificationCenterImpl;

import java.util.List;

@SuppressWarnings("unused")
public abstract class MRGSNotificationCenter {

    /**
     * Values for the type argument of disableNotifications, enableNotifications and
     * isNotificationsEnabled; what each value switches is decided by the implementation.
     */
    public static final int NOTIFICATIONS_TYPE_ALL = 1;
    public static final int NOTIFICATIONS_TYPE_LOCAL = 2;
    public static final int NOTIFICATIONS_TYPE_REMOTE = 3;

    /**
     * Public identifiers and display names for a default channel and a default channel group,
     * available to callers that build MRGSNotificationChannel or MRGSNotificationChannelGroup
     * objects.
     */
    public static final String DEFAULT_CHANNEL_ID = "MRGS_DEFAULT_CHANNEL";
    public static final String DEFAULT_CHANNEL_NAME = "Default";
    public static final String DEFAULT_GROUP_ID = "MRGS_DEFAULT_CHANNEL_GROUP";
    public static final String DEFAULT_GROUP_NAME = "Default";

    /**
     * volatile makes the object written inside the synchronized block visible to threads that read
     * this field in the first, unlocked check of getInstance.
     */
    private static volatile MRGSNotificationCenter instance;

    /**
     * Double-checked locking: the local copy spares a second volatile read once the instance
     * exists, and the recheck under the class lock makes two threads racing on the first call end
     * up with a single NotificationCenterImpl rather than two.
     */
    public static MRGSNotificationCenter getInstance() {
        MRGSNotificationCenter result = instance;
        if (result == null) {
            synchronized (MRGSNotificationCenter.class) {
                result = instance;
                if (result == null) {
                    instance = result = new NotificationCenterImpl();
                }
            }
        }
        return result;
    }

    public abstract void createNotificationChannel(@NonNull final Context context,
                                                   @NonNull final MRGSNotificationChannel notificationChannel);

    public abstract void deleteNotificationChannel(@NonNull final Context context,
                                                   @NonNull final String notificationChannelId);

    public abstract boolean isNotificationChannelExists(@NonNull final Context context,
                                                        @NonNull final String notificationChannelId);

    @NonNull
    public abstract List<MRGSNotificationChannel> getNotificationChannels(@NonNull final Context context);

    public abstract void createNotificationChannelGroup(@NonNull final Context context,
                                                        @NonNull final MRGSNotificationChannelGroup group);

    public abstract void deleteNotificationChannelGroup(@NonNull final Context context,
                                                        @NonNull final String groupId);

    public abstract boolean isNotificationGroupExists(@NonNull final Context context,
                                                      @NonNull final String groupId);

    @NonNull
    public abstract List<MRGSNotificationChannelGroup> getNotificationChannelGroups(@NonNull final Context context);

    public abstract void setLocalDelegate(@Nullable final MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate);

    @Nullable
    public abstract MRGSPushNotificationHandler.MRGSPushNotificationDelegate getLocalDelegate();

    public abstract void setLocalGroupDelegate(@Nullable final MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate delegate);

    @Nullable
    public abstract MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate getLocalGroupDelegate();

    public abstract void setRemoteDelegate(@Nullable final MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate);

    @Nullable
    public abstract MRGSPushNotificationHandler.MRGSPushNotificationDelegate getRemoteDelegate();

    public abstract void setOnShouldShowListener(@Nullable final MRGSPushNotificationHandler.OnShouldShowNotificationListener listener);

    @Nullable
    public abstract MRGSPushNotificationHandler.OnShouldShowNotificationListener getOnShouldShowListener();

    /**
     * type takes one of the NOTIFICATIONS_TYPE_ constants declared above, for example
     * NOTIFICATIONS_TYPE_LOCAL.
     */
    public abstract void disableNotifications(int type);

    public abstract void enableNotifications(int type);

    public abstract boolean isNotificationsEnabled(int type);

    public abstract void addLocalPush(@NonNull final MRGSPushNotification notification);

    public abstract void removeLocalPush(int id);

    @NonNull
    public abstract MRGSList getAllLocalPushes();

    @Nullable
    public abstract MRGSPushNotification getLocalPush(int pushId);

    @NonNull
    public abstract String getPushIcon();

    @NonNull
    public abstract String getPushLargeIcon();

    /**
     * Unlike isNotificationsEnabled, this takes a Context and no type argument.
     */
    public abstract boolean areNotificationsEnabled(@NonNull Context context);

}
