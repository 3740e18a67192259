/*
 * Keeps a single push token under the key pushToken in the private pushNotifications preferences,
 * the same file NotificationTracker uses. Every method first checks the app context, and when it
 * is null the method does nothing or returns an empty Optional.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGService;
import games.my.mrgs.utils.optional.Optional;

/**
 * Storage class for push tokens
 */
public final class NotificationTokenStore {
    private static SharedPreferences preferences() {
        return MRGService.getAppContext().getSharedPreferences("pushNotifications", Context.MODE_PRIVATE);
    }

    public static Optional<String> getPushToken() {
        Context context = MRGService.getAppContext();
        // With a context but no stored token, the Optional is present and holds an empty string,
        // so callers must also check the string.
        return context != null ? Optional.of(preferences().getString("pushToken", "")) : Optional.empty();
    }

    public static void savePushToken(String token) {
        Context context = MRGService.getAppContext();
        if (context != null) {
            // apply writes to disk in the background, while a read made right after it already
            // sees the new value.
            preferences().edit()
                    .putString("pushToken", token)
                    .apply();
        }
    }

    public static void clearPushToken() {
        Context context = MRGService.getAppContext();
        if (context != null) {
            preferences().edit()
                    .remove("pushToken")
                    .apply();
        }
    }
}
