/*
 * Writes the ads SDK's restricted-processing flag as an int into the default shared preferences: 1
 * when sale is not allowed, 0 when it is; apply() saves asynchronously.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import android.preference.PreferenceManager;

class AdMobilePrivacy extends BasePrivacy {
    AdMobilePrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public boolean isLibraryExists() {
        return exists("com.google.android.gms.ads.MobileAds");
    }

    @Override
    void setSale(boolean allowed) {
        // Restricted data processing, read by the ads SDK from the default preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("gad_rdp", allowed ? 0 : 1).apply();
    }
}
