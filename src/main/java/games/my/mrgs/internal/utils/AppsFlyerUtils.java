/*
 * Returns the AppsFlyer UID for the given context, or null when the reflective check finds the
 * AppsFlyer class absent at runtime.
 */
package games.my.mrgs.internal.utils;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import games.my.mrgs.internal.MRGSReflection;

public class AppsFlyerUtils {

    public static String getAppsFlyerId(Context context) {
        if (MRGSReflection.isClassExists("com.appsflyer.AppsFlyerLib")) {
            return AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        }
        return null;
    }

}
