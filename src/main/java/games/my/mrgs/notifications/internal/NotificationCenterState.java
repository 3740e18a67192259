/*
 * Holds the local and remote enabled flags and persists them, along with the small and large icon
 * names, in MRGS user defaults. Both flags start true, and restoreState reloads them, defaulting
 * to true when nothing was saved. Every change writes both flags back at once.
 */
package games.my.mrgs.notifications.internal;

import games.my.mrgs.MRGS;
import games.my.mrgs.notifications.MRGSNotificationCenter;

class NotificationCenterState
{
    private boolean isLocalPushEnabled = true;
    private boolean isRemotePushEnabled = true;

    void enableNotifications(int type)
    {
        changeNotificationType(type, true);
    }

    void disableNotifications(int type)
    {
        changeNotificationType(type, false);
    }

    // Local, remote, or anything else for both.
    private void changeNotificationType(int type, boolean status)
    {
        // Any type other than LOCAL or REMOTE switches both flags; for example,
        // disableNotifications with the LOCAL type leaves remote true.
        switch (type) {
            case MRGSNotificationCenter.NOTIFICATIONS_TYPE_LOCAL:
                isLocalPushEnabled = status;
                break;
            case MRGSNotificationCenter.NOTIFICATIONS_TYPE_REMOTE:
                isRemotePushEnabled = status;
                break;
            default: {
                isLocalPushEnabled = status;
                isRemotePushEnabled = status;
                break;
            }
        }
        // Both flags are saved even when only one changed.
        saveState();
    }

    private void saveState()
    {
        MRGS.setUserDefaults("MRGSLocalPushService.STATE", isLocalPushEnabled);
        MRGS.setUserDefaults("MRGSPushNotifications.STATE", isRemotePushEnabled);
    }

    boolean isNotificationsEnabled(int type)
    {
        boolean res;
        switch (type) {
            case MRGSNotificationCenter.NOTIFICATIONS_TYPE_LOCAL:
                res = isLocalPushEnabled;
                break;
            case MRGSNotificationCenter.NOTIFICATIONS_TYPE_REMOTE:
                res = isRemotePushEnabled;
                break;
            default:
                // For other types the result is true only when both are enabled; after disabling
                // local only, this returns false.
                res = isLocalPushEnabled && isRemotePushEnabled;
                break;
        }

        return res;
    }


    void restoreState() {
        this.isLocalPushEnabled = MRGS.getUserDefaults("MRGSLocalPushService.STATE", true);
        this.isRemotePushEnabled = MRGS.getUserDefaults("MRGSPushNotifications.STATE", true);
    }


    String getSmallIcon() {
        // Returns null when no icon name was saved.
        return MRGS.getUserDefaults("MRGSPushNotifications.SMALL_ICON", null);
    }


    void setSmallIcon(String icon) {
        MRGS.setUserDefaults("MRGSPushNotifications.SMALL_ICON", icon);
    }


    String getLargeIcon() {
        return MRGS.getUserDefaults("MRGSPushNotifications.LARGE_ICON", null);
    }


    void setLargeIcon(String icon) {
        MRGS.setUserDefaults("MRGSPushNotifications.LARGE_ICON", icon);
    }
}
