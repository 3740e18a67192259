/*
 * Sets a US Privacy string on the privacy policy singleton; the values differ only in the opt-out
 * character, N when allowed and Y when not.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import com.tapjoy.TJPrivacyPolicy;

class TapJoyPrivacy extends BasePrivacy {
    TapJoyPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public boolean isLibraryExists() {
        return exists("com.tapjoy.TJPrivacyPolicy");
    }

    @Override
    void setSale(boolean allowed) {
        TJPrivacyPolicy.getInstance().setUSPrivacy(allowed ? "1YN-" : "1YY-");
    }
}
