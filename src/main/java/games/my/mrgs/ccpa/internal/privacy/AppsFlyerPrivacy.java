/*
 * Reaches AppsFlyer only by reflection: once the singleton is found, its partner sharing filter
 * gets "None" when sharing is allowed and "all" when not.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

class AppsFlyerPrivacy extends BasePrivacy {
    AppsFlyerPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public boolean isLibraryExists() {
        return exists("com.appsflyer.AppsFlyerLib");
    }

    @Override
    void setSale(boolean allowed) {
        Object lib = call("com.appsflyer.AppsFlyerLib", "getInstance", new Class<?>[0]);
        if (lib != null) {
            // The cast keeps the String array as one argument instead of letting varargs spread it
            // into separate ones.
            call(lib, "setSharingFilterForPartners", new Class<?>[]{String[].class}, (Object) new String[]{allowed ? "None" : "all"});
        }
    }
}
