/*
 * Static helpers that look up resources of the application's own package, by name or by id.
 */
package games.my.mrgs.notifications.internal.utils;

import android.content.Context;
import android.content.res.Resources;

public final class ResourcesUtils {
    /**
     * Each getter returns 0 when no resource of that type has the name, as getIdentifier does. The
     * iconName parameter serves as the name for every type.
     */
    public static int getDrawableId(Context context, String iconName) {
        return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
    }
    public static int getLayoutId(Context context, String iconName) {
        return context.getResources().getIdentifier(iconName, "layout", context.getPackageName());
    }
    public static int getMipmapId(Context context, String iconName) {
        return context.getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
    }
    public static int getStringId(Context context, String iconName) {
        return context.getResources().getIdentifier(iconName, "string", context.getPackageName());
    }
    public static int getViewId(Context context, String iconName) {
        return context.getResources().getIdentifier(iconName, "id", context.getPackageName());
    }

    /**
     * Prefers a drawable and falls back to a mipmap of the same name, the same order as
     * FacebookNotificationCenter.getImageId. A result of 0 means neither exists.
     */
    public static int getDrawableOrMipmapId(Context context, String iconName) {
        Resources resources = context.getResources();
        int result = resources.getIdentifier(iconName, "drawable", context.getPackageName());
        if (result == 0) {
            result = resources.getIdentifier(iconName, "mipmap", context.getPackageName());
        }

        return result;
    }

    /**
     * Returns the entry name for a resource id, or null instead of throwing when the id is
     * unknown.
     */
    public static String getResourceEntryName(Context context, int id) {
        Resources resources = context.getResources();
        try {
            return resources.getResourceEntryName(id);
        } catch (Resources.NotFoundException ignored) {
        }
        return null;
    }
}
