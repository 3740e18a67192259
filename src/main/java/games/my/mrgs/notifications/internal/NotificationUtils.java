/*
 * Packs a local notification into an Intent addressed to MRGSLocalNotificationReceiver, with one
 * extra per notification field. Optional fields are added only when present: the large icon,
 * developer payload, custom layout data and Oreo channel settings. Resource IDs are turned into
 * resource entry names, and maps into JSON strings, before they go in. A missing title is replaced
 * by the app label or the package name.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.internal.utils.ResourcesUtils;

import java.util.Map;

final class NotificationUtils {
    /**
     * Returns a fresh Intent. It does not schedule or show anything by itself.
     */
    public static Intent newLocalNotificationIntent(Context context, MRGSPushNotification notification) {
        Intent intent = new Intent(context, MRGSLocalNotificationReceiver.class);
        intent.putExtra("MRGSNotificationId", notification.getId());
        intent.putExtra("MRGSNotificationTitle", getTitle(context, notification));
        intent.putExtra("MRGSNotificationMessage", notification.getMessage());
        intent.putExtra("mrgs.notification.icon_small", notification.getIcon());
        intent.putExtra("MRGSNotificationSound", notification.getSound());
        intent.putExtra("MRGSNotificationBadgeNumber", notification.getBadgeNumber());
        intent.putExtra("MRGSNotificationGroupId", notification.getGroupId());
        intent.putExtra("MRGSNotificationGroupMessage", notification.getGroupMessage());
        intent.putExtra("MRGSNotificationGroupTitle", notification.getGroupTitle());
        // The extras up to here are always put, even when the notification's value is null.
        intent.putExtra("MRGSLargeNotificationChannelVisibility", notification.getVisibility());

        if (notification.getLargeIcon() != null) {
            intent.putExtra("mrgs.notification.icon_large", notification.getLargeIcon());
        }

        MRGSMap developerPayload = notification.getDeveloperPayload();
        if (developerPayload != null && !developerPayload.isEmpty()) {
            // The payload map travels as a JSON string, and only when it has at least one entry.
            intent.putExtra("MRGSNotificationDeveloperPayload", developerPayload.asJsonString());
        }
        // Resource IDs are stored as entry names rather than ints. A null name from ResourcesUtils
        // leaves the extra out.
        String viewId = ResourcesUtils.getResourceEntryName(context, notification.getCustomViewId());
        if (viewId != null) {
            intent.putExtra("mrgs.notification.custom.view_id", viewId);
        }
        String groupId = ResourcesUtils.getResourceEntryName(context, notification.getCustomGroupCounterId());
        if (groupId != null) {
            intent.putExtra("mrgs.notification.custom.group_counter_id", groupId);
        }
        MRGSMap customImage = notification.getCustomImage();
        if (customImage.size() > 0) {
            // Both the keys and the values of the image map are resource IDs, so both are
            // converted.
            intent.putExtra("mrgs.notification.custom.image", convertAllIdsToResName(context, customImage).asJsonString());
        }
        MRGSMap customText = notification.getCustomText();
        if (customText.size() > 0) {
            intent.putExtra("mrgs.notification.custom.text", convertAllIdsToResName(context, customText).asJsonString());
        }
        MRGSMap customTextStrings = notification.getCustomTextStrings();
        if (customTextStrings.size() > 0) {
            // Only the keys of this map are view IDs. The values are literal strings and pass
            // through unchanged.
            intent.putExtra("mrgs.notification.custom.text_strings", convertOnlyViewIdsToResName(context, customTextStrings).asJsonString());
        }
        /** Android Oreo extras **/
        if (notification.getChannelId() != null) {
            intent.putExtra("MRGSLargeNotificationChannelId", notification.getChannelId());
        }
        if (notification.getChannelName() != null) {
            intent.putExtra("MRGSLargeNotificationChannelName", notification.getChannelName());
        }
        if (notification.getChannelGroupId() != null) {
            intent.putExtra("MRGSLargeNotificationChannelGroupId", notification.getChannelGroupId());
        }
        if (notification.getChannelGroupName() != null) {
            intent.putExtra("MRGSLargeNotificationChannelGroupName", notification.getChannelGroupName());
        }
        return intent;
    }

    /**
     * The title falls back in this order: the notification's own title, then the application
     * label, then the package name when there is no PackageManager or the lookup fails.
     */
    private static String getTitle(Context context, MRGSPushNotification notification) {
        String title = notification.getTitle();
        if (title != null) {
            return title;
        }
        title = context.getPackageName();
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                // GET_META_DATA only widens what getApplicationInfo returns, and the label is read
                // from that result.
                title = packageManager.getApplicationLabel(packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)).toString();
            }
            return title;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MRGService", e.getMessage(), e);
        }
        return title;
    }

    /**
     * Builds a new map from the entry name of each key to the entry name of its value. An entry
     * with either side unresolved is logged and skipped. For example, {"12": 34} yields one entry
     * only if both 12 and 34 resolve to names.
     */
    private static MRGSMap convertAllIdsToResName(Context context, MRGSMap customMap) {
        if(customMap.isEmpty()) {
            // An empty map is returned as the same instance, not as a copy.
            return customMap;
        }
        MRGSMap resultMap = new MRGSMap();
        for (Map.Entry entry : customMap.entrySet()) {
            String viewId = ResourcesUtils.getResourceEntryName(context, convertDataToInteger(entry.getKey()));
            if (viewId == null) {
                MRGSLog.error("MRGSNotification: Couldn't find view by id: " + entry.getKey());
                continue;
            }
            String resValue = ResourcesUtils.getResourceEntryName(context, convertDataToInteger(entry.getValue()));
            if (resValue == null) {
                MRGSLog.error("MRGSNotification: Couldn't find resources by id: " + entry.getValue());
                continue;
            }
            resultMap.put(viewId, resValue);
        }
        return resultMap;
    }

    /**
     * Only keys are resolved to view entry names, and each value is copied as it is. Entries whose
     * key does not resolve are logged and dropped.
     */
    private static MRGSMap convertOnlyViewIdsToResName(Context context, MRGSMap customMap) {
        if(customMap.isEmpty()) {
            return customMap;
        }
        MRGSMap resultMap = new MRGSMap();
        for (Map.Entry entry : customMap.entrySet()) {
            String viewId = ResourcesUtils.getResourceEntryName(context, convertDataToInteger(entry.getKey()));
            if (viewId == null) {
                MRGSLog.error("MRGSNotification: Couldn't find view by id: " + entry.getKey());
                continue;
            }
            resultMap.put(viewId, entry.getValue());
        }
        return resultMap;
    }

    /**
     * Integer data is used directly, and String data is parsed as a decimal int, so "42" gives 42.
     * Any other type, including null, gives 0.
     */
    private static int convertDataToInteger(Object idData) {
        if (idData instanceof Integer) {
            return (Integer) idData;
        } else if (idData instanceof String) {
            return Integer.parseInt((String)idData);
        }
        return 0;
    }
}
