/*
 * Passes the inverted choice to AppLovin's do-not-sell setting, so allowed sharing sends false and
 * blocked sharing sends true.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import com.applovin.sdk.AppLovinPrivacySettings;

class AppLovinPrivacy extends BasePrivacy {
    AppLovinPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public boolean isLibraryExists() {
        return exists("com.applovin.sdk.AppLovinPrivacySettings");
    }

    @Override
    void setSale(boolean allowed) {
        AppLovinPrivacySettings.setDoNotSell(!allowed, context);
    }
}
