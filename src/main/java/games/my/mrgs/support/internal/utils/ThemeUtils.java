/*
 * Maps the device's night-mode setting to the support widget's theme.
 */
package games.my.mrgs.support.internal.utils;

import android.content.Context;
import android.content.res.Configuration;

import games.my.mrgs.support.MRGSMyGamesSupport;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static MRGSMyGamesSupport.WidgetTheme getCurrentOsTheme(Context context) {
        // Without a context, the theme falls back to LIGHT.
        if (context == null) {
            return MRGSMyGamesSupport.WidgetTheme.LIGHT;
        }
        // The mask keeps only the night bits, so both "not night" and "undefined" map to LIGHT.
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES ? MRGSMyGamesSupport.WidgetTheme.DARK : MRGSMyGamesSupport.WidgetTheme.LIGHT;
    }
}
