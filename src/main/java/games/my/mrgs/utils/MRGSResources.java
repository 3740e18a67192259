/*
 * Each public getter passes its resource type to one getIdentifier lookup against the app's own
 * package name.
 */
package games.my.mrgs.utils;

import android.content.Context;

/**
 * Looks up resource ids by name in the app's package; 0 when absent.
 */
public final class MRGSResources {

    private MRGSResources() {
    }

    public static int getLayoutByName(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getViewIdByName(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableIdByName(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    private static int getIdentifier(Context context, String name, String type) {
        // A null context or name returns 0, the same value getIdentifier gives when nothing
        // matches, so callers check for 0 in both cases.
        if (context == null || name == null) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
